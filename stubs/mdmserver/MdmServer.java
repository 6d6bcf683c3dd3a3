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
 * Enrolment, from the sign-in options, domains, users, identity-provider tokens and device
 * settings a test registers:
 * - /enroll/discover: the sign-in options (hasHexAuth, hasGoogleAuth + hexString, hasAzureAuth +
 *   hexAzureId/hexAzureUri, hasOktaAuth) and domain_list, a JSON-array string of
 *   {id, domain_name, domain_type}.
 * - /enroll/authenticate, /enroll/autoenroll: the "parameter" JSON; authenticationType 1 checks
 *   UserName/Password (and domain_id), 2 oauthToken, 3 azureToken, 4 okta_code with the okta_state
 *   /enroll/okta issued. Acknowledge registers the device (UDID: the sent one or a new one) with a
 *   new api_key and answers its user, keys and the device settings; autoenroll adds RequestId.
 *   Otherwise Error + ErrorCode (autoenroll without a user name: RequireAuthentication).
 * - /enroll/okta: {username, domain?}: "status" "200" + url (Okta login page with login_hint and
 *   state) + ServerState, "203" + domain_list ({id, name}) when the name is in several domains,
 *   "400" + error for an unknown name; HTTP 403 when Okta sign-in is not enabled.
 * - /enroll/device, /enroll/afwuser, /enroll/androidid: for the device of headers udid + api_key;
 *   the first gives it a DeviceId and answers it with the device settings, the second issues a
 *   work account token, the third stores AndroidID.
 * - /downloadfile/?fileId=&lt;id&gt; (a GET, as DeviceInfo.getDownloadUrl builds it): the bytes given for
 *   that id with serveFile, 404 for an unknown id; each request's fileId is recorded.
 * - File GETs (/getenterpriseapp/?appId=, /getremoteapp/, /getassistapp/, /shortcut_icon/?iconId=):
 *   the bytes a test put for that path and query, with Content-Disposition when it named the file;
 *   401 without "udid" and "Authorization: Bearer &lt;key&gt;", 404 for none. Every file request is
 *   recorded.
 */
public class MdmServer {

    private final HttpsServer server;
    private final Map<String, Deque<JSONObject>> queued = new HashMap<>();
    private final Map<String, List<JSONObject>> responses = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<String> downloads = new ArrayList<>();

    /** ErrorCode of an enrolment reply: no user with these credentials / tokens. */
    public static final int ERROR_INVALID_CREDENTIALS = 1003;
    /** ErrorCode of an enrolment reply: the udid and api_key name no authenticated device. */
    public static final int ERROR_UNKNOWN_DEVICE = 1004;

    private final JSONObject signInOptions = new JSONObject();
    private final JSONArray domains = new JSONArray();
    private final List<JSONObject> users = new ArrayList<>();
    private final Map<String, String> identityTokens = new HashMap<>();
    private final Map<String, String> oktaStates = new HashMap<>();
    private final JSONObject deviceSettings = new JSONObject();
    private final Map<String, JSONObject> devices = new HashMap<>();
    private String oktaLoginUrl;
    private int nextId = 1;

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
        https.createContext("/enroll/", mdmServer::enroll);
        https.createContext("/downloadfile/", mdmServer::downloadFile);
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

    public synchronized void enablePasswordSignIn() {
        put(signInOptions, "hasHexAuth", true);
    }

    /** Google sign-in with the server's OAuth client id (the app asks Google for an ID token for it). */
    public synchronized void enableGoogleSignIn(String clientId) {
        put(put(signInOptions, "hasGoogleAuth", true), "hexString", clientId);
    }

    public synchronized void enableAzureSignIn(String clientId, String redirectUri) {
        put(put(put(signInOptions, "hasAzureAuth", true), "hexAzureId", clientId), "hexAzureUri", redirectUri);
    }

    /** Okta sign-in through the login page at loginUrl. */
    public synchronized void enableOktaSignIn(String loginUrl) {
        put(signInOptions, "hasOktaAuth", true);
        oktaLoginUrl = loginUrl;
    }

    /** type 1 AD, 2 GSuite, 3 Azure AD. */
    public synchronized void addDomain(int id, String name, int type) {
        domains.put(put(put(put(new JSONObject(), "id", id), "domain_name", name), "domain_type", type));
    }

    /** A user of the domain (0: none) who signs in with this password. */
    public synchronized void addUser(String userName, String password, String email, int domainId) {
        users.add(put(put(put(put(put(new JSONObject(), "UserName", userName), "Password", password),
                "Email", email), "domain_id", domainId), "UserId", nextId++));
    }

