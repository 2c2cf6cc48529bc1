/*
 * Stand-in for the studio's servers, which can't be had here: the popup check at
 * updates.studio.example (https, port 443) and the promotions at cloud.gamestudio.example (http,
 * port 80). A small server on 127.0.0.1 that answers each path with the JSON it is given. The JVM's
 * hosts file points those names at it, and its certificate is the key store that
 * javax.net.ssl.keyStore names (made by the build and trusted by the tests).
 */
package example.studio;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StudioServer {
    private static final Map<String, String> answers = new ConcurrentHashMap<>();
    private static final List<String> requests = new CopyOnWriteArrayList<>();
    private static boolean started;

    private StudioServer() {
    }

    /** From now on answers the path with the JSON; an unknown path gets 404. */
    public static synchronized void answer(String path, String json) throws Exception {
        start();
        answers.put(path, json);
    }

    /** The path and query of each request for the path so far. */
    public static List<String> requests(String path) {
        List<String> asked = new ArrayList<>();
        for (String request : requests) {
            if (request.startsWith(path + "?") || request.equals(path)) {
                asked.add(request);
            }
        }
        return asked;
    }

    /** Forgets the answers and the requests. */
    public static void reset() {
        answers.clear();
        requests.clear();
    }

    private static void start() throws Exception {
        if (started) {
            return;
        }
        HttpHandler handler = exchange -> {
            requests.add(exchange.getRequestURI().toString());
            String json = answers.get(exchange.getRequestURI().getPath());
            byte[] body = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(json == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        };

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", handler);
        http.start();

        char[] password = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", handler);
        https.start();
        started = true;
    }
}
