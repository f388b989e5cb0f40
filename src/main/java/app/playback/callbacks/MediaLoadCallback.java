/*
 * Handles the result of a Cast media load request on the playback service reached through the
 * loader. On success it seeks to the start and starts playback if it is not already playing; on
 * failure it clears the loaded flag.
 */
package app.playback.callbacks;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.ResultCallback;

import obsarix.mp3player.mp3cutter.ringtonemaker.music.service.MediaPlaybackService;

public class MediaLoadCallback implements ResultCallback<RemoteMediaClient.MediaChannelResult> {
    public final MediaPlaybackService.CastMediaLoader host;

    public MediaLoadCallback(MediaPlaybackService.CastMediaLoader host) {
        this.host = host;
    }

    @Override
    public void onResult(RemoteMediaClient.MediaChannelResult mediaChannelResult) {
        this.host.service.notifyChange("com.android.music.castupdateconnected");
        // Set to true before the status check, so on failure it is briefly true until it is
        // cleared again in the else branch.
        this.host.service.castMediaLoaded = true;
        if (mediaChannelResult.getStatus().isSuccess()) {
            this.host.service.seek(0L);
            if (!this.host.service.isPlaying) {
                this.host.service.play();
            }
        } else {
            this.host.service.castMediaLoaded = false;
            StringBuilder message = new StringBuilder();
            message.append("Media loaded NOT successfully: ");
            message.append(mediaChannelResult.getStatus());
            message.toString();
        }
    }
}