    /**
     * What an identity provider vouches for: the token (Google ID token for authenticationType 2,
     * Azure access token 3, Okta code 4) belongs to the user.
     */
    public synchronized void addIdentityToken(int authenticationType, String token, String userName) {
        identityTokens.put(authenticationType + ":" + token, userName);
    }

    /** A setting every enrolment reply carries (autoSyncTime, KioskPasscode, AfwEnabled, ...). */
    public synchronized void setDeviceSetting(String key, Object value) {
        put(deviceSettings, key, value);
    }

    /** The server's record of a device (UserName, api_key, DeviceId, AndroidID, ...), or null. */
    public synchronized JSONObject device(String udid) throws org.json.JSONException {
        JSONObject device = devices.get(udid);
        return device == null ? null : new JSONObject(device.toString());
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

    private void enroll(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        String udid = exchange.getRequestHeaders().getFirst("udid");
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        JSONObject reply;
        int code = 200;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (this) {
                if (path.equals("/enroll/discover")) {
                    reply = new JSONObject(signInOptions.toString());
                    if (domains.length() > 0) {
                        reply.put("domain_list", domains.toString());
                    }
                } else if (path.equals("/enroll/authenticate") || path.equals("/enroll/autoenroll")) {
                    reply = authenticate(request, path.equals("/enroll/autoenroll"));
                } else if (path.equals("/enroll/okta")) {
                    reply = okta(request);
                    code = signInOptions.optBoolean("hasOktaAuth") ? 200 : 403;
                } else {
                    JSONObject device = devices.get(udid);
                    if (device == null || authorization == null
                            || !authorization.equals("Bearer " + device.getString("api_key"))) {
                        reply = new JSONObject().put("Status", "Error").put("ErrorCode", ERROR_UNKNOWN_DEVICE);
                    } else if (path.equals("/enroll/device")) {
                        if (!device.has("DeviceId")) {
                            device.put("DeviceId", String.valueOf(nextId++));
                        }
                        for (java.util.Iterator<String> keys = request.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            device.put(key, request.get(key));
                        }
                        reply = new JSONObject(deviceSettings.toString()).put("Status", "Acknowledge")
                                .put("DeviceId", device.getString("DeviceId")).put("UDID", udid);
                    } else if (path.equals("/enroll/afwuser")) {
                        device.put("afwToken", UUID.randomUUID().toString());
                        reply = new JSONObject().put("Status", "Acknowledge").put("token", device.getString("afwToken"));
                    } else if (path.equals("/enroll/androidid")) {
                        device.put("AndroidID", request.optString("AndroidID"));
                        reply = new JSONObject().put("Status", "Acknowledge");
                    } else {
                        reply(exchange, 404, new JSONObject().toString());
                        return;
                    }
                }
            }
        } catch (org.json.JSONException e) {
            reply(exchange, 400, new JSONObject().toString());
            return;
        }
        reply(exchange, code, reply.toString());
    }

    /** The user the parameter's credentials or token name, the device registered for them. */
    private JSONObject authenticate(JSONObject parameter, boolean autoEnroll) throws org.json.JSONException {
        int type = parameter.optInt("authenticationType", 1);
        String userName = null;
        if (type == 1 && signInOptions.optBoolean("hasHexAuth")) {
            if (autoEnroll && parameter.optString("UserName").isEmpty()) {
                return new JSONObject().put("Status", "RequireAuthentication");
            }
            for (JSONObject user : users) {
                if (user.getString("UserName").equalsIgnoreCase(parameter.optString("UserName"))
                        && user.getString("Password").equals(parameter.optString("Password"))
                        && (!parameter.has("domain_id") || parameter.getInt("domain_id") == user.getInt("domain_id"))) {
                    userName = user.getString("UserName");
                }
            }
        } else if (type == 2 && signInOptions.optBoolean("hasGoogleAuth")) {
            userName = identityTokens.get("2:" + parameter.optString("oauthToken"));
        } else if (type == 3 && signInOptions.optBoolean("hasAzureAuth")) {
            userName = identityTokens.get("3:" + parameter.optString("azureToken"));
        } else if (type == 4 && signInOptions.optBoolean("hasOktaAuth")) {
            String vouched = identityTokens.get("4:" + parameter.optString("okta_code"));
            String stated = oktaStates.remove(parameter.optString("okta_state"));
            userName = vouched != null && vouched.equals(stated) ? vouched : null;
        }
        JSONObject user = null;
        for (JSONObject candidate : users) {
            if (candidate.getString("UserName").equals(userName)) {
                user = candidate;
            }
        }
        if (user == null) {
            return new JSONObject().put("Status", "Error").put("ErrorCode", ERROR_INVALID_CREDENTIALS);
        }
        String udid = parameter.optString("UDID").isEmpty() ? UUID.randomUUID().toString() : parameter.getString("UDID");
        JSONObject device = new JSONObject().put("UserName", user.getString("UserName"))
                .put("api_key", UUID.randomUUID().toString()).put("aes_api_key", UUID.randomUUID().toString())
                .put("DeviceModel", parameter.optString("DeviceModel")).put("authenticationType", type);
        devices.put(udid, device);
        JSONObject reply = new JSONObject(deviceSettings.toString()).put("Status", "Acknowledge").put("UDID", udid)
                .put("UserName", user.getString("UserName")).put("Email", user.getString("Email"))
                .put("UserId", user.getInt("UserId")).put("api_key", device.getString("api_key"))
                .put("aes_api_key", device.getString("aes_api_key")).put("isEncryptedServer", false);
        if (autoEnroll) {
            device.put("RequestId", nextId++);
            reply.put("RequestId", device.getInt("RequestId"));
        }
        return reply;
    }

