package c.c.d.v.q;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Remote Config's internal ConfigGetParameterHandler (c.c.d.v.q.m in the code; not
 * served), with the members the code calls: the activated values e, the defaults f.
 */
public class m {

    public final Map<String, String> e = new HashMap<>();
    public final Map<String, String> f = new HashMap<>();

    /** getStringFromCache */
    public static String d(Map<String, String> cache, String key) {
        return cache.get(key);
    }

    /** getConfigsFromCache */
    public static Map<String, String> b(Map<String, String> cache) {
        return cache;
    }

    /** callListeners: no personalization listeners here. */
    public void a(String key, Map<String, String> configs) {
    }

    /** logParameterValueDoesNotExist */
    public static void e(String key, String type) {
        android.util.Log.w("RemoteConfig", "No value of type '" + type + "' exists for parameter key '" + key + "'.");
    }
}
