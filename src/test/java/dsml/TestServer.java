/*
 * Keeps one AppServer, one HTTPS data host and one HttpClient in static fields shared by every
 * test class, each created lazily. start wipes the home folder only on first use, and restart
 * replaces a running server on the same home. startDataHost calls start first and hands the data
 * host the keystore at conf/dsml.p12 under the home. The request helpers build form or multipart
 * bodies and funnel them into one send, which targets localhost port 9443.
 */
package dsml;

import appserver.AppServer;

import com.sun.net.httpserver.HttpsServer;

import datahost.DataTransferHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.io.FileUtils;

/**
 * Starts the server once for the test JVM on a fresh server home (target/test-home, the home the
 * build names in server.home, server.dir and SERVER_HOME), as the launcher does, and sends requests to it; the data-transfer host stand-in beside it on demand.
 */
public class TestServer {

    /**
     * The server.home property must be set, or new File(null) throws NullPointerException when the
     * class loads.
     */
    public static final File HOME = new File(System.getProperty("server.home"));
    public static final String SIGNATURE = "zohoreports-dsml-local-token";
    public static final String ADMIN = "Basic " + Base64.getEncoder().encodeToString("admin:admin-password".getBytes(StandardCharsets.UTF_8));

    /**
     * This folder is a sibling of the home, so wiping HOME leaves the data host's files alone.
     */
    public static final File DATA = new File(HOME.getParentFile(), "test-data");

    private static AppServer server;
    private static HttpsServer dataHost;
    private static HttpClient client;

    public static synchronized void start() throws Exception {
        if (server == null) {
            // Deleting the whole home before the first start gives each test JVM a fresh server
            // state; later calls reuse the running server.
            FileUtils.deleteDirectory(HOME);
            restart();
        }
    }

    public static synchronized void restart() throws Exception {
        if (server != null) {
            // The old server is stopped before a new one is built on the same home, so the two
            // never run at once.
            server.stop();
        }
        server = new AppServer(HOME);
        server.start();
    }

    /** Starts the data-transfer host stand-in on the whitelisted localhost:9444 over a fresh folder, once. */
    public static synchronized File startDataHost() throws Exception {
        start();
        if (dataHost == null) {
            FileUtils.deleteDirectory(DATA);
            DATA.mkdirs();
            dataHost = DataTransferHost.start(9444, DATA, new File(HOME, "conf/dsml.p12"), "dsml-keystore");
        }
        return DATA;
    }

    /** A form POST; keysAndValues alternate parameter names and values. */
    public static HttpResponse<String> post(String path, String authorization, String... keysAndValues) throws Exception {
        StringBuilder form = new StringBuilder();
        // An odd number of arguments makes keysAndValues[i + 1] throw
        // ArrayIndexOutOfBoundsException. Names go out unencoded and only values pass through
        // URLEncoder, so the value "a b&c" becomes a+b%26c.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
                    .append(URLEncoder.encode(keysAndValues[i + 1], StandardCharsets.UTF_8));
        }
        return send("POST", path, authorization, form.toString());
    }

    /** A signed multipart/form-data POST; namesAndParts alternate field names and values, a File value being uploaded. */
    public static HttpResponse<String> multipart(String path, Object... namesAndParts) throws Exception {
        String boundary = "dsml-test-boundary";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < namesAndParts.length; i += 2) {
            Object part = namesAndParts[i + 1];
            // A File part gets a filename in its Content-Disposition and its bytes as the body;
            // any other part is sent as its toString text.
            String fileName = part instanceof File ? "; filename=\"" + ((File) part).getName() + "\"" : "";
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + namesAndParts[i] + "\"" + fileName + "\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            body.write(part instanceof File ? FileUtils.readFileToByteArray((File) part) : part.toString().getBytes(StandardCharsets.UTF_8));
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // The closing delimiter carries two trailing dashes, which end the body.
        body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        // The signature travels in the query string, and no Authorization header is sent.
        return send("POST", path + "?iscsignature=" + SIGNATURE, null, HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()),
                "multipart/form-data; boundary=" + boundary);
    }

    public static HttpResponse<String> send(String method, String pathAndQuery, String authorization) throws Exception {
        // The body is an empty form, so even a GET goes out with a form Content-Type.
        return send(method, pathAndQuery, authorization, "");
    }

    private static HttpResponse<String> send(String method, String pathAndQuery, String authorization, String form) throws Exception {
        return send(method, pathAndQuery, authorization, HttpRequest.BodyPublishers.ofString(form), "application/x-www-form-urlencoded");
    }

    private static HttpResponse<String> send(String method, String pathAndQuery, String authorization, HttpRequest.BodyPublisher body,
                                             String contentType) throws Exception {
        if (client == null) {
            client = HttpClient.newHttpClient();
        }
        // pathAndQuery is appended as is, so the caller supplies the leading slash and any
        // encoding.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("https://localhost:9443" + pathAndQuery))
                .method(method, body)
                .header("Content-Type", contentType);
        if (authorization != null) {
            request.header("Authorization", authorization);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
