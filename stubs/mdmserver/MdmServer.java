package mdmserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the MDM server (no registry serves it), for the tests and the README's start
 * command. An HTTPS server on 127.0.0.1 with a key pair made at start (keytool); only the JVM that
 * starts it trusts that certificate. It keeps what it is given and answers from that store.
 *
 * Scheme: every call is a POST of JSON to https://&lt;MdmServer&gt;/&lt;path&gt;; the device names itself in
 * header "udid" (and sends "Authorization: Bearer &lt;api_key&gt;"). Replies are JSON.
 * - /device/sync: the device's queued commands, {"Commands":[{CommandUUID, RequestType,
 *   CommandData}]}; each is handed out once.
 * - /device/response: one command response ({CommandUUID, Status, ErrorCode, Remarks, ...}),
 *   stored for the device; answers {"CommandUUID", "Status":"Received"}.
 * - File GETs (/getenterpriseapp/?appId=, /getremoteapp/, /getassistapp/, /shortcut_icon/?iconId=):
 *   the bytes a test put for that path and query; 401 without "udid" and "Authorization: Bearer
 *   &lt;key&gt;", 404 for none. Every file request is recorded.
 */
public class MdmServer {

    private final HttpsServer server;
    private final Map<String, Deque<JSONObject>> queued = new HashMap<>();
    private final Map<String, List<JSONObject>> responses = new HashMap<>();

    private MdmServer(HttpsServer server) {
        this.server = server;
    }

    /** Starts the server on a free port of 127.0.0.1 and makes this JVM trust its certificate. */
    public static MdmServer start() throws Exception {
        File dir = Files.createTempDirectory("mdmserver").toFile();
        File keyStoreFile = new File(dir, "server.p12");
        char[] password = UUID.randomUUID().toString().toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keyStoreFile.getPath(), "-storepass", new String(password))
                .redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + output);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, password);
        }
        keyStoreFile.delete();
        dir.delete();

        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keys.getKeyManagers(), null, null);
        trust((X509Certificate) keyStore.getCertificate("server"));

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        MdmServer mdmServer = new MdmServer(https);
        https.createContext("/device/sync", mdmServer::sync);
        https.createContext("/device/response", mdmServer::response);
        for (String path : new String[]{"/getenterpriseapp/", "/getremoteapp/", "/getassistapp/", "/shortcut_icon/"}) {
            https.createContext(path, mdmServer::file);
        }
        // A held file body must not stall the other requests.
        https.setExecutor(mdmServer.executor);
        https.start();
        return mdmServer;
    }

    /** The value for pref MdmServer: the bare 127.0.0.1:port. */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void queueCommand(String udid, JSONObject command) {
        queued.computeIfAbsent(udid, k -> new ArrayDeque<>()).add(command);
    }

    /** The command responses the device has posted, oldest first. */
    public synchronized List<JSONObject> responses(String udid) {
        return new ArrayList<>(responses.getOrDefault(udid, new ArrayList<>()));
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void sync(HttpExchange exchange) throws java.io.IOException {
        String udid = exchange.getRequestHeaders().getFirst("udid");
        JSONArray commands = new JSONArray();
        synchronized (this) {
            Deque<JSONObject> queue = queued.getOrDefault(udid, new ArrayDeque<>());
            while (!queue.isEmpty()) {
                commands.put(queue.poll());
            }
        }
        reply(exchange, 200, "{\"Commands\":" + commands + "}");
    }

    private void response(HttpExchange exchange) throws java.io.IOException {
        String udid = exchange.getRequestHeaders().getFirst("udid");
        try {
            JSONObject response = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (this) {
                responses.computeIfAbsent(udid, k -> new ArrayList<>()).add(response);
            }
            reply(exchange, 200, new JSONObject().put("CommandUUID", response.opt("CommandUUID"))
                    .put("Status", "Received").toString());
        } catch (org.json.JSONException e) {
            reply(exchange, 400, new JSONObject().toString());
        }
    }

    private static void reply(HttpExchange exchange, int code, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** HttpsURLConnection's default factory trusts this certificate as well as the system's CAs. */
    private static void trust(X509Certificate certificate) throws Exception {
        X509TrustManager system = trustManager(null);
        KeyStore own = KeyStore.getInstance(KeyStore.getDefaultType());
        own.load(null, null);
        own.setCertificateEntry("mdmserver", certificate);
        X509TrustManager server = trustManager(own);
        X509TrustManager both = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                system.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                try {
                    server.checkServerTrusted(chain, authType);
                } catch (CertificateException e) {
                    system.checkServerTrusted(chain, authType);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return system.getAcceptedIssuers();
            }
        };
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, new TrustManager[]{both}, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
    }

    private static X509TrustManager trustManager(KeyStore store) throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        return (X509TrustManager) factory.getTrustManagers()[0];
    }

    // ---- Files ----

    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<JSONObject> fileRequests = new ArrayList<>();
    private volatile CountDownLatch hold;

    /** Serves bytes for a GET of pathAndQuery, e.g. "/getenterpriseapp/?appId=7". */
    public synchronized void putFile(String pathAndQuery, byte[] bytes) {
        files.put(pathAndQuery, bytes);
    }

    /** The file requests so far: {uri, udid, Authorization, agent-info}, oldest first. */
    public synchronized List<JSONObject> fileRequests() {
        return new ArrayList<>(fileRequests);
    }

    /** File bodies wait (after their headers) until the returned latch is counted down. */
    public CountDownLatch holdFiles() {
        hold = new CountDownLatch(1);
        return hold;
    }

    private void file(HttpExchange exchange) throws java.io.IOException {
        String uri = exchange.getRequestURI().toString();
        String udid = exchange.getRequestHeaders().getFirst("udid");
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        byte[] bytes;
        try {
            JSONObject request = new JSONObject().put("uri", uri).put("udid", udid).put("Authorization", authorization)
                    .put("agent-info", exchange.getRequestHeaders().getFirst("agent-info"));
            synchronized (this) {
                fileRequests.add(request);
                bytes = files.get(uri);
            }
        } catch (org.json.JSONException e) {
            throw new java.io.IOException(e);
        }
        if (udid == null || udid.isEmpty() || authorization == null || !authorization.matches("Bearer \\S+")) {
            reply(exchange, 401, new JSONObject().toString());
            return;
        }
        if (bytes == null) {
            reply(exchange, 404, new JSONObject().toString());
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            CountDownLatch latch = hold;
            if (latch != null) {
                latch.await(20, TimeUnit.SECONDS);
            }
            out.write(bytes);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
