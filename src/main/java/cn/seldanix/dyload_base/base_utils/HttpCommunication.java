package cn.seldanix.dyload_base.base_utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpCommunication {

    // The body of an HTTP GET, as UTF-8 text.
    public static String getFileStringFromServer(String url) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream is = openStream(url)) {
            byte[] buf = new byte[8192];
            for (int len; (len = is.read(buf)) > 0; ) {
                body.write(buf, 0, len);
            }
        }
        return body.toString("UTF-8");
    }

    // Opens an HTTP GET; throws unless the server answers 200.
    static InputStream openStream(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            throw new IOException("HTTP " + conn.getResponseCode() + " from " + url);
        }
        return conn.getInputStream();
    }
}
