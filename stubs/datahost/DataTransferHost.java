package datahost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the data-transfer host that the DSML server fetches data from and exports results
 * and callbacks to (not the real service). HTTPS on 127.0.0.1 only, over a folder of CSV files:
 * - POST /automlapi/datafetch (multipart datafetch_config, function_config): 200 text/csv with
 *   the bytes of folder/tableName.csv (header row first); 404 if there is no such file.
 * - POST /automlapi/import (multipart dataimport_config, function_config, FILE): writes the JSON
 *   array dataimport_config.columns as header row plus the FILE bytes (the rows, unless they
 *   start with that header row already) to folder/tableName.csv, replacing it; 200 {"status":"success"}.
 * - POST /automlapi/asyncnotify{path}: appends the body as one line to
 *   folder/callbacks/{path and query, iscsignature dropped, other chars than A-Za-z0-9._- as
 *   "_"}.log; 200.
 * The DSML code imposes no key inside these configs, so both name the dataset by "tableName"
 * (".csv" added unless present); it must be a plain file name (no separators, no ".."), else 400.
 * Each call needs a non-empty query parameter iscsignature or Authorization header, else 401;
 * the value is not verified. Args: port folder keystore(PKCS12/JKS) password (also the key's).
 */
public class DataTransferHost {

    private static final Logger LOGGER = Logger.getLogger(DataTransferHost.class.getName());

    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_-][A-Za-z0-9._-]*");

    private static final Pattern PART_NAME = Pattern.compile("(?i)content-disposition:[^\r\n]*?[; ]name=\"([^\"]*)\"");

    private static final byte[] CRLF = {'\r', '\n'};

    private static final Object CALLBACK_LOCK = new Object();

    /** Carries an HTTP status and message out of a handler. */
    private static class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private interface Action {
        void run(HttpExchange exchange) throws Exception;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("args: <port> <data folder> <keystore> <password>");
            System.exit(2);
        }
        HttpsServer server = start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]), args[3]);
        LOGGER.log(Level.INFO, "Listening on https://127.0.0.1:{0}", String.valueOf(server.getAddress().getPort()));
    }

    /** Starts the server on 127.0.0.1:port (0 picks a free port); stop it with server.stop(0). */
    public static HttpsServer start(int port, File dataDir, File keystore, String password) throws Exception {
        char[] pass = password.toCharArray();
        KeyStore keyStore = KeyStore.getInstance(keystore, pass);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, pass);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);

        Path folder = dataDir.toPath().toAbsolutePath();
        Files.createDirectories(folder.resolve("callbacks"));

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        // Daemon workers, so a stopped in-process server leaves no thread holding the JVM.
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "datahost");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/automlapi/datafetch", ex -> handle(ex, true, e -> dataFetch(e, folder)));
        server.createContext("/automlapi/import", ex -> handle(ex, true, e -> dataImport(e, folder)));
        server.createContext("/automlapi/asyncnotify", ex -> handle(ex, false, e -> notify(e, folder)));
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, boolean exactPath, Action action) throws IOException {
        try {
            // Contexts match by prefix, so /automlapi/datafetchX would land here too.
            if (exactPath && !exchange.getRequestURI().getPath().equals(exchange.getHttpContext().getPath())) {
                throw new Failure(404, "Unknown path");
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new Failure(405, "Only POST is served");
            }
            if (!hasSignature(exchange)) {
                throw new Failure(401, "Missing signature");
            }
            action.run(exchange);
        } catch (Exception e) {
            int status = e instanceof Failure ? ((Failure) e).status : 500;
            LOGGER.log(status == 500 ? Level.SEVERE : Level.WARNING, "{0} {1} -> {2} {3}",
                    new Object[] { exchange.getRequestMethod(), exchange.getRequestURI(), status, e.getMessage() });
            send(exchange, status, new JSONObject().put("status", "failure").put("message", String.valueOf(e.getMessage())));
        } finally {
            exchange.close();
        }
    }

    private static boolean hasSignature(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String query = "&" + exchange.getRequestURI().getRawQuery();
        return (auth != null && !auth.isBlank()) || query.matches("(?s).*&iscsignature=[^&]+.*");
    }

    private static void dataFetch(HttpExchange exchange, Path folder) throws Exception {
        Map<String, byte[]> parts = multipart(exchange);
        Path file = datasetFile(folder, parts, "datafetch_config");
        if (!Files.isRegularFile(file)) {
            throw new Failure(404, "Unknown dataset " + file.getFileName());
        }
        exchange.getResponseHeaders().set("Content-Type", "text/csv; charset=UTF-8");
        exchange.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file, out);
        }
        LOGGER.log(Level.INFO, "datafetch served {0}", file);
    }

    private static void dataImport(HttpExchange exchange, Path folder) throws Exception {
        Map<String, byte[]> parts = multipart(exchange);
        Path file = datasetFile(folder, parts, "dataimport_config");
        JSONArray columns = json(parts, "dataimport_config").optJSONArray("columns");
        byte[] rows = parts.get("FILE");
        if (columns == null || rows == null) {
            throw new Failure(400, "dataimport_config.columns and the FILE part are required");
        }
        StringBuilder header = new StringBuilder();
        for (int i = 0; i < columns.length(); i++) {
            String name = String.valueOf(columns.get(i));
            if (name.matches("(?s).*[,\"\r\n].*")) {
                name = '"' + name.replace("\"", "\"\"") + '"';
            }
            header.append(i > 0 ? "," : "").append(name);
        }
        header.append(rows.length == 0 || indexOf(rows, CRLF, 0) >= 0 ? "\r\n" : "\n");
        Path temp = Files.createTempFile(folder, ".import", ".tmp");
        try {
            try (OutputStream out = Files.newOutputStream(temp)) {
                if (!new String(rows, StandardCharsets.UTF_8).startsWith(header.toString())) {
                    out.write(header.toString().getBytes(StandardCharsets.UTF_8));
                }
                out.write(rows);
            }
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(temp);
        }
        LOGGER.log(Level.INFO, "import wrote {0} ({1} columns)", new Object[] { file, columns.length() });
        send(exchange, 200, new JSONObject().put("status", "success"));
    }

    private static void notify(HttpExchange exchange, Path folder) throws Exception {
        String rest = exchange.getRequestURI().getRawPath().substring("/automlapi/asyncnotify".length());
        String query = String.valueOf(exchange.getRequestURI().getRawQuery()).replaceAll("(^|&)iscsignature=[^&]*|^null$", "");
        String name = (rest + "_" + query).replaceAll("[^A-Za-z0-9._-]+", "_").replaceAll("^[_.]+|[_.]+$", "");
        name = name.isEmpty() ? "default" : name.substring(0, Math.min(name.length(), 120));
        byte[] body = exchange.getRequestBody().readAllBytes();
        for (int i = 0; i < body.length; i++) {
            body[i] = body[i] == '\r' || body[i] == '\n' ? (byte) ' ' : body[i];
        }
        Path log = folder.resolve("callbacks").resolve(name + ".log");
        synchronized (CALLBACK_LOCK) {
            Files.createDirectories(log.getParent());
            try (OutputStream out = Files.newOutputStream(log, StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                out.write(body);
                out.write('\n');
            }
        }
        LOGGER.log(Level.INFO, "asyncnotify appended {0} bytes to {1}", new Object[] { body.length, log });
        send(exchange, 200, new JSONObject().put("status", "success"));
    }

    private static Path datasetFile(Path folder, Map<String, byte[]> parts, String configPart) throws Failure {
        String name = json(parts, configPart).optString("tableName", "");
        if (!NAME.matcher(name).matches() || name.contains("..")) {
            throw new Failure(400, configPart + ".tableName is missing or not a plain file name");
        }
        return folder.resolve(name.endsWith(".csv") ? name : name + ".csv");
    }

    private static JSONObject json(Map<String, byte[]> parts, String name) throws Failure {
        try {
            return new JSONObject(new String(parts.get(name), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            throw new Failure(400, "Part " + name + " is missing or not a JSON object");
        }
    }

    /** Reads a multipart/form-data body into part name -> raw bytes. */
    private static Map<String, byte[]> multipart(HttpExchange exchange) throws Exception {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Matcher m = Pattern.compile("(?i)boundary=(\"([^\"]+)\"|[^;\\s]+)").matcher(type);
        if (!type.toLowerCase().startsWith("multipart/form-data") || !m.find()) {
            throw new Failure(400, "Expected multipart/form-data with a boundary");
        }
        String boundary = m.group(2) != null ? m.group(2) : m.group(1);
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] delimiter = Arrays.copyOfRange(nextDelimiter, 2, nextDelimiter.length);
        Map<String, byte[]> parts = new HashMap<>();
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            pos += delimiter.length;
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') {
                return parts;
            }
            // Part headers run from the CRLF after the delimiter to the first empty line.
            int headStart = indexOf(body, CRLF, pos);
            int headStop = headStart < 0 ? -1 : indexOf(body, new byte[] {'\r', '\n', '\r', '\n'}, headStart);
            int end = headStop < 0 ? -1 : indexOf(body, nextDelimiter, headStop + 4);
            if (end < 0) {
                break;
            }
            Matcher name = PART_NAME.matcher(new String(body, headStart, headStop - headStart + 2, StandardCharsets.UTF_8));
            if (name.find()) {
                parts.put(name.group(1), Arrays.copyOfRange(body, headStop + 4, end));
            }
            pos = end + 2;
        }
        throw new Failure(400, "Malformed multipart body");
    }

    private static int indexOf(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = from; i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (data[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void send(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
