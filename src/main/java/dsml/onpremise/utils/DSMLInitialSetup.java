/*
 * Runs the one-time setup when the service starts. It installs a default SSL socket factory for
 * HttpsURLConnection and creates the EAR master key and IV files under server.home if they are
 * absent. It then replaces the plain keystorePass of the Connector in conf/server.xml with its
 * EAR-encrypted form. A flag in configuration.properties records that this was done, so later
 * starts leave the password alone.
 */
package dsml.onpremise.utils;

import com.zoho.conf.Configuration;

import java.io.File;
import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Utility class to perform one time activities
 */
public class DSMLInitialSetup {
    private static final Logger LOGGER = Logger.getLogger(DSMLInitialSetup.class.getName());

    private static final String HOME = System.getProperty("server.home");
    private static final String CONF = HOME + File.separator + "conf" + File.separator;

    public static void setup() throws Exception {
        initSSLFactory();
        // Keys are generated before the password is encrypted, so the key files exist when
        // EARUtil.encrypt is first called.
        generateEARKeys();
        encryptKeystorePassword();
    }

    private static void generateEARKeys() throws Exception {
        EARUtil.createKey(HOME);
    }

    private static void encryptKeystorePassword() {
        boolean isKeyStoreEncrypted = Configuration.getBoolean("dsml.keystore.encrypted", "false");
        if (! isKeyStoreEncrypted) {
            try {
                final String filePath = CONF + "server.xml";
                final String keyStorePass = XMLUtils.getPropValueFromXMLFile(filePath, "Connector", "keystorePass");
                // When no value is read, nothing is written and the flag stays false, so the next
                // start tries again.
                if (keyStorePass != null) {
                    XMLUtils.updatePropInXMLFile(filePath, "Connector", "keystorePass", EARUtil.encrypt(keyStorePass));
                    LOGGER.log(Level.INFO, "Successfully updated the encrypted keystore password in server.xml file");
                    Utils.updatePropertyAndWrite(CONF + "configuration.properties", "dsml.keystore.encrypted", "true");
                } else {
                    LOGGER.log(Level.INFO, "Error - Unable to update the encrypted keystore password in server.xml file");
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Error while updating the encrypted keystore password in server.xml file", e.getStackTrace());
            }
        }
    }

    private static void initSSLFactory() {
        LOGGER.log(Level.INFO, "Initializing SSL Factory");

        // Install a socket factory backed by the platform's default trust managers
        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            // Null key-manager and trust-manager arguments make the context fall back to the JVM
            // defaults. Errors are logged and the rest of setup still runs.
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while initializing SSL Factory", e);
        }
    }
}
