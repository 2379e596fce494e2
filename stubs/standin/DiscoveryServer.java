// Stand-in for the discovery and update server (JDK only): serves a folder's files over HTTP on
// 127.0.0.1:80, and its /entrance_v1.php answers the URL of the first regular file directly in
// <folder>/<category>/<subtype>/, or failed when there is none.
// Start: java stubs/standin/DiscoveryServer.java <folder>
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DiscoveryServer {

    public static HttpServer start(File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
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
                String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + dir + "/" + files[0].getName();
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

    public static void main(String[] args) throws IOException {
        start(new File(args[0]));
        System.out.println("discovery stand-in serving " + args[0] + " on 127.0.0.1:80");
    }
}
