package obsarix.mp3player.mp3cutter.ringtonemaker;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

/**
 * Handles a song's menu choice by item position. The context, id and path are captured when the
 * handler is built, so they are used later as they were then.
 */
final class MusicUtils$8 implements DialogInterface.OnClickListener {

    final Context context_local;
    final long songId_local;
    final String path_local;

    MusicUtils$8(Context context, long songId, String path) {
		  this.context_local = context;
		  this.songId_local = songId;
		  this.path_local = path;
		}

     public final void onClick(DialogInterface dialog, int i) {
    	 switch (i) {
            case 0:
                // The no-argument Handler needs a Looper on this thread. Posting makes playback
                // start after this click returns.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    public final void run() {
                        MusicUtils.playAll(context_local, new long[] { songId_local }, 0);
                    }
                });
                dialog.dismiss();
                return;
            case 1:
                MusicUtils.addToCurrentPlaylist(context_local, new long[] { songId_local }, 2);
                dialog.dismiss();
                return;
            case 2:
                MusicUtils.addToCurrentPlaylist(context_local, new long[] { songId_local }, 3);
                dialog.dismiss();
                return;
            // Items 3 to 6 leave the dialog open. Items 3 and 5 cast the context, so it must be an
            // Activity or the cast throws.
            case 3:
                MusicUtils.addToPlaylist((Activity) context_local, new long[] { songId_local });
                return;
            case 4:
                MusicUtils.sendSongbyId(context_local, new long[] { songId_local });
                return;
            case 5:
                MusicUtils.deleteSongsByIds((Activity) context_local, new long[] { songId_local });
                return;

            case 6:
                MusicUtils.cutSong(context_local, songId_local);
                return;

            case 7:
                MusicUtils.setRingtone(context_local, songId_local,path_local);
                dialog.dismiss();
                return;

    		case 8:
                MusicUtils.getSongDetailsFrmId(context_local, songId_local);
                dialog.dismiss();
                return;
         }
    	
    }
}
