// Stand-in for the Alipay SDK (com.alipay.sdk): a payment that is never made here; it answers "not paid" unless a test set the next answer.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * payV2 answers as Alipay does, with a map of resultStatus, result and memo. No Alipay app or
 * service is reachable from here, so the answer is resultStatus "6001" (the user cancelled),
 * unless a test has set the next answer with setNextResult.
 */
public class PayTask {

    private static Map<String, String> nextResult;

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /** Sets the answer of the next payV2 call only; for tests. */
    public static synchronized void setNextResult(Map<String, String> result) {
        nextResult = result == null ? null : new HashMap<>(result);
    }

    /** Pays the order described by orderInfo; blocks, so it must run off the main thread. */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        synchronized (PayTask.class) {
            if (nextResult != null) {
                Map<String, String> result = nextResult;
                nextResult = null;
                return result;
            }
        }
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "用户中途取消");
        return result;
    }
}
