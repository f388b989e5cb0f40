package obsarix.mp3player.mp3cutter.ringtonemaker.activity;

import android.os.Bundle;

import i.a.a.c_2;

public class Act_event_compat extends AdActivity {


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered in onCreate and paired with l(this) in onDestroy.
		c_2.b().j(this);

	}

	@Override
	public void onDestroy() {
		c_2.b().l(this);
		super.onDestroy();
	}


}
