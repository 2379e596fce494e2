package cn.seldanix.dyload_booter.BaseInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class FtpUploader {

    /** The default upload target: user, password, host and port of the FTP server. */
    public static final String UPLOAD_DEFAULT_URL = "ftp://dyload:dyload@upload.service.example:21/";

    /**
     * Stores data as remote_path on the default target, in binary and passive mode, making the
     * folders that the path names. Returns true when the server took the file.
     */
    public static boolean UploadToDefault(String remote_path, byte[] data) throws IOException {
        URI target = URI.create(UPLOAD_DEFAULT_URL);
        String[] user_info = target.getUserInfo().split(":", 2);
        FTPClient ftp = new FTPClient();
        ftp.setConnectTimeout(10000);
        ftp.connect(target.getHost(), target.getPort());
        try {
            if (!ftp.login(user_info[0], user_info[1])) {
                throw new IOException("FTP login refused: " + ftp.getReplyString());
            }
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            ftp.enterLocalPassiveMode();
            for (int end = remote_path.indexOf('/'); end > 0; end = remote_path.indexOf('/', end + 1)) {
                ftp.makeDirectory(remote_path.substring(0, end));
            }
            return ftp.storeFile(remote_path, new ByteArrayInputStream(data));
        } finally {
            ftp.disconnect();
        }
    }
}
