package cn.seldanix.dyload_booter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;
import cn.seldanix.dyload_booter.BaseInfo.DyLoadBaseInfo;
import cn.seldanix.dyload_booter.BaseInfo.DyLoadPackageFinder;
import cn.seldanix.dyload_booter.Breakpad.CrashDumpUploader;
import cn.seldanix.dyload_common.base_utils.DiskIOUtils;
import cn.seldanix.dyload_common.control_manager.SeldaNixDyLoadBooterCtrlMgr;

import com.ryg.dynamicload.internal.DLIntent;
import com.sun.net.httpserver.HttpsServer;

import io.sigpipe.jbsdiff.Diff;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.Permission;
import java.util.concurrent.Callable;

import org.apache.ftpserver.FtpServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.DiscoveryServer;
import standin.FtpTarget;

@RunWith(RobolectricTestRunner.class)
public class BooterTest {
    private static final String[] PACKAGES = {"cast-receiver.apk", "dyload-booter.apk", "libcontent_shell_content_view.so"};
    private static File served;
    private static File ftp_home;
    private static HttpsServer discovery;
    private static FtpServer ftp;
    private File pkgs;
    private Application app;

    @BeforeClass
    public static void startServers() throws Exception {
        served = Files.createTempDirectory("served").toFile();
        ftp_home = Files.createTempDirectory("ftp").toFile();
        ftp = FtpTarget.start(ftp_home);
    }

    @AfterClass
    public static void stopServers() {
        discovery.stop(0);
        ftp.stop();
    }

    @Before
    public void setUp() throws Exception {
        // Started here, once, on the TLS provider (Conscrypt) that Robolectric has put first by now.
        if (discovery == null) {
            discovery = DiscoveryServer.start(served);
        }
        app = RuntimeEnvironment.getApplication();
        pkgs = Files.createTempDirectory("pkgs").toFile();
        clear(served);
        clear(ftp_home);
        ExampleHost.commands.clear();
    }

