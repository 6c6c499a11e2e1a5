package kd.bos.government;

import kd.bos.govern.StorageReporterRegister;

import host.LocalServers;

/**
 * Starts the local servers and, once, the module's service, as the platform would.
 */
public class TestHost {

    public static final String DATABASE = "gov_monitor_test";

    public static synchronized void start() throws Exception {
        LocalServers.start(DATABASE);
        if (StorageReporterRegister.getEsImpl() == null) {
            new StorageReporterService().start();
        }
    }
}
