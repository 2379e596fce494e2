package cn.seldanix.dyload_common.base_utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;

/**
 * File and folder work on local paths.
 */
public class DiskIOUtils {

    // Creates the folder and its parents; true when it stands as a folder.
    public static boolean createDir(String path) throws IOException {
        Files.createDirectories(Paths.get(path));
        return new File(path).isDirectory();
    }

    // mode holds the permission bits, as chmod(2) takes them (0x1ed is rwxr-xr-x).
    public static void chmod(String path, int mode) throws IOException {
        StringBuilder perms = new StringBuilder();
        for (int bit = 8; bit >= 0; bit--) {
            perms.append(((mode & (1 << bit)) != 0) ? "rwx".charAt((8 - bit) % 3) : '-');
        }
        Files.setPosixFilePermissions(Paths.get(path), PosixFilePermissions.fromString(perms.toString()));
    }

    public static void copy(String src_path, String dst_path) throws IOException {
        Files.copy(Paths.get(src_path), Paths.get(dst_path), StandardCopyOption.REPLACE_EXISTING);
    }

    // Returns 0 when the link is made, -1 otherwise.
    public static int createSymlink(String target_path, String link_path) {
        try {
            Files.createSymbolicLink(Paths.get(link_path), Paths.get(target_path));
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    // A link is removed itself, never what it points at; a folder goes with all it holds.
    public static void deleteFileOrDir(String path) {
        File file = new File(path);
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFileOrDir(child.getPath());
                }
            }
        }
        file.delete();
    }

    public static boolean isFileExist(String path) {
        return new File(path).exists();
    }

    public static boolean renameFile(String src_path, String dst_path) {
        return new File(src_path).renameTo(new File(dst_path));
    }
}
