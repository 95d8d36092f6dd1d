// Stand-in for ShareSDK's PlatformDb: the signed-in user's fields for one platform, exportable as JSON.
package cn.sharesdk.framework;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class PlatformDb {
    /**
     * Memory only here; ShareSDK persists these fields in SharedPreferences, so sign-ins survive
     * restarts.
     */
    final Map<String, Object> values = new HashMap<>();

    synchronized void put(String key, String value) {
        values.put(key, value);
    }

    synchronized void clear() {
        values.clear();
    }

    private synchronized String get(String key) {
        Object v = values.get(key);
        return v == null ? null : v.toString();
    }

    public String getUserId() {
        return get("userID");
    }

    public String getUserName() {
        return get("nickname");
    }

    public String getUserIcon() {
        return get("icon");
    }

    public String getUserGender() {
        return get("gender");
    }

    public synchronized String exportData() {
        return new JSONObject(values).toString();
    }
}
