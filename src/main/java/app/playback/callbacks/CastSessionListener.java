/*
 * Routes Cast session lifecycle events into the playback service. A started or resumed session is
 * handed to the service through attachCastSession, while a suspended, ended or failed-to-start
 * session turns the cast state off and pauses local playback if it is running. A failed resume
 * only clears the service's resumed flag, and the starting, ending and resuming notices do
 * nothing.
 */
package app.playback.callbacks;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;

import obsarix.mp3player.mp3cutter.ringtonemaker.music.service.MediaPlaybackService;

public class CastSessionListener implements SessionManagerListener<CastSession> {
    public final MediaPlaybackService service;

    public CastSessionListener(MediaPlaybackService service) {
        this.service = service;
    }

    @Override
    public void onSessionSuspended(CastSession castSession, int reason) {
        stopCastPlayback();
    }

    @Override
    public void onSessionStarted(CastSession castSession, String sessionId) {
        this.service.attachCastSession(castSession);
    }

    @Override
    public void onSessionEnded(CastSession castSession, int error) {
        stopCastPlayback();
    }

    @Override
    public void onSessionStarting(CastSession castSession) {
    }

    @Override
    public void onSessionResumeFailed(CastSession castSession, int error) {
        this.service.castSessionResumed = false;
    }

    @Override
    public void onSessionEnding(CastSession castSession) {
    }

    @Override
    public void onSessionResumed(CastSession castSession, boolean wasSuspended) {
        // Set before the session is attached. Among these callbacks, onSessionResumeFailed is the only one that clears
        // it.
        this.service.castSessionResumed = true;
        this.service.attachCastSession(castSession);
    }

    @Override
    public void onSessionStartFailed(CastSession castSession, int error) {
        stopCastPlayback();
    }

    @Override
    public void onSessionResuming(CastSession castSession, String sessionId) {
    }

    /**
     * Turns the service's cast state off first, then calls pause only when isPlaying is set, so a
     * service that is not playing is left alone.
     */
    public final void stopCastPlayback() {
        this.service.updateCastState(false);
        if (this.service.isPlaying) {
            this.service.pause();
        }
    }
}
