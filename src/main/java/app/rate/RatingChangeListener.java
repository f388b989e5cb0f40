/*
 * Updates the rate dialog's label, message and image while the user changes the rating.
 */
package app.rate;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;

public class RatingChangeListener implements RatingBar.OnRatingBarChangeListener {

	public final Context context;
	public final TextView ratingLabel;
	public final TextView messageView;
	public final ImageView imageView;

	public RatingChangeListener(Context context, TextView label, TextView messageView,ImageView imageView) {
		this.context = context;
		this.ratingLabel = label;
		this.messageView = messageView;
		this.imageView = imageView;
	}

	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {


		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// This uses the same "min_rate" preference and default of 1 as RatePositiveListener, so
		// the label is visible exactly when pressing "rate now" would open the feedback mail
		// instead of the store.
		long minRate = sharedPreferences.getLong("min_rate", 1);
		ratingLabel.setVisibility(rating >= minRate ? View.INVISIBLE : View.VISIBLE);

		// The .1 offsets place a whole-star rating in the band below its own number. For example,
		// 4.0 is not above 4.1, so it gets the four-star image, and 1.0 falls through to the
		// one-star branch. Only ratings above 3.1 get the thank-you message.
		if (rating > 4.1) {
			messageView.setText(R.string.thank_yu);
			imageView.setImageResource(R.drawable.ic_smfiv);
		} else if (rating > 3.1) {
			messageView.setText(R.string.thank_yu);
			imageView.setImageResource(R.drawable.ic_smfor);
		} else if (rating > 2.1) {
			messageView.setText(R.string.oh_no);

			imageView.setImageResource(R.drawable.ic_smthr);
		} else if (rating > 1.1) {
			messageView.setText(R.string.oh_no);
			imageView.setImageResource(R.drawable.ic_smtwo);
		} else {
			messageView.setText(R.string.oh_no);

			imageView.setImageResource(R.drawable.ic_smone);
		}
	}
}
