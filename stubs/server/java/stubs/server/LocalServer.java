package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the web services the app calls at their own https URLs. The test and start JVMs
 * map those hosts to 127.0.0.1 (stubs/hosts, -Djdk.net.hosts.file) and trust the certificate the
 * build makes (target/stubs/server.p12, SAN = the hosts in stubs/hosts). One HTTPS listener on
 * 127.0.0.1:443 hands each request to the service registered for its Host header; each service
 * is one class in this package.
 */
public final class LocalServer {
    /** Host name (lower case, no port) to the service replacing it. */
    private static final Map<String, HttpHandler> SERVICES = new HashMap<>();

    static {
        // One line per replaced service.
        SERVICES.put("www.osinergmin.gob.pe", new FuelPrices());
        SERVICES.put("nominatim.openstreetmap.org", new Geocoder());
        SERVICES.put("routing.openstreetmap.de", new Router());
        SERVICES.put("tile.openstreetmap.org", new TileServer());
        SERVICES.put("overpass-api.de", new Overpass());
        SERVICES.put("overpass.private.coffee", new Overpass());
        SERVICES.put("brouter.de", new RoadSegments());
    }

    private static final List<String> REQUESTS = new ArrayList<>();
    private static HttpsServer server;
    private static ExecutorService workers;

    private LocalServer() {}

    /** Starts listening on 127.0.0.1:443; does nothing when already running. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] password = System.getProperty("stubs.server.password", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(
                Paths.get(System.getProperty("stubs.server.keystore", "target/stubs/server.p12")))) {
            keys.load(input, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(
                new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", LocalServer::dispatch);
        workers = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        https.setExecutor(workers);
        https.start();
        server = https;
    }

    /** Stops listening; does nothing when not running. */
    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        workers.shutdownNow();
        server = null;
    }

    /** Every request served since the last clearRequests, as "host/path?query", oldest first. */
    public static List<String> requests() {
        synchronized (REQUESTS) { return new ArrayList<>(REQUESTS); }
    }

    public static void clearRequests() {
        synchronized (REQUESTS) { REQUESTS.clear(); }
    }

    /** Runs the server alone until the process is ended. */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Servidor local en https://127.0.0.1:443 para " + SERVICES.keySet());
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            synchronized (REQUESTS) { REQUESTS.add(host + exchange.getRequestURI()); }
            HttpHandler service = SERVICES.get(host);
            if (service == null) send(exchange, 404, "text/plain", "Host desconocido: " + host);
            else if (!"GET".equals(exchange.getRequestMethod())) send(exchange, 405, "text/plain", "Solo GET");
            else service.handle(exchange);
        } catch (Exception e) {
            // A failure after the headers went out can only end the exchange.
            if (exchange.getResponseCode() == -1) send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /** Sends a whole answer. Nothing may be cached: MapTiles installs a process-wide HTTP cache. */
    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    /** A file of the server's own data, under stubs/server/data unless stubs.server.data says otherwise. */
    static Path data(String name) {
        return Paths.get(System.getProperty("stubs.server.data", "stubs/server/data"), name);
    }
}
