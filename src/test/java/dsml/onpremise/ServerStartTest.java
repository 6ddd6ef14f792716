/*
 * Starts the test server once and checks its answers over HTTP. A signed health request gets 200
 * with a JSON message and status. An unknown path under the API gets 400 from the API itself, an
 * unknown URL gets the error page's 404, and a request with no valid signature or credentials gets
 * 401. It also checks that starting replaces the Connector's keystorePass in conf/server.xml with
 * text that EARUtil.decrypt turns back into the password, and that a restart keeps that stored
 * text unchanged. All tests share the one running server and its home directory.
 */
package dsml.onpremise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dsml.TestServer;
import dsml.onpremise.utils.EARUtil;
import dsml.onpremise.utils.Utils;
import dsml.onpremise.utils.XMLUtils;

import java.io.File;
import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServerStartTest {

    /**
     * Runs once before all tests of the class, so every test talks to this one running server and
     * none starts its own.
     */
    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void healthAnswersAndOtherPathsAreNotFound() throws Exception {
        // Null sends no user credentials, unlike TestServer.ADMIN below, so only the signature
        // parameter lets this request through.
        HttpResponse<String> health = TestServer.send("GET", "/api/onprem/v1/health?iscsignature=" + TestServer.SIGNATURE, null);
        assertEquals(200, health.statusCode());
        assertEquals("service is healthy", new JSONObject(health.body()).getString("message"));
        assertEquals(200, new JSONObject(health.body()).getInt("status"));

        // A path under the API that has no endpoint is answered by the API itself with 400, not by
        // the error page.
        HttpResponse<String> other = TestServer.send("GET", "/api/onprem/v1/status", TestServer.ADMIN);
        assertEquals(400, other.statusCode());
        assertEquals("Endpoint not found", new JSONObject(other.body()).getString("message"));
    }

    @Test
    void startEncryptsTheKeystorePasswordOnce() throws Exception {
        String serverXml = new File(TestServer.HOME, "conf/server.xml").getPath();
        String encrypted = XMLUtils.getPropValueFromXMLFile(serverXml, "Connector", "keystorePass");
        assertTrue(new File(TestServer.HOME, "masterKey").isFile() && new File(TestServer.HOME, "masterIV").isFile());
        assertNotEquals("dsml-keystore", encrypted);
        assertEquals("dsml-keystore", EARUtil.decrypt(encrypted));
        // The flag marks the stored password as already encrypted. The restart below shows that a
        // second start does not encrypt the stored text again, which would change it.
        assertEquals("true", Utils.readPropertiesFile(new File(TestServer.HOME, "conf/configuration.properties").getPath())
                .getProperty("dsml.keystore.encrypted"));

        TestServer.restart();
        assertEquals(encrypted, XMLUtils.getPropValueFromXMLFile(serverXml, "Connector", "keystorePass"));
        // After the restart the server still comes up from the encrypted password and answers.
        assertEquals(200, TestServer.send("GET", "/api/onprem/v1/health", TestServer.ADMIN).statusCode());
    }

    @Test
    void errorPageAnswersUnknownUrlsAndRefusedRequests() throws Exception {
        // A URL outside the API reaches the error page, which also answers in JSON.
        HttpResponse<String> unknown = TestServer.send("GET", "/no/such/page", null);
        assertEquals(404, unknown.statusCode());
        assertEquals("URL Not Found", new JSONObject(unknown.body()).getString("message"));

        // There is no signature and no credentials, so the request is refused before any servlet
        // runs, and the error page reports it as an invalid ticket.
        HttpResponse<String> unsigned = TestServer.send("GET", "/api/onprem/v1/health", null);
        assertEquals(401, unsigned.statusCode());
        assertEquals(401, new JSONObject(unsigned.body()).getInt("status"));
        assertEquals("Invalid Ticket", new JSONObject(unsigned.body()).getString("message"));
        assertEquals(401, TestServer.send("GET", "/api/onprem/v1/health?iscsignature=zohoreports-wrong", null).statusCode());
    }
}