    private JSONObject okta(JSONObject request) throws org.json.JSONException {
        if (!signInOptions.optBoolean("hasOktaAuth")) {
            return new JSONObject().put("status", "403");
        }
        String userName = request.optString("username");
        JSONArray domainList = new JSONArray();
        String found = null;
        for (JSONObject user : users) {
            if (user.getString("UserName").equalsIgnoreCase(userName)
                    && (!request.has("domain") || request.getString("domain").equals(String.valueOf(user.getInt("domain_id"))))) {
                found = user.getString("UserName");
                for (int i = 0; i < domains.length(); i++) {
                    if (domains.getJSONObject(i).getInt("id") == user.getInt("domain_id")) {
                        domainList.put(new JSONObject().put("id", user.getInt("domain_id"))
                                .put("name", domains.getJSONObject(i).getString("domain_name")));
                    }
                }
            }
        }
        if (found == null) {
            return new JSONObject().put("status", "400").put("error", "No user named " + userName);
        }
        if (domainList.length() > 1) {
            return new JSONObject().put("status", "203").put("domain_list", domainList.toString());
        }
        String state = UUID.randomUUID().toString();
        oktaStates.put(state, found);
        return new JSONObject().put("status", "200").put("ServerState", state)
                .put("url", oktaLoginUrl + "?login_hint=" + java.net.URLEncoder.encode(found, StandardCharsets.UTF_8) + "&state=" + state);
    }

    private static JSONObject put(JSONObject object, String key, Object value) {
        try {
            return object.put(key, value);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The server stores this file under that id; the device fetches it from /downloadfile/. */
    public synchronized void serveFile(String fileId, byte[] content) {
        files.put(fileId, content);
    }

    /** The fileIds the device has asked /downloadfile/ for, oldest first. */
    public synchronized List<String> downloadRequests() {
        return new ArrayList<>(downloads);
    }

    private void downloadFile(HttpExchange exchange) throws java.io.IOException {
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        String fileId = query.startsWith("fileId=") ? java.net.URLDecoder.decode(query.substring(7), "UTF-8") : "";
        byte[] content;
        synchronized (this) {
            downloads.add(fileId);
            content = files.get(fileId);
        }
        if (content == null) {
            reply(exchange, 404, new JSONObject().toString());
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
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
    private final Map<String, byte[]> pathFiles = new HashMap<>();
    private final Map<String, String> fileNames = new HashMap<>();
    private final List<JSONObject> fileRequests = new ArrayList<>();
    private volatile CountDownLatch hold;

    /** Serves bytes for a GET of pathAndQuery, e.g. "/getenterpriseapp/?appId=7". */
    public synchronized void putFile(String pathAndQuery, byte[] bytes) {
        pathFiles.put(pathAndQuery, bytes);
    }

    /** As putFile, the reply naming the file fileName (Content-Disposition), as a server names what it serves. */
    public synchronized void putFile(String pathAndQuery, String fileName, byte[] bytes) {
        putFile(pathAndQuery, bytes);
        fileNames.put(pathAndQuery, fileName);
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
        String fileName;
        try {
            JSONObject request = new JSONObject().put("uri", uri).put("udid", udid).put("Authorization", authorization)
                    .put("agent-info", exchange.getRequestHeaders().getFirst("agent-info"));
            synchronized (this) {
                fileRequests.add(request);
                bytes = pathFiles.get(uri);
                fileName = fileNames.get(uri);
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
        if (fileName != null) {
            exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        }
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