    @Test
    public void bootsFromBundledPackages() throws Exception {
        byte[] apk = bundle("1.0.345");
        assertEquals(0, ExampleHost.boot(pkgs.getPath()));
        assertTrue(ExampleHost.commands.get(0).startsWith("4002"));
        assertTrue(ExampleHost.commands.get(1).startsWith("4004 {\"prompt_list\":[\"Preparing the core packages…\""));
        DLIntent core = (DLIntent) shadowOf(ExampleHost.activity).getNextStartedActivity();
        assertEquals("cn.seldanix.core", core.getPluginPackage());
        assertArrayEquals(apk, Files.readAllBytes(new File(core.getStringExtra("extra.dex.path")).toPath()));
        assertEquals(pkgs + "//libcontent_shell_content_view.so", core.getStringExtra("extra.content.solib.path"));
        Path dyload = app.getDir("dyload", 0).toPath();
        assertEquals(new File(pkgs, "libcast-receiver.apk.so").toPath(), Files.readSymbolicLink(dyload.resolve("cast-receiver.apk")));
        assertEquals(new File(pkgs, "libdyload-booter.apk.so").toPath(), Files.readSymbolicLink(dyload.resolve("dyload-booter.apk")));
        assertEquals("rwxr-xr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(dyload)));
        assertEquals("rw-r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(dyload.resolve("cast-receiver.apk"))));
        assertEquals("345", DyLoadBaseInfo.getInstance().getVersionNo());
        // The second boot finds the packages in place.
        assertEquals(0, ExampleHost.boot(pkgs.getPath()));
        assertTrue(shadowOf(ExampleHost.activity).getNextStartedActivity() instanceof DLIntent);
    }

    @Test
    public void answersControlManagerQueries() throws Exception {
        bundle("1.0.345");
        assertEquals(0, ExampleHost.boot(pkgs.getPath()));
        DyLoadBooterCtrlMgrProcessor processor = (DyLoadBooterCtrlMgrProcessor) SeldaNixDyLoadBooterCtrlMgr.getProcessor();
        JSONObject result = new JSONObject();
        assertEquals(0, processor.onQuery(1502, result));
        assertEquals(app.getDataDir() + "/app_dyload/", result.get("retval"));
        assertEquals(0, processor.onQuery(1504, result));
        assertEquals("receiver-12", result.get("retval"));
        result = new JSONObject().put("name", "cast-receiver.apk");
        assertEquals(0, processor.onQuery(1506, result));
        assertEquals(app.getDataDir() + "//app_dyload/cast-receiver.apk", result.get("retval"));
        result = new JSONObject().put("name", "unknown.apk");
        assertEquals(-1, processor.onQuery(1506, result));
        assertFalse(result.has("retval"));
        assertEquals(-1, processor.onQuery(1599, new JSONObject()));
    }

    @Test
    public void findsPackagesOfAnotherInstalledApp() throws Exception {
        File other = Files.createTempDirectory("other").toFile();
        for (String name : PACKAGES) {
            write(new File(other, "app_dyload/" + name), name.getBytes());
        }
        PackageInfo info = new PackageInfo();
        info.packageName = "cn.seldanix.other";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.dataDir = other.getPath();
        info.applicationInfo.nativeLibraryDir = other + "/lib";
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("PackageType", "receiver");
        info.signatures = new Signature[] {new Signature("0b")};
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {new Signature("0a")};

        assertEquals(0, DyLoadBaseInfo.getInstance().prepare(app));
        DyLoadPackageFinder finder = new DyLoadPackageFinder(app);
        // Only an app signed like the launcher is taken.
        assertFalse(finder.findPackagesPathFromExternal(PACKAGES));
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(info.packageName).signatures = new Signature[] {new Signature("0a")};
        assertTrue(finder.findPackagesPathFromExternal(PACKAGES));
        assertEquals(other + "/app_dyload/cast-receiver.apk", finder.getPkgAbsPath("cast-receiver.apk"));
        // A new finder takes the saved external path.
        assertEquals(other + "/app_dyload/dyload-booter.apk", new DyLoadPackageFinder(app).getPkgAbsPath("dyload-booter.apk"));
    }

    @Test
    public void downloadsMissingPackages() throws Exception {
        write(new File(pkgs, "libcontent_shell_content_view.so"), "so".getBytes());
        byte[] apk = makeApk(new File(served, "diff-upgrade/release/345/cast-receiver.apk"), "1.0.345");
        write(new File(served, "diff-upgrade/release/345/dyload-booter.apk"), "booter".getBytes());
        write(new File(served, "diff-upgrade/release/update.json"), ("{'latest': '345', 'versions': {'345': {'full': ["
                + "{'package': 'cast-receiver.apk', 'url': '345/cast-receiver.apk'},"
                + "{'package': 'dyload-booter.apk', 'url': '345/dyload-booter.apk'}]}}}").getBytes());

        assertEquals(0, ExampleHost.boot(pkgs.getPath()));
        Path dyload = app.getDir("dyload", 0).toPath();
        assertEquals(dyload.resolve("cast-receiver.apk.345"), Files.readSymbolicLink(dyload.resolve("cast-receiver.apk")));
        assertArrayEquals("booter".getBytes(), Files.readAllBytes(dyload.resolve("dyload-booter.apk")));
        DLIntent core = (DLIntent) shadowOf(ExampleHost.activity).getNextStartedActivity();
        assertArrayEquals(apk, Files.readAllBytes(new File(core.getStringExtra("extra.dex.path")).toPath()));
        assertEquals(null, DyLoadConstantsDup.getSeldaNixCoreNewDiffVersion(app));
    }

    @Test
    public void failingDiscoveryFailsBoot() throws Exception {
        assertEquals(DyLoadConstantsDup.getBooterError(-25), (int) ExampleHost.boot(pkgs.getPath()));
        assertTrue(userLogSent(DyLoadConstantsDup.getBooterError(-25)));
    }

    @Test
    public void appliesDiffUpgrade() throws Exception {
        byte[][] old_files = {bundle("1.0.345"), "booter 345".getBytes(), "solib 345".getBytes()};
        byte[][] new_files = {makeApk(new File(pkgs, "346.apk"), "1.0.346"), "booter 346".getBytes(), "solib 346".getBytes()};
        JSONArray patches = new JSONArray();
        for (int idx = 0; idx < PACKAGES.length; idx++) {
            ByteArrayOutputStream patch = new ByteArrayOutputStream();
            Diff.diff(old_files[idx], new_files[idx], patch);
            write(new File(served, "diff-upgrade/release/346/345/" + PACKAGES[idx] + ".patch"), patch.toByteArray());
            patches.put(new JSONObject().put("package", PACKAGES[idx]).put("url", "346/345/" + PACKAGES[idx] + ".patch"));
        }
        JSONObject release = new JSONObject().put("latest", "346").put("versions", new JSONObject()
                .put("346", new JSONObject().put("patches", new JSONObject().put("345", patches))));
        write(new File(served, "diff-upgrade/release/update.json"), release.toString().getBytes());

        assertEquals(0, ExampleHost.boot(pkgs.getPath()));
        DyLoadPackageFinder finder = DyLoadBooter.getDyLoadBooter().getDyLoadPackageFinder();
        assertTrue(finder.downloadPackagesFromInternet(PACKAGES));
        Path dyload = app.getDir("dyload", 0).toPath();
        for (int idx = 0; idx < PACKAGES.length; idx++) {
            assertArrayEquals(new_files[idx], Files.readAllBytes(dyload.resolve(PACKAGES[idx] + ".346")));
        }
        assertEquals("346", DyLoadConstantsDup.getSeldaNixCoreNewDiffVersion(app));

        assertEquals(0, ExampleHost.boot(pkgs.getPath()));
        for (String name : PACKAGES) {
            assertEquals(dyload.resolve(name + ".346"), Files.readSymbolicLink(dyload.resolve(name)));
        }
        assertEquals("346", DyLoadBaseInfo.getInstance().getVersionNo());
        assertEquals("346", DyLoadConstantsDup.getDyLoadInfoPrefs(app).getString("qcastcore_version", null));
        assertEquals(null, DyLoadConstantsDup.getSeldaNixCoreNewDiffVersion(app));
    }

    @Test
    public void startsInstalledLiteApp() throws Exception {
        setLiteMetaData();
        installLiteApp();
        assertEquals(0, ExampleHost.boot(pkgs.getPath()));
        assertEquals("cn.seldanix.lite", shadowOf(ExampleHost.activity).getNextStartedActivity().getComponent().getPackageName());
        assertEquals("[4001 null]", ExampleHost.commands.toString());
    }

    @Test
    public void downloadsAndInstallsLiteApp() throws Exception {
        setLiteMetaData();
        bundle("1.0.345");
        byte[] lite_apk = makeApk(new File(served, "lite-app/receiver-12/lite.apk"), "1.0");
        final File downloaded = new File(app.getCacheDir(), "auto_update/lite.apk");
        // Plays the device's installer once the APK has arrived.
        Thread installer = new Thread(() -> {
            try {
                waitFor(() -> downloaded.exists());
                installLiteApp();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        installer.start();
        assertEquals(0, ExampleHost.boot(pkgs.getPath()));
        installer.join();
        assertArrayEquals(lite_apk, Files.readAllBytes(downloaded.toPath()));
        // Robolectric gives the started intents newest first.
        assertTrue(shadowOf(ExampleHost.activity).getNextStartedActivity() instanceof DLIntent);
        assertEquals("cn.seldanix.lite", shadowOf(ExampleHost.activity).getNextStartedActivity().getComponent().getPackageName());
        Intent install = shadowOf(ExampleHost.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(downloaded.getPath(), install.getData().getPath());
        assertTrue(ExampleHost.commands.get(0).startsWith("4002"));
    }

    @Test
    public void failingLiteDownloadFailsBoot() throws Exception {
        setLiteMetaData();
        assertEquals(DyLoadConstantsDup.getBooterError(-82), (int) ExampleHost.boot(pkgs.getPath()));
        assertTrue(userLogSent(DyLoadConstantsDup.getBooterError(-82)));
    }

    @Test
    public void failedBootIsReported() throws Exception {
        bundle("1.0.345");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.remove("MarketCode");
        assertEquals(DyLoadConstantsDup.getBooterError(-26), (int) ExampleHost.boot(pkgs.getPath()));
        assertTrue(userLogSent(DyLoadConstantsDup.getBooterError(-26)));
        assertTrue(waitFor(() -> crashDump().contains("SeldaNix launch failed. errcode:" + DyLoadConstantsDup.getBooterError(-26))));
    }

    @Test
    public void uncaughtExceptionIsDumpedAndSent() throws Exception {
        bundle("1.0.345");
        assertEquals(0, ExampleHost.boot(pkgs.getPath()));
        File dumps = new File(DyLoadConstantsDup.getBreakpadCrashDumpsDir(app));
        // The handler ends the process after writing the dump: the test keeps it running.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission perm) {
            }

            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("crash for the test");
            });
            crashing.start();
            crashing.join();
        } finally {
            System.setSecurityManager(null);
        }
        File[] files = dumps.listFiles();
        assertEquals(1, files.length);
        byte[] dump = Files.readAllBytes(files[0].toPath());
        JSONArray report = new JSONArray(new String(dump));
        String[] nodes = {"SystemInfo", "Launcher", "DyLoadBooter", "LogicModule", "Details"};
        for (int idx = 0; idx < nodes.length; idx++) {
            assertTrue(report.getJSONObject(idx).has(nodes[idx]));
        }
        assertTrue(report.getJSONObject(4).getJSONObject("Details").getString("CallStack").contains("crash for the test"));
        assertTrue(report.getJSONObject(4).getJSONObject("Details").getString("LogCat").contains("logcat stand-in"));

        CrashDumpUploader.doUploadIfNeededAsync(app, false, true);
        assertTrue(waitFor(() -> !files[0].exists()));
        assertArrayEquals(dump, Files.readAllBytes(new File(ftp_home, "crash-dump/" + files[0].getName()).toPath()));
    }

    @Test
    public void consoleDumpsAreSentThrottledAndBackedUp() throws Exception {
        DyLoadContext context = ExampleHost.wrap(org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get());
        assertEquals(0, DyLoadBaseInfo.getInstance().prepare(context));
        File dumps = new File(DyLoadConstantsDup.getConsoleDumpsDir(context));
        write(new File(dumps, "a.json"), "{\"a\": 1}".getBytes());
        write(new File(dumps, "b.json"), "{\"b\": 2}".getBytes());
        ConsoleDumpUploader.doUploadIfNeededAsync(context, false, false);
        assertTrue(waitFor(() -> dumps.list().length == 0));
        JSONObject report = new JSONObject(new String(Files.readAllBytes(new File(ftp_home, "console-log/345-a.json").toPath())));
        assertEquals("[{\"a\":1}]", report.getJSONArray("ConnsoleError").toString());
        assertEquals(12, report.getJSONObject("Launcher").getInt("MarketCode"));
        assertTrue(new File(ftp_home, "console-log/345-b.json").exists());

        // In production a second call within 10 minutes sends nothing.
        write(new File(dumps, "c.json"), "{\"c\": 3}".getBytes());
        ConsoleDumpUploader.doUploadIfNeededAsync(context, false, false);
        assertTrue(waitFor(() -> dumps.list().length == 0));
        assertFalse(new File(ftp_home, "console-log/345-c.json").exists());

        // A test market code sends at once and keeps a backup.
        write(new File(dumps, "d.json"), "{\"d\": 4}".getBytes());
        ConsoleDumpUploader.doUploadIfNeededAsync(context, true, false);
        assertTrue(waitFor(() -> dumps.list().length == 0));
        assertTrue(new File(ftp_home, "console-log/345-d.json").exists());
        assertArrayEquals("{\"d\": 4}".getBytes(), Files.readAllBytes(new File(DyLoadConstantsDup.getConsoleBackupDir(context), "d.json").toPath()));
    }

    // The bundled packages of version versionName in the launcher's native library dir; returns the APK.
    private byte[] bundle(String versionName) throws Exception {
        write(new File(pkgs, "libdyload-booter.apk.so"), "booter 345".getBytes());
        write(new File(pkgs, "libcontent_shell_content_view.so"), "solib 345".getBytes());
        return makeApk(new File(pkgs, "libcast-receiver.apk.so"), versionName);
    }

    private void setLiteMetaData() {
        Bundle meta_data = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        meta_data.putInt("ChromiumLevel", 40);
        meta_data.putInt("MinNormalBuildSDK", 36);
        meta_data.putString("LitePackageName", "cn.seldanix.lite");
    }

    private void installLiteApp() throws Exception {
        ComponentName main = new ComponentName("cn.seldanix.lite", "cn.seldanix.lite.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    // The user log with this code, still in the console dumps dir or already sent.
    private boolean userLogSent(int retcode) throws Exception {
        String expected = "\"retcode\":" + retcode;
        File[] dirs = {new File(DyLoadConstantsDup.getConsoleDumpsDir(app)), new File(ftp_home, "console-log")};
        return waitFor(() -> {
            for (File dir : dirs) {
                for (File file : (dir.listFiles() != null) ? dir.listFiles() : new File[0]) {
                    if (new String(Files.readAllBytes(file.toPath())).replace(" ", "").contains(expected)) return true;
                }
            }
            return false;
        });
    }

    private String crashDump() throws Exception {
        File[] sent = new File(ftp_home, "crash-dump").listFiles();
        return (sent != null && sent.length > 0) ? new String(Files.readAllBytes(sent[0].toPath())) : "";
    }

    private static void write(File file, byte[] data) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    private static void clear(File dir) {
        for (File file : dir.listFiles()) {
            DiskIOUtils.deleteFileOrDir(file.getPath());
        }
    }

    // A real APK of the core package, made with aapt.
    private static byte[] makeApk(File apk, String versionName) throws Exception {
        apk.getParentFile().mkdirs();
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", "src/test/core/AndroidManifest.xml", "-I", System.getProperty("framework.res"),
                "--version-name", versionName, "-F", apk.getPath()).inheritIO().start();
        assertEquals(0, aapt.waitFor());
        return Files.readAllBytes(apk.toPath());
    }

    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int tries = 0; tries < 100; tries++) {
            try {
                if (condition.call()) return true;
            } catch (Exception e) {
                // a file went away while it was read: look again
            }
            Thread.sleep(100);
        }
        return false;
    }
}
