// Stand-in for the discovery and update server (JDK only): serves a folder's files over HTTPS on
// 127.0.0.1:443, and its /entrance_v1.php answers the URL of the first regular file directly in
// <folder>/<category>/<subtype>/, or failed when there is none. Its key and certificate for
// discovery.service.example are made with keytool into target/standin-tls.p12 when missing; the
// tests and the example host trust that file (javax.net.ssl.trustStore in pom.xml).
// Start: java stubs/standin/DiscoveryServer.java <folder>
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DiscoveryServer {

    private static final File KEYSTORE = new File("target/standin-tls.p12");
    private static final String PASSWORD = "standin";

    public static HttpsServer start(File folder) throws Exception {
        if (!KEYSTORE.exists()) {
            KEYSTORE.getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "standin",
                    "-keyalg", "RSA", "-dname", "CN=discovery.service.example", "-ext", "san=dns:discovery.service.example",
                    "-validity", "3650", "-storetype", "PKCS12", "-keystore", KEYSTORE.getPath(), "-storepass", PASSWORD).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory key_managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        key_managers.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(key_managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try {
                answer(folder, exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void answer(File folder, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        if (path.equals("/entrance_v1.php")) {
            Map<String, String> params = new HashMap<>();
            String query = exchange.getRequestURI().getRawQuery();
            for (String param : (query != null) ? query.split("&") : new String[0]) {
                String[] pair = param.split("=", 2);
                params.put(pair[0], (pair.length > 1) ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
            }
            String dir = params.get("category") + "/" + params.get("subtype");
            File[] files = new File(folder, dir).listFiles(File::isFile);
            String answer = "{\"ajaxResult\": \"failed\"}";
            if (files != null && files.length > 0 && !dir.contains("..")) {
                Arrays.sort(files);
                String url = "https://" + exchange.getRequestHeaders().getFirst("Host") + "/" + dir + "/" + files[0].getName();
                answer = "{\"ajaxResult\": \"success\", \"url\": \"" + url + "\"}";
            }
            body = answer.getBytes(StandardCharsets.UTF_8);
        } else if (!path.contains("..") && new File(folder, path).isFile()) {
            body = Files.readAllBytes(new File(folder, path).toPath());
        }
        exchange.sendResponseHeaders((body != null) ? 200 : 404, (body != null && body.length > 0) ? body.length : -1);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        start(new File(args[0]));
        System.out.println("discovery stand-in serving " + args[0] + " on 127.0.0.1:443");
    }
}
