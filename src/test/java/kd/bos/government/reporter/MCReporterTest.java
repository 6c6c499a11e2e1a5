/*
 * Sends API metadata through the registered MC reporter and reads it back from the MC data-save
 * service by signature. One test shows that a later report for an already saved signature leaves
 * the first entry in place. The other shows that, with the MC server URL property cleared, the
 * report returns normally and stores nothing.
 */
package kd.bos.government.reporter;

import static kd.bos.government.TestHost.fields;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dc.utils.MCApiUtil;
import kd.bos.govern.StorageReporterRegister;
import kd.bos.government.TestHost;
import kd.bos.trace.reporter.apicall.APIMetaData;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * API metadata through the registered MC reporter (the DB config round trip is in DBHelperTest).
 */
class MCReporterTest {

    @BeforeAll
    static void start() throws Exception {
        TestHost.start();
    }

    /**
     * Looks up the JSON saved under a signature in the govapiMetadata data set. Null means nothing
     * was stored under that key.
     */
    private static String saved(String signature) {
        return (String) MCApiUtil.getMCAPIInfo("/kapi/app/mc/DataSaveGetService", true, null,
                Map.of("DCID", "govapiMetadata", "key", signature));
    }

    @Test
    void apiMetadataIsSavedOncePerSignature() {
        StorageReporterRegister.getMcImpl().reporter(new APIMetaData(fields("appId", "app", "signature", "/mc/1", "type", "http")));
        // Same signature with another type, sent as a list. The check below expects the first
        // type, http, to remain.
        StorageReporterRegister.getMcImpl().reporter(List.of(new APIMetaData(fields("appId", "app", "signature", "/mc/1", "type", "rpc"))));
        assertEquals("http", JSON.parseObject(saved("/mc/1")).getString("type"));
    }

    @Test
    void aFailingServiceCallIsLoggedNotThrown() {
        // Clearing the URL makes the service call fail, yet the reporter call must return
        // normally. The finally block puts the URL back so saved() and later tests reach the
        // service again.
        String url = System.clearProperty("mc.server.url");
        try {
            StorageReporterRegister.getMcImpl().reporter(new APIMetaData(fields("signature", "/mc/2", "type", "http")));
        } finally {
            System.setProperty("mc.server.url", url);
        }
        assertNull(saved("/mc/2"));
    }
}
