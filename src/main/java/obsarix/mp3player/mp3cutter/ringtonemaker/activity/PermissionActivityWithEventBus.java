/*
 * Keeps the activity registered with the default EventBus from creation to destruction, so its
 * subscriber method gets posted events only while the activity exists.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.activity;

import android.os.Bundle;

import org.greenrobot.eventbus.EventBus;

/**
 * A PermissionActivity that gets the app's String events while it exists (the subclass needs a
 * {@code @Subscribe} method).
 */
public class PermissionActivityWithEventBus extends PermissionActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration follows super.onCreate, so the activity is set up before any event reaches
        // it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy, pairing the one register call, so no event reaches
        // an activity being torn down.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
