package cn.seldanix.dyload_common.base_utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class FileUtils {

    // Copies the context's asset to dst_path; throws when the asset is missing.
    public static void extractFromAssets(Context context, String asset_name, String dst_path) throws IOException {
        try (InputStream is = context.getAssets().open(asset_name)) {
            Files.copy(is, Paths.get(dst_path), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
