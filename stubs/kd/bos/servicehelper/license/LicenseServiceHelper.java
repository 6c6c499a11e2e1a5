package kd.bos.servicehelper.license;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's licence service. No licence server can be reached here, so it always
 * refuses: it knows no product.
 */
public class LicenseServiceHelper {

    public static List<Map<String, String>> getProductInfos() {
        return Collections.emptyList();
    }
}
