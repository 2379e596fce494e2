package cn.seldanix.dyload_common.control_manager;

/**
 * Holds the one processor registered by the launcher, or null.
 */
public class SeldaNixLauncherCtrlMgr {
    private static ControlManagerProcessor mProcessor = null;

    public static void setProcessor(ControlManagerProcessor processor) {
        mProcessor = processor;
    }

    public static ControlManagerProcessor getProcessor() {
        return mProcessor;
    }
}
