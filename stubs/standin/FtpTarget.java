// Stand-in for the FTP upload target: Apache FtpServer on 127.0.0.1:21 with the user of
// FtpUploader's default target, writing under the given home folder.
package standin;

import cn.seldanix.dyload_booter.BaseInfo.FtpUploader;

import java.io.File;
import java.net.URI;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class FtpTarget {

    public static FtpServer start(File home) throws FtpException {
        String[] user_info = URI.create(FtpUploader.UPLOAD_DEFAULT_URL).getUserInfo().split(":", 2);
        BaseUser user = new BaseUser();
        user.setName(user_info[0]);
        user.setPassword(user_info[1]);
        user.setHomeDirectory(home.getAbsolutePath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        FtpServerFactory server_factory = new FtpServerFactory();
        server_factory.getUserManager().save(user);
        ListenerFactory listener_factory = new ListenerFactory();
        listener_factory.setServerAddress("127.0.0.1");
        listener_factory.setPort(21);
        server_factory.addListener("default", listener_factory.createListener());
        FtpServer server = server_factory.createServer();
        server.start();
        return server;
    }

    public static void main(String[] args) throws FtpException {
        start(new File(args[0]));
    }
}
