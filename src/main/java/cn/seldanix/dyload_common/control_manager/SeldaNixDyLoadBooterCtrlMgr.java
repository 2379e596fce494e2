package cn.seldanix.dyload_common.control_manager;

/**
 * Holds the one processor registered by the booter, or null.
 */
public class SeldaNixDyLoadBooterCtrlMgr {
    private static ControlManagerProcessor mProcessor = null;

    public static void setProcessor(ControlManagerProcessor processor) {
        mProcessor = processor;
    }

    public static ControlManagerProcessor getProcessor() {
        return mProcessor;
    }
}
