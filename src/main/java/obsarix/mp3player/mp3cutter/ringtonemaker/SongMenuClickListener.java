/*
 * Turns a song menu choice, given by its index, into one MusicUtils call for the captured song,
 * always passing that song as a one-element id array where an array is needed.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

final class SongMenuClickListener implements DialogInterface.OnClickListener {

    final Context context;
    final long songId;
    final String path;

    SongMenuClickListener(Context context, long songId, String path) {
		  this.context = context;
		  this.songId = songId;
		  this.path = path;
		}

     /**
      * The index must follow the menu's item order, and indexes outside 0 to 8 do nothing. Cases 3
      * to 6 leave the dialog open. Cases 3 and 5 cast context to Activity, so they fail with any
      * other context.
      */
     public final void onClick(DialogInterface dialog, int i) {
    	 switch (i) {
            case 0:
                // Handler() binds to the current thread's looper, so playAll runs after this
                // callback has returned and the dialog has been dismissed.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    public final void run() {
                        MusicUtils.playAll(context, new long[] { songId }, 0);
                    }
                });
                dialog.dismiss();
                return;
            case 1:
                // Cases 1 and 2 differ only in the mode value, 2 or 3, passed to
                // addToCurrentPlaylist.
                MusicUtils.addToCurrentPlaylist(context, new long[] { songId }, 2);
                dialog.dismiss();
                return;
            case 2:
                MusicUtils.addToCurrentPlaylist(context, new long[] { songId }, 3);
                dialog.dismiss();
                return;
            case 3:
                MusicUtils.addToPlaylist((Activity) context, new long[] { songId });
                return;
            case 4:
                MusicUtils.sendSongbyId(context, new long[] { songId });
                return;
            case 5:
                MusicUtils.deleteSongsByIds((Activity) context, new long[] { songId });
                return;

            case 6:
                MusicUtils.cutSong(context, songId);
                return;

            case 7:
                // The stored file path is used only by this case.
                MusicUtils.setRingtone(context, songId,path);
                dialog.dismiss();
                return;

    		case 8:
                MusicUtils.getSongDetailsFrmId(context, songId);
                dialog.dismiss();
                return;
         }
    	
    }
}
