package cn.seldanix.dyload_base.base_utils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

public class DiskIOUtilsEx {

    public static boolean isSymlink(String path) {
        return Files.isSymbolicLink(Paths.get(path));
    }

    // A null path is not readable.
    public static boolean isFileReadable(String path) {
        return path != null && new File(path).isFile() && new File(path).canRead();
    }
}
