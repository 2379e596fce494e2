package cn.seldanix.dyload_booter.UserLog;

import android.content.Context;
import android.util.Log;

import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;
import cn.seldanix.dyload_common.base_utils.DiskIOUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class DyLoadUserLog {
    private static final String TAG = "DyLoadUserLog";

    /**
     * Writes the message as a new file into the console dumps dir, from where ConsoleDumpUploader
     * sends it. A failure is only logged.
     */
    public static void packUserLogMessage(Context context, String message) {
        String dumps_dir = DyLoadConstantsDup.getConsoleDumpsDir(context);
        try {
            DiskIOUtils.createDir(dumps_dir);
            File file = File.createTempFile("userlog-", ".log", new File(dumps_dir));
            Files.write(file.toPath(), message.getBytes());
        } catch (IOException e) {
            Log.e(TAG, "can't write the user log into " + dumps_dir + ": " + e);
        }
    }
}
