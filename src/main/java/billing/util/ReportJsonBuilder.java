/*
 * Builds a reporting JSON object from the caller's process value, the package name and mode held
 * by ConnectionInfo, a fixed SDK number and the current epoch milliseconds. A JSONException is
 * printed and the fields added so far are still returned.
 */
package billing.util;

import connection.ConnectionInfo;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReportJsonBuilder {

    public static synchronized JSONObject buildReportInfo(int process) {

        JSONObject result = new JSONObject();
        try {
            result.put("process", process);
            result.put("packageName", ConnectionInfo.INSTANCE.packageName);
            result.put("sdk_type", ConnectionInfo.INSTANCE.mode);
            result.put("iap_sdk_v", 113);
            result.put("iap_sdk_system_time", System.currentTimeMillis());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }
}
