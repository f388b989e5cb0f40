/*
 * Dialog click handler that closes the dialog, whichever button or item index was chosen.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {

     public final void onClick(DialogInterface dialog, int i) {
    	             dialog.dismiss();
                }
}
