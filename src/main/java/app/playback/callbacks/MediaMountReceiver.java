/*
 * Reacts to storage eject and mount broadcasts for the playback service. On eject it saves the
 * queue, marks storage unmounted and closes open files; on mount it bumps the mount counter,
 * reloads the queue, marks storage mounted and notifies listeners. Other actions are ignored.
 */
package app.playback.callbacks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import obsarix.mp3player.mp3cutter.ringtonemaker.music.service.MediaPlaybackService;

public class MediaMountReceiver extends BroadcastReceiver {
    public final MediaPlaybackService service;

    public MediaMountReceiver(MediaPlaybackService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("android.intent.action.MEDIA_EJECT")) {
            // The queue is saved while storage is still flagged as mounted, before the files are
            // closed.
            this.service.saveQueue(true);
            this.service.storageMounted = false;
            intent.getData().getPath();
            this.service.closeStorageFiles();
        } else if (action.equals("android.intent.action.MEDIA_MOUNTED")) {
            this.service.mountCount++;
            // The queue is reloaded before the change notices go out, so listeners read the new
            // queue.
            this.service.reloadQueue();
            this.service.storageMounted = true;
            this.service.notifyChange("com.android.music.queuechanged");
            this.service.notifyChange("com.android.music.metachanged_aby");
        }
    }
}
