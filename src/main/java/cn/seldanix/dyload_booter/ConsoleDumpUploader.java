/*
 * Moves console dump files out of the dumps directory, optionally backing each one up and
 * uploading it as a JSON report. doUploadIfNeededAsync runs doUploadIfNeeded on a new thread. That
 * method asks needUpload once whether this pass may send. It then builds a report for each dump
 * with verboseConsoleReport, uploads it through FtpUploader and deletes the file. needUpload keeps
 * its throttle state in the default SharedPreferences under a key the caller supplies, so callers
 * using the same key share one throttle.
 */
package cn.seldanix.dyload_booter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;
import cn.seldanix.dyload_booter.BaseInfo.FtpUploader;
import cn.seldanix.dyload_common.base_utils.DiskIOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsoleDumpUploader {

    private static final String TAG = "ConsoleDumpUploader";

    /**
     * Returns at once. An exception in the work only gets printed on the background thread, and if
     * it stops the loop partway, the later dumps stay on disk.
     */
    public static void doUploadIfNeededAsync(final Context context, final boolean marketcode_fortest, final boolean force_upload) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    doUploadIfNeeded(context, marketcode_fortest, force_upload);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private static void doUploadIfNeeded(Context context, boolean marketcode_fortest, boolean force_upload) throws Exception {
        String console_dump_dir = DyLoadConstantsDup.getConsoleDumpsDir(context);
        if (console_dump_dir.isEmpty()) return;

        String console_backup_dir = DyLoadConstantsDup.getConsoleBackupDir(context);
        DiskIOUtils.createDir(console_backup_dir);

        // This is decided once, before any file is touched, so every dump in this pass is either
        // sent or dropped together.
        boolean need_upload = needUpload(context, "console_upload_timestamp", marketcode_fortest, force_upload);

        File dumps_folder = new File(console_dump_dir);
        File[] dumps_list = dumps_folder.listFiles();
        if (dumps_list == null) return;

        for (File file : dumps_list) {
            String backup_filepath = console_backup_dir + "/" + file.getName();
            // Test builds copy each dump to the backup directory under the same name before the
            // original is deleted below.
            if (marketcode_fortest) {
                DiskIOUtils.copy(file.getAbsolutePath(), backup_filepath);
            }

            if (need_upload) {
                String content = "";
                // If the report cannot be built, the upload still happens with an empty body. This
                // occurs, for example, when the context is not a DyLoadContext or the dump does
                // not parse as JSON.
                try {
                    content = verboseConsoleReport(context, file);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String vername = DyLoadConstantsDup.getSeldaNixCoreVerName(context);
                // When there is no core version name, the launcher's own versionName gets an
                // -unknown suffix. A dump named crash.txt under version 2.1 would then be uploaded
                // as console-log/2.1-unknown-crash.txt.
                if (vername == null) {
                    Context appctx = context.getApplicationContext();
                    vername = appctx.getPackageManager().getPackageInfo(appctx.getPackageName(), 0).versionName + "-unknown";
                }
                String uploadname = vername + "-" + file.getName();
                FtpUploader.UploadToDefault("console-log/" + uploadname, content.getBytes());
            }
            // Runs for each dump whether or not it was uploaded, so dumps found outside the upload
            // window are discarded unsent.
            DiskIOUtils.deleteFileOrDir(file.getAbsolutePath());
        }
    }

    /**
     * Tells whether the dumps are to be sent now; the last upload time is kept under timestamp_key.
     */
    public static boolean needUpload(Context context, String timestamp_key, boolean marketcode_fortest, boolean force_upload) {
        // Test builds and forced runs always return true and leave the stored timestamp untouched.
        boolean need_upload = true;
        if ((!marketcode_fortest) && (!force_upload)) { // 正式环境，没有强制要求上传，则进入正常的流程
            need_upload = false;

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            long now = System.currentTimeMillis();
            // A missing key reads as 0, so the first release-mode check uploads. A stored time
            // later than now, as after the clock moves back, blocks uploads until that time has
            // passed.
            long upload_timestamp = preferences.getLong(timestamp_key, 0);
            if (now > upload_timestamp && now - upload_timestamp > 10 * 60 * 1000) { // 约定两个上传动作之间至少间隔10分钟
                need_upload = true;
            }

            // The timestamp is rewritten on every release-mode check, whether or not anything is
            // sent, so the ten minutes count from the previous check. Checks at 5 and then 12
            // minutes after an upload both return false.
            SharedPreferences.Editor preferences_editor = preferences.edit();
            preferences_editor.putLong(timestamp_key, now);
            preferences_editor.apply();
        }
        return need_upload;
    }

    /**
     * Builds a report with Launcher, DyLoadBooter, LogicModule and ConnsoleError nodes and returns
     * it pretty-printed with an indent of 2.
     */
    private static String verboseConsoleReport(Context context, File file) throws JSONException, PackageManager.NameNotFoundException, IOException {
        String app_vername;
        int app_vercode;
        {
            Context appctx = context.getApplicationContext();
            app_vername = appctx.getPackageManager().getPackageInfo(appctx.getPackageName(), 0).versionName;
            app_vercode = appctx.getPackageManager().getPackageInfo(appctx.getPackageName(), 0).versionCode;
        }

        JSONObject console_info = new JSONObject();
        {
            JSONObject console_info_launcher_node = new JSONObject();
            console_info.put("Launcher", console_info_launcher_node);
            console_info_launcher_node.put("PackageName", context.getApplicationContext().getPackageName());
            console_info_launcher_node.put("MarketCode", DyLoadConstantsDup.getMarketCode(context));
            console_info_launcher_node.put("VersionName", app_vername);
            console_info_launcher_node.put("VersionCode", app_vercode);
        }

        {
            // The cast requires the context handed down from doUploadIfNeededAsync to be a
            // DyLoadContext. Otherwise a ClassCastException ends report building.
            DyLoadContext dyloadcontext = (DyLoadContext) context;
            PackageInfo booter_pkginfo = dyloadcontext.getPackageInfo();
            JSONObject console_info_dyloadbooter_node = new JSONObject();
            console_info.put("DyLoadBooter", console_info_dyloadbooter_node);
            console_info_dyloadbooter_node.put("PackageName", context.getPackageName());
            console_info_dyloadbooter_node.put("VersionName", booter_pkginfo.versionName);
            console_info_dyloadbooter_node.put("VersionCode", booter_pkginfo.versionCode);
        }

        {
            JSONObject console_info_logicmodule_node = new JSONObject();
            console_info.put("LogicModule", console_info_logicmodule_node);
        }

        {
            // This one-string array stays in place if the dump cannot be opened or read.
            String console_error = "['Error to get console error info']";
            InputStream is = null;
            try {
                try {
                    byte[] buf = new byte[(int) file.length()];
                    is = new FileInputStream(file);
                    is.read(buf);
                    console_error = "[" + new String(buf) + "]";
                } catch (Exception e) {
                    Log.e(TAG, "Failed to read " + file.getAbsolutePath());
                }
            } finally {
                if (is != null) {
                    is.close();
                }
            }

            // The dump text is wrapped in brackets and parsed as a JSON array, so the file must
            // hold comma-separated JSON values. For example, {"a":1},{"b":2} becomes a two-element
            // array; any other content throws JSONException to the caller.
            JSONArray console_info_log_node = new JSONArray(console_error);
            console_info.put("ConnsoleError", console_info_log_node);
        }
        return console_info.toString(2);
    }
}
