package cn.seldanix.dyload_base.base_utils;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads a list of {"url", "name"} entries, one after another.
 */
public class BulkDownload {
    private static final String TAG = "BulkDownload";

    // Handed in by the callers of syncDownload; it is told nothing yet.
    public interface Listener {
    }

    // The last segment of a url path, e.g. "346/345/cast-receiver.apk.patch" gives "cast-receiver.apk.patch".
    public static String convertPathToLocalName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Saves each entry's url, taken relative to base_url, as cache_path/name. Returns 0 when all
     * arrived, -1 at the first that failed.
     */
    public int syncDownload(String base_url, String cache_path, JSONArray info_list, Listener listener) throws JSONException {
        for (int idx = 0; idx < info_list.length(); idx++) {
            JSONObject info = info_list.getJSONObject(idx);
            String url = base_url + info.getString("url");
            try (InputStream is = HttpCommunication.openStream(url)) {
                Files.copy(is, Paths.get(cache_path, info.getString("name")), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                Log.e(TAG, "failed to download " + url + ": " + e);
                return -1;
            }
        }
        return 0;
    }
}
