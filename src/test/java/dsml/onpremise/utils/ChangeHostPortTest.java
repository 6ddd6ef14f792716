/*
 * Runs ChangeHostPort in its own JVM against a private copy of the server-home template. It checks
 * that the new HTTPS port reaches port.properties and the Connector of server.xml, and that the
 * new database port reaches port.properties and the database URL in database_params.conf. It then
 * checks two Utils helpers directly. Finally it runs the tool against the running test server's
 * home, where the HTTPS port must stay as it was.
 */
package dsml.onpremise.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dsml.TestServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

class ChangeHostPortTest {

    /**
     * Launches the current Java with the test classpath and with server.home set to the given
     * home, asking for HTTPS port 9553 and database port 19192. It returns the tool's exit code,
     * and inheritIO puts the tool's output in the test log.
     */
    private static int changePorts(File home) throws Exception {
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dserver.home=" + home.getAbsolutePath(),
                "-cp", System.getProperty("java.class.path"), ChangeHostPort.class.getName(), "9553", "19192")
                .inheritIO().start().waitFor();
    }

    @Test
    void portsChangeOnlyWhileTheServerIsStopped() throws Exception {
        // A private copy, so the changes made here never touch the test server's home.
        File home = Files.createTempDirectory("dsml-home").toFile();
        FileUtils.copyDirectory(new File("src/main/server-home"), home);
        // a port that no server of the test run listens on
        Utils.updatePropertyAndWrite(new File(home, "conf/port.properties").getPath(), "dsml.https.port", "9543");
        // Exit code 0 means the change went through, since nothing listens on 9543.
        assertEquals(0, changePorts(home));
        Properties ports = Utils.readPropertiesFile(new File(home, "conf/port.properties").getPath());
        assertEquals("9553", ports.getProperty("dsml.https.port"));
        assertEquals("19192", ports.getProperty("db.port"));
        assertEquals("9553", XMLUtils.getPropValueFromXMLFile(new File(home, "conf/server.xml").getPath(), "Connector", "port"));
        assertTrue(FileUtils.readFileToString(new File(home, "conf/database_params.conf"), "UTF-8").contains("localhost:19192/"));
        assertFalse(FileUtils.readFileToString(new File(home, "webapps/ROOT/WEB-INF/security-properties.xml"), "UTF-8").contains("antivirus"));
        // a four-digit database port is found again by the next change
        File databaseParams = new File(home, "conf/database_params.conf");
        Utils.updateDBParams(databaseParams.getPath(), 9192);
        Utils.updateDBParams(databaseParams.getPath(), 19292);
        // Trace: 19192 becomes 9192, then 19292. The last port must replace the four-digit one
        // whole, or the URL would not read localhost:19292/.
        assertTrue(FileUtils.readFileToString(databaseParams, "UTF-8").contains("localhost:19292/"));
        // a properties file that cannot be written is reported, not taken as saved
        assertThrows(IOException.class, () -> Utils.updatePropertyAndWrite(new File(home, "conf/missing.properties").getPath(), "db.port", "19292"));

        TestServer.start();
        // The exit code is not checked here, only that the running server's port file still holds
        // 9443 afterwards.
        changePorts(TestServer.HOME);
        assertEquals("9443", Utils.readPropertiesFile(new File(TestServer.HOME, "conf/port.properties").getPath()).getProperty("dsml.https.port"));
    }
}
