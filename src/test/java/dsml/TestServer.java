package dsml;

import appserver.AppServer;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.io.FileUtils;

/**
 * Starts the server once for the test JVM on a fresh server home (target/test-home, the home the
 * build names in server.home, server.dir and SERVER_HOME), as the launcher does, and sends requests to it.
 */
public class TestServer {

    public static final File HOME = new File(System.getProperty("server.home"));
    public static final String SIGNATURE = "zohoreports-dsml-local-token";
    public static final String ADMIN = "Basic " + Base64.getEncoder().encodeToString("admin:admin-password".getBytes(StandardCharsets.UTF_8));

    private static AppServer server;
    private static HttpClient client;

    public static synchronized void start() throws Exception {
        if (server == null) {
            FileUtils.deleteDirectory(HOME);
            restart();
        }
    }

    public static synchronized void restart() throws Exception {
        if (server != null) {
            server.stop();
        }
        server = new AppServer(HOME);
        server.start();
    }

    public static HttpResponse<String> send(String method, String pathAndQuery, String authorization) throws Exception {
        if (client == null) {
            client = HttpClient.newHttpClient();
        }
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("https://localhost:9443" + pathAndQuery))
                .method(method, HttpRequest.BodyPublishers.noBody());
        if (authorization != null) {
            request.header("Authorization", authorization);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
