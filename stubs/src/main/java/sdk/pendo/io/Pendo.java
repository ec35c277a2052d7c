// Stand-in for the Pendo Android SDK (sdk.pendo.io.Pendo), which no public Maven repository serves.
// Only the members the app calls. It keeps the current visitor in memory and logs each change
// instead of sending it to Pendo.
package sdk.pendo.io;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class Pendo {
    private static final String TAG = "Pendo";

    private static String visitorId;
    private static String accountId;
    private static Map<String, Object> visitorData = new HashMap<>();
    private static Map<String, Object> accountData = new HashMap<>();

    private Pendo() {
    }

    public static synchronized void switchVisitor(String visitorId, String accountId,
            Map<String, Object> visitorData, Map<String, Object> accountData) {
        Pendo.visitorId = visitorId;
        Pendo.accountId = accountId;
        Pendo.visitorData = visitorData != null ? new HashMap<>(visitorData) : new HashMap<>();
        Pendo.accountData = accountData != null ? new HashMap<>(accountData) : new HashMap<>();
        Log.d(TAG, "switchVisitor visitor=" + visitorId + " account=" + accountId
                + " visitorData=" + Pendo.visitorData + " accountData=" + Pendo.accountData);
    }

    public static synchronized void clearVisitor() {
        visitorId = null;
        accountId = null;
        visitorData = new HashMap<>();
        accountData = new HashMap<>();
        Log.d(TAG, "clearVisitor");
    }
}
