/*
 * Adds to AdActivity's ad handling a registration with the default EventBus for the activity's
 * whole lifetime. EventBus rejects classes without @Subscribe methods.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.activity;

import android.os.Bundle;

import org.greenrobot.eventbus.EventBus;

public class Act_event_compat extends AdActivity {


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered in onCreate and paired with unregister in onDestroy.
		EventBus.getDefault().register(this);

	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}


}
