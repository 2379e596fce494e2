/*
 * Installs a process-wide handler that, on an uncaught exception, writes a JSON crash report into
 * a dumps directory and then ends the process. enableCrashReporter must run first: it creates the
 * directory and stores it and the Context in static fields that processException reads later. When
 * the handler fires, it calls processException. That method gathers the process name, device and
 * package version data, the stack trace and recent logcat output, and saves them to a uniquely
 * named .dmp file. A failure while building the report is logged, and the process is still
 * terminated.
 */
package cn.seldanix.dyload_booter.multiplets;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;
import cn.seldanix.dyload_common.base_utils.DiskIOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BreakpadDup {
    private final static String TAG = "dyload.booter";

    /**
     * Stays null until enableCrashReporter succeeds, and processException writes nothing while it
     * is null.
     */
    private static String mCrashDumpsDir;
    private static Context mContext;

    /**
     * Returns false if the directory cannot be created, leaving both fields unset and the previous
     * default handler in place. On success, the context and directory are stored before the
     * handler is installed, so processException finds them set.
     */
    public static boolean enableCrashReporter(Context context) {
        String crash_dumps_dir = DyLoadConstantsDup.getBreakpadCrashDumpsDir(context);
        try {
            DiskIOUtils.createDir(crash_dumps_dir);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        mContext = context;
        mCrashDumpsDir = crash_dumps_dir;

        // Replaces any earlier default handler, which is neither kept nor called afterwards.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandlerImp());

        return true;
    }

    private static class UncaughtExceptionHandlerImp implements java.lang.Thread.UncaughtExceptionHandler {

        public void uncaughtException(Thread thread, Throwable ex) {
            try {
                // A checked or runtime failure while building the dump is caught here, so the
                // stack trace is still logged and the process still ends. An Error thrown there is
                // not caught.
                processException(thread, ex);
            } catch (Exception e) {
                Log.e(TAG, "generate crash dump file failed.");
            }

            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            Log.e("UncaughtException", sw.toString());

            // The process exits with status 0 even though it crashed, and killProcess follows as a
            // second way to end it.
            System.exit(0);
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Errors are thrown rather than handled. Because the file is opened only after all data is
     * collected, a failure before that point writes no file.
     */
    public static void processException(Thread thread, Throwable ex) throws JSONException, IOException, PackageManager.NameNotFoundException {
        Log.e(TAG, "uncaughtException thread: " + thread.toString() + " ex:" + ex);

        if (mCrashDumpsDir == null) {
            return;
        }

        String proc_name = "unknown";
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        int pid = android.os.Process.myPid();
        // The loop does not stop at the first match, so the last entry with this pid wins. With no
        // match the name stays "unknown".
        for (ActivityManager.RunningAppProcessInfo info : procInfos) {
            if (info.pid == pid) {
                proc_name = info.processName;
            }
        }

        UUID uuid = UUID.randomUUID();
        Context appctx = mContext.getApplicationContext();
        // Version data here comes from the application context's package. The second lookup
        // fetches the same package info again to read versionCode.
        String app_vername = appctx.getPackageManager().getPackageInfo(appctx.getPackageName(), 0).versionName;
        int app_vercode = appctx.getPackageManager().getPackageInfo(appctx.getPackageName(), 0).versionCode;
        // Only the low 64 bits of a random UUID are used, in hex without leading zeros. For
        // example, versionName "1.2" and process "com.a:b" give
        // "1.2-seldanix-dyload_booter-com.a:b-crashdump-3f9c0e21a7b4d58.dmp".
        String crash_filename = mCrashDumpsDir + "/" + app_vername + "-seldanix-dyload_booter-" + proc_name + "-crashdump-" + Long.toHexString(uuid.getLeastSignificantBits()) + ".dmp";

        // The report is an array of single-key objects in a fixed order: SystemInfo, Launcher,
        // DyLoadBooter, LogicModule and Details.
        JSONArray crash_info = new JSONArray();

        //SystemInfo
        JSONObject crash_info_sysinfo = new JSONObject();
        JSONObject crash_info_sysinfo_node = new JSONObject();
        crash_info.put(crash_info_sysinfo);
        crash_info_sysinfo.put("SystemInfo", crash_info_sysinfo_node);
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        crash_info_sysinfo_node.put("CrashDate", date);
        crash_info_sysinfo_node.put("DeviceName", Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.BRAND + "-" + Build.PRODUCT + "-" + Build.DEVICE);
        // These are the string "null", not JSON null.
        crash_info_sysinfo_node.put("MemoryInfo", "null");
        crash_info_sysinfo_node.put("MemoryUsage", "null");

        //Launcher
        JSONObject crash_info_launcher = new JSONObject();
        JSONObject crash_info_launcher_node = new JSONObject();
        crash_info.put(crash_info_launcher);
        crash_info_launcher.put("Launcher", crash_info_launcher_node);
        crash_info_launcher_node.put("PackageName", mContext.getApplicationContext().getPackageName());
        crash_info_launcher_node.put("MarketCode", DyLoadConstantsDup.getMarketCode(mContext));
        crash_info_launcher_node.put("VersionName", app_vername);
        crash_info_launcher_node.put("VersionCode", app_vercode);

        //DyLoadBooter
        app_vername = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        app_vercode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        JSONObject crash_info_dyloadbooter = new JSONObject();
        JSONObject crash_info_dyloadbooter_node = new JSONObject();
        crash_info.put(crash_info_dyloadbooter);
        crash_info_dyloadbooter.put("DyLoadBooter", crash_info_dyloadbooter_node);
        crash_info_dyloadbooter_node.put("PackageName", mContext.getPackageName());
        crash_info_dyloadbooter_node.put("VersionName", app_vername);
        crash_info_dyloadbooter_node.put("VersionCode", app_vercode);

        //LogicModule
        JSONObject crash_info_logicmodule = new JSONObject();
        // LogicModule is written as an empty object.
        JSONObject crash_info_logicmodule_node = new JSONObject();
        crash_info.put(crash_info_logicmodule);
        crash_info_logicmodule.put("LogicModule", crash_info_logicmodule_node);

        //Details
        JSONObject crash_info_details = new JSONObject();
        JSONObject crash_info_details_node = new JSONObject();
        crash_info.put(crash_info_details);
        crash_info_details.put("Details", crash_info_details_node);
        crash_info_details_node.put("Process", proc_name);
        crash_info_details_node.put("Thread", thread.toString());
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        crash_info_details_node.put("CallStack", sw.toString());
        //dump logcat -d for last 1000 logs for info and above log level
        Process process = Runtime.getRuntime().exec("logcat -d -t 1000 *:I");
        BufferedReader bufferedReader = new BufferedReader(
                new InputStreamReader(process.getInputStream()));
        String line;
        StringBuilder log = new StringBuilder();
        // Reads until logcat closes its output. With -d it dumps the buffer and exits, so the loop
        // ends.
        while ((line = bufferedReader.readLine()) != null) {
            log.append(line);
            log.append("\n");
        }
        crash_info_details_node.put("LogCat", log.toString());

        File file = new File(crash_filename);
        FileOutputStream fos = new FileOutputStream(file);
        // toString(2) indents the JSON by two spaces, and getBytes encodes it with the platform
        // default charset.
        fos.write(crash_info.toString(2).getBytes());
        fos.close();

        Log.e(TAG, "crash dump file is saved to " + crash_filename);
    }
}
