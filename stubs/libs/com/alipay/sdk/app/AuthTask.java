// Stand-in for the Alipay SDK (com.alipay.sdk): an account authorisation that signs nobody in here; it answers "cancelled" unless a test set the next answer.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * authV2 answers as Alipay does, with a map of resultStatus, result (auth_code, user_id and the
 * like, joined as a query string) and memo. No Alipay app is reachable from here, so the answer is
 * resultStatus "6001" (the user cancelled), unless a test has set the next answer.
 */
public class AuthTask {

    private static Map<String, String> next;

    public AuthTask(Activity activity) {
    }

    /** Sets the answer of the next authV2 call only; for tests. */
    public static synchronized void setNextResult(Map<String, String> result) {
        next = result == null ? null : new HashMap<>(result);
    }

    private static synchronized Map<String, String> takeNext() {
        Map<String, String> result = next;
        next = null;
        return result;
    }

    /** Asks the user to authorise the account that authInfo names; blocks, so it must run off the main thread. */
    public Map<String, String> authV2(String authInfo, boolean isShowLoading) {
        Map<String, String> result = takeNext();
        if (result == null) {
            result = new HashMap<>();
            result.put("resultStatus", "6001");
            result.put("result", "");
            result.put("memo", "用户取消");
        }
        return result;
    }
}
