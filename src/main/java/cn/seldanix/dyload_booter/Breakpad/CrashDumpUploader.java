package cn.seldanix.dyload_booter.Breakpad;

import android.content.Context;

import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;
import cn.seldanix.dyload_booter.BaseInfo.FtpUploader;
import cn.seldanix.dyload_booter.ConsoleDumpUploader;
import cn.seldanix.dyload_common.base_utils.DiskIOUtils;

import java.io.File;
import java.nio.file.Files;

/**
 * Sends the crash dumps to the FTP upload target as crash-dump/<file name>, deleting each one
 * that the server took.
 */
public class CrashDumpUploader {

    /**
     * Runs on a new thread, throttled as ConsoleDumpUploader is. Any exception is printed and
     * dropped.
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
        if (!ConsoleDumpUploader.needUpload(context, "crash_upload_timestamp", marketcode_fortest, force_upload)) return;

        File[] dumps_list = new File(DyLoadConstantsDup.getBreakpadCrashDumpsDir(context)).listFiles();
        if (dumps_list == null) return;

        for (File file : dumps_list) {
            if (FtpUploader.UploadToDefault("crash-dump/" + file.getName(), Files.readAllBytes(file.toPath()))) {
                DiskIOUtils.deleteFileOrDir(file.getAbsolutePath());
            }
        }
    }
}
