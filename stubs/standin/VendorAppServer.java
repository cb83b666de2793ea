// Stand-in for the vendor's app server (sign-in and purchase service) that Connectivity talks to at
// https://<domain>/app/signup, /app/login and /app/query_active, and that serves product files at
// /products/<pid>/<hash>. HTTPS on 127.0.0.1 with a certificate for localhost made at start
// (keytool); getClientSocketFactory() trusts it. Every user has paid for nothing: nothing here adds
// to paid or files (only test code does), so query_active lists no product and no file is served.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class VendorAppServer {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    // product id -> product, per user, and "<pid>/<hash>" -> file: both stay empty here
    final Map<String, Map<String, JSONObject>> paid = new HashMap<>();
    final Map<String, File> files = new HashMap<>();
    private HttpsServer server;
    private ExecutorService executor;
    private SSLContext clientContext;

    public void start() throws Exception {
        char[] pass = new BigInteger(80, RANDOM).toString(36).toCharArray();
        KeyStore keys = makeKeyStore(pass);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("localhost", keys.getCertificate("localhost"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, tmf.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/app/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleApp(exchange);
            }
        });
        server.createContext("/products/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file;
                synchronized (VendorAppServer.this) {
                    file = files.get(exchange.getRequestURI().getPath().substring("/products/".length()));
                }
                if (file == null) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                } else {
                    ProductFileServer.sendFile(exchange, file);
                }
            }
        });
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    // A key pair and a self-signed certificate for localhost / 127.0.0.1, made by the JDK's keytool.
    private static KeyStore makeKeyStore(char[] pass) throws Exception {
        File dir = java.nio.file.Files.createTempDirectory("standin-tls").toFile();
        File store = new File(dir, "server.p12");
        try {
            Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "2", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", store.getPath(),
                    "-storepass", new String(pass), "-keypass", new String(pass))
                    .redirectErrorStream(true).start();
            String output = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            InputStream in = new FileInputStream(store);
            try {
                keys.load(in, pass);
            } finally {
                in.close();
            }
            return keys;
        } finally {
            store.delete();
            dir.delete();
        }
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The domain to give Connectivity.init. */
    public String getDomain() {
        return "localhost:" + getPort();
    }

    /** For HttpsURLConnection.setDefaultSSLSocketFactory: trusts this server's certificate. */
    public SSLSocketFactory getClientSocketFactory() {
        return clientContext.getSocketFactory();
    }

    /** An account the service already knows. */
    public synchronized void addUser(String address, String password) {
        passwords.put(address, password);
    }

    /** The password a sign-up sent to the address (the mail or SMS the user would read); null if none. */
    public synchronized String getSentPassword(String address) {
        return passwords.get(address);
    }

    private void handleApp(HttpExchange exchange) throws IOException {
        String action = exchange.getRequestURI().getPath().substring("/app/".length());
        int code = 200;
        JSONObject answer = new JSONObject();
        try {
            JSONObject request = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            synchronized (this) {
                if ("signup".equals(action)) {
                    String address = request.optString("address", "");
                    if (address.isEmpty()) {
                        answer.put("result", "wrong");
                    } else if (passwords.containsKey(address)) {
                        answer.put("result", "exist");
                    } else {
                        passwords.put(address, new BigInteger(40, RANDOM).toString(36));
                        answer.put("result", "created");
                    }
                } else if ("login".equals(action)) {
                    String user = request.optString("username", "");
                    String password = passwords.get(user);
                    if (password != null && password.equals(request.optString("password", null))) {
                        String session = UUID.randomUUID().toString();
                        sessions.put(session, user);
                        answer.put("result", "logged").put("session", session);
                    } else {
                        answer.put("result", "invalid");
                    }
                } else if ("query_active".equals(action)) {
                    String user = request.optString("username", "");
                    if (!user.equals(sessions.get(request.optString("session_id", "")))) {
                        answer.put("result", "invalid");
                    } else {
                        JSONObject products = new JSONObject();
                        if (paid.containsKey(user)) {
                            for (Map.Entry<String, JSONObject> e : paid.get(user).entrySet()) {
                                products.put(e.getKey(), e.getValue());
                            }
                        }
                        answer.put("result", "ok").put("products", products);
                    }
                } else {
                    code = 404;
                }
            }
        } catch (JSONException e) {
            code = 400;
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, code == 200 ? body.length : -1);
        if (code == 200) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
