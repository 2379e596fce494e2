package cn.seldanix.dyload_base.AutoUpdateProcessor;

import android.util.Log;

import cn.seldanix.dyload_booter.BaseInfo.DyLoadPackageFinder;
import cn.seldanix.dyload_booter.DyLoadBooter;
import cn.seldanix.dyload_common.base_utils.DiskIOUtils;

import io.sigpipe.jbsdiff.Patch;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads the files that the parser found into the cache dir and turns each into
 * <internal dyload dir>/<package>.<latest>. The methods returning int give 0 on success.
 */
public class DUPatcher {
    private static final String TAG = "DUPatcher";

    private String mCacheDir;
    private DUReleaseInfoParser mParser;

    public DUPatcher(String cache_dir, DUReleaseInfoParser parser) {
        mCacheDir = cache_dir;
        mParser = parser;
    }

    public int downloadAllPatchFiles() {
        try {
            return DyLoadPackageFinder.bulkDownloadSync(mParser.getDetailInfos(), mParser.getBaseUrl(), mCacheDir, null);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    // A full file is copied; a bsdiff patch is applied to the package's current file.
    public int patchAll() {
        DyLoadPackageFinder finder = DyLoadBooter.getDyLoadBooter().getDyLoadPackageFinder();
        JSONArray detail_infos = mParser.getDetailInfos();
        try {
            for (int idx = 0; idx < detail_infos.length(); idx++) {
                JSONObject info = detail_infos.getJSONObject(idx);
                String pkgname = info.getString("package");
                String downloaded = mCacheDir + info.getString("name");
                String new_path = finder.getDyLoadInternalPath() + pkgname + "." + mParser.getLatestVersion();
                Log.i(TAG, "make " + new_path + " from " + downloaded);
                if (mParser.isPatchDetails()) {
                    byte[] old_bytes = Files.readAllBytes(Paths.get(finder.getPkgAbsPath(pkgname)));
                    try (OutputStream os = new FileOutputStream(new_path)) {
                        Patch.patch(old_bytes, Files.readAllBytes(Paths.get(downloaded)), os);
                    }
                } else {
                    DiskIOUtils.copy(downloaded, new_path);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    // Removes the downloads.
    public void postprocessing() {
        DiskIOUtils.deleteFileOrDir(mCacheDir);
    }
}
