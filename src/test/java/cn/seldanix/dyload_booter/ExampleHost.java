package cn.seldanix.dyload_booter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import cn.seldanix.dyload_common.control_manager.ControlManagerProcessor;
import cn.seldanix.dyload_common.control_manager.SeldaNixLauncherCtrlMgr;

import com.ryg.dynamicload.internal.DLIntent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The launcher's part, as one short example host under Robolectric: the packages folder stands as
 * its native library dir. Run: mvn test -Dtest=ExampleHost -Dpackages=FOLDER
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    public static final List<String> commands = new ArrayList<>();
    public static Activity activity;

    public static DyLoadContext wrap(Activity launcher_activity) throws Exception {
        Context app = launcher_activity.getApplicationContext();
        PackageInfo booter_info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        return new DyLoadContext(launcher_activity, launcher_activity.getAssets(), launcher_activity.getResources(), booter_info);
    }

    public static int boot(String packages_dir) throws Exception {
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = packages_dir;
        SeldaNixLauncherCtrlMgr.setProcessor(new ControlManagerProcessor() {
            public int onQuery(int querycode, JSONObject result) {
                return unprocessed("ExampleHost.onQuery", querycode, result);
            }

            public int onCommand(int cmdcode, JSONObject command) {
                commands.add(cmdcode + " " + command);
                System.out.println("launcher got command " + cmdcode + " " + command);
                return 0;
            }

            public void onMessage(int msgcode, JSONObject message) {
                unprocessed("ExampleHost.onMessage", msgcode, message);
            }
        });
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        return new DyLoadBooter(activity, wrap(activity)).bootSeldaNixCore();
    }

    @Test
    public void start() throws Exception {
        System.out.println("bootSeldaNixCore() returned " + boot(System.getProperty("packages")));
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            Bundle extras = intent.getExtras();
            String plugin = (intent instanceof DLIntent) ? " plug-in " + ((DLIntent) intent).getPluginPackage() : "";
            System.out.println("started " + intent + plugin);
            for (String key : (extras != null) ? extras.keySet() : new ArrayList<String>()) {
                System.out.println("  " + key + " = " + extras.get(key));
            }
        }
    }
}
