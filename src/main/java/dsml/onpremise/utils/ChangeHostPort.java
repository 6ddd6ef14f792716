/*
 * Command-line tool that moves the product to a new HTTPS port, and optionally a new database
 * port, while the server is stopped. main checks each port and shifts it up in steps of 10 until a
 * free one is found. It then rewrites the database parameters file, server.xml and
 * port.properties. Finally it removes the antivirus.host and antivirus.port entries from the
 * webapp's security-properties.xml. All file paths are built once from the server.home system
 * property when the class loads.
 */
package dsml.onpremise.utils;

import com.zoho.net.handshake.HandShakeUtil;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A utility class to change the ports of the product.
 */

public class ChangeHostPort {

    private static final Logger LOGGER = Logger.getLogger(ChangeHostPort.class.getName());

    private static final String HOME = System.getProperty("server.home");

    private static final String CONF_PATH = HOME + File.separator + "conf" + File.separator;

    private static final String PORT_PROP_FILE = CONF_PATH + "port.properties";

    private static final String SERVER_XML_FILE = CONF_PATH + "server.xml";

    private static final String DATABASE_PARAMS_FILE = CONF_PATH + "database_params.conf";

    private static final String SECURITY_PROP_WEBAPPS_FILE_PATH = HOME + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "security-properties.xml";


    public static void main(String[] args) {
        try {
            if (!HandShakeUtil.isServerListening()) {
                if (args.length < 1) {
                    String osName = System.getProperty("os.name");
                    if (osName.equals("Linux") || osName.equals("Mac OS X")) {
                        LOGGER.log(Level.INFO, "Port Configuration parameters not given properly. \nUsage: sh changeHostPort.sh <port number>");
                    } else {
                        LOGGER.log(Level.INFO, "Port Configuration parameters not given properly. \nUsage: changeHostPort.bat <port number>");
                    }
                    // Exits with status 1 when no port is given, before any file is read.
                    System.exit(1);
                }
                Properties portProps = Utils.readPropertiesFile(PORT_PROP_FILE);
                // A non-numeric argument throws NumberFormatException, which the outer catch logs,
                // and no file is changed.
                int httpsPort = Integer.parseInt(args[0]);
                // since user may pass the db port as well, we have this check, otherwise use existing port value
                int dbPort = args.length > 1 ? Integer.parseInt(args[1]) : Integer.parseInt((String) portProps.get("db.port"));

                //validate the port
                httpsPort = Utils.checkAndReturnValidPort(httpsPort);
                // Either port may come back different from the one asked for. For example, if 8443
                // is taken and 8453 is free, 8453 is written to every file.
                dbPort = Utils.checkAndReturnValidPort(dbPort);
                //update the config files with the port
                Utils.updateDBParams(DATABASE_PARAMS_FILE, dbPort);
                // The database file is rewritten first. updateDBParams exits the JVM if that file
                // is missing, and in that case server.xml and port.properties stay unchanged.
                XMLUtils.updateServerXml(SERVER_XML_FILE, httpsPort);

                // Updating db and dsml https port in conf/port.properties file
                portProps.setProperty("db.port", String.valueOf(dbPort));
                portProps.setProperty("dsml.https.port", String.valueOf(httpsPort));
                // Passing false keeps the other keys already in port.properties and overlays only
                // these two.
                Utils.writeIntoPropertyFile(PORT_PROP_FILE, portProps, false);

                //Deleting the antivirus.host and antivirus.port properties from WEB-INF/security-properties.xml
                XMLUtils.deletePropInXMLFile(SECURITY_PROP_WEBAPPS_FILE_PATH, "property", "name", "antivirus.port");
                XMLUtils.deletePropInXMLFile(SECURITY_PROP_WEBAPPS_FILE_PATH, "property", "name", "antivirus.host");
            } else {
                LOGGER.log(Level.INFO, "---------------------------------------------------------------------------------");
                LOGGER.log(Level.INFO, "| Server seems to be running. Please shutdown server and try invoking the script |");
                LOGGER.log(Level.INFO, "---------------------------------------------------------------------------------");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed due to Exception - {0}", e.getMessage());
        }
    }
}
