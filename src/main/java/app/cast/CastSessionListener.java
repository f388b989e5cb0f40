/*
 * Turns cast session events into CastManager updates. When a session starts or resumes, it
 * refreshes the activity's options menu and attaches the session. When a session ends, it clears
 * the stored session. The remaining callbacks do nothing, so suspension, failures and in-progress
 * states leave the manager unchanged.
 */
package app.cast;

import android.app.Activity;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;

import obsarix.mp3player.mp3cutter.ringtonemaker.MyApplication;

public class CastSessionListener implements SessionManagerListener {

    public final CastManager controller;

    public CastSessionListener(CastManager controller) {
        this.controller = controller;
    }

    @Override
    public void onSessionStarted(Session session, String sessionId) {
        // Invalidating makes the activity rebuild its menu so the cast button reflects the new
        // session.
        if (controller.context != null && controller.context instanceof Activity)
            ((Activity) controller.context).invalidateOptionsMenu();
        // The cast holds because CastManager registers this listener for CastSession.class only.
        controller.attachSession((CastSession) session);
    }

    @Override
    public void onSessionResumeFailed(Session session, int error) {
    }

    @Override
    public void onSessionResuming(Session session, String sessionId) {
    }

    @Override
    public void onSessionStartFailed(Session session, int error) {
    }

    @Override
    public void onSessionEnded(Session session, int error) {

        if (controller.context != null && controller.context instanceof Activity)
            ((Activity) controller.context).invalidateOptionsMenu();

        // Clearing the field lets the next addSessionManagerListener attach whatever session is
        // current then.
        controller.session = null;
        if (controller.callback != null)
            MyApplication.instance.onTerminate();
    }

    @Override
    public void onSessionResumed(Session session, boolean wasSuspended) {
        if( controller.context != null && controller.context instanceof Activity)
            ((Activity)  controller.context).invalidateOptionsMenu();

        controller.attachSession((CastSession) session);
    }

    @Override
    public void onSessionSuspended(Session session, int reason) {
    }

    @Override
    public void onSessionStarting(Session session) {
    }

    @Override
    public void onSessionEnding(Session session) {
    }
}
