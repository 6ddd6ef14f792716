/*
 * start must run before stop, which uses the fields it fills; stop shuts down Tomcat, then the
 * service, and stops the H2 server in finally, even when an earlier step throws. The server.xml
 * keystore password, decrypted only when dsml.keystore.encrypted is true, makes the keystore and
 * truststore, each only when its file is absent, and becomes the JVM-wide trust store password.
 * The Connector takes every server.xml attribute except protocol.
 */
package appserver;

import com.zoho.conf.Configuration;

import dsml.onpremise.service.DSMLService;
import dsml.onpremise.utils.EARUtil;
import dsml.onpremise.utils.Utils;
import dsml.onpremise.utils.XMLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.commons.io.FileUtils;
import org.apache.tomcat.util.IntrospectionUtils;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.h2.tools.Server;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the application server that hosts DSML (not the real app server). Against the server
 * home named by server.home (also server.dir and SERVER_HOME), made at first start from the template
 * src/main/server-home (system property server.template), it makes the HTTPS keystore with the JDK's
 * keytool, starts the H2 database on db.port of conf/port.properties, creates and starts DSMLService,
 * trusts the keystore's certificate for outgoing HTTPS (conf/truststore.p12), and serves webapps/ROOT through embedded Tomcat 9: the
 * Connector of conf/server.xml, the servlets of their @WebServlet annotations, filters and error page
 * of WEB-INF/web.xml.
 */
public class AppServer {

    private final File home;
    private Server database;
    private DSMLService service;
    private Tomcat tomcat;

    public AppServer(File home) {
        this.home = home;
    }

    public static void main(String[] args) throws Exception {
        AppServer server = new AppServer(new File(System.getProperty("server.home")));
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        server.tomcat.getServer().await();
    }

    public void start() throws Exception {
        if (!new File(home, "conf").isDirectory()) {
            FileUtils.copyDirectory(new File(System.getProperty("server.template", "src/main/server-home")), home);
        }
        String serverXml = new File(home, "conf/server.xml").getPath();
        Element connectorXml = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(serverXml)
                .getElementsByTagName("Connector").item(0);
        String keystorePass = connectorXml.getAttribute("keystorePass");
        if (Configuration.getBoolean("dsml.keystore.encrypted", "false")) {
            keystorePass = EARUtil.decrypt(keystorePass);
        }
        File keystore = new File(home, connectorXml.getAttribute("keystoreFile"));
        if (!keystore.exists()) {
            keytool(keystore, keystorePass);
        }
        Properties ports = Utils.readPropertiesFile(new File(home, "conf/port.properties").getPath());
        database = Server.createTcpServer("-tcpPort", ports.getProperty("db.port"), "-baseDir",
                new File(home, "db").getAbsolutePath(), "-ifNotExists").start();

        service = new DSMLService();
        service.create(null);
        service.start();
        File truststore = new File(home, "conf/truststore.p12");
        if (!truststore.exists()) {
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(null, null);
            trusted.setCertificateEntry("dsml", KeyStore.getInstance(keystore, keystorePass.toCharArray()).getCertificate("dsml"));
            try (FileOutputStream out = new FileOutputStream(truststore)) {
                trusted.store(out, keystorePass.toCharArray());
            }
        }
        System.setProperty("javax.net.ssl.trustStore", truststore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", keystorePass);

        tomcat = new Tomcat();
        tomcat.setBaseDir(home.getAbsolutePath());
        Connector connector = new Connector(connectorXml.getAttribute("protocol"));
        // re-read: DSMLService.start may have encrypted the keystore password
        connectorXml.setAttribute("keystorePass", XMLUtils.getPropValueFromXMLFile(serverXml, "Connector", "keystorePass"));
        for (int i = 0; i < connectorXml.getAttributes().getLength(); i++) {
            Node attribute = connectorXml.getAttributes().item(i);
            if (!attribute.getNodeName().equals("protocol")) {
                IntrospectionUtils.setProperty(connector, attribute.getNodeName(), attribute.getNodeValue());
            }
        }
        tomcat.setConnector(connector);
        tomcat.setAddDefaultWebXmlToWebapp(false);
        StandardContext context = (StandardContext) tomcat.addWebapp("", new File(home, "webapps/ROOT").getAbsolutePath());
        context.setAllowCasualMultipartParsing(true);
        context.setParentClassLoader(AppServer.class.getClassLoader());
        context.setDelegate(true);
        ((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
        WebResourceRoot resources = new StandardRoot(context);
        File classes = new File(DSMLService.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // Mounting the directory holding DSMLService's classes as /WEB-INF/classes lets the
        // annotation scan find the servlets while class-path scanning stays off.
        resources.addPreResources(new DirResourceSet(resources, "/WEB-INF/classes", classes.getAbsolutePath(), "/"));
        context.setResources(resources);
        tomcat.start();
    }

    public void stop() {
        try {
            tomcat.stop();
            tomcat.destroy();
            service.stop();
            service.destroy();
        } catch (Exception e) {
            throw new IllegalStateException("Shutdown failed", e);
        } finally {
            database.stop();
        }
    }

    private static void keytool(File keystore, String password) throws Exception {
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "dsml",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keystore.getAbsolutePath(),
                "-storepass", password, "-keypass", password).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("keytool could not make " + keystore);
        }
    }
}
