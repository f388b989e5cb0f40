package c.c.d.v;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

import c.c.d.v.q.m;

/**
 * Stand-in for Firebase Remote Config (FirebaseRemoteConfig, named c.c.d.v.g_2 in the code; not
 * served). Nothing is fetched: fetchAndActivate succeeds with nothing new, and every value is the
 * default the app set, else Firebase's static default (0, false, "").
 */
public class g_2 {

    private static g_2 instance;

    /** getHandler: the parameter handler with the activated and the default values. */
    public final m h = new m();

    public static synchronized g_2 getInstance() {
        if (instance == null) instance = new g_2();
        return instance;
    }

    public Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            h.f.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return Tasks.forResult(null);
    }

    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(false);
    }

    /** getLong */
    public long c(String key) {
        String value = value(key);
        try {
            return value == null ? 0L : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** getBoolean */
    public boolean b(String key) {
        return Boolean.parseBoolean(value(key));
    }

    private String value(String key) {
        String value = m.d(h.e, key);
        return value != null ? value : m.d(h.f, key);
    }
}
