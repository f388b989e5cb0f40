/*
 * Keeps a CastManager's session listening in step with the one activity stored as its context.
 * Resuming that activity re-syncs the current cast session and registers the session listener, and
 * pausing it unregisters the listener. Destroying it removes this tracker from the application.
 * Callbacks for any other activity are ignored, matched by reference equality.
 */
package app.cast;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    public final CastManager controller;

    public ActivityLifecycleTracker(CastManager controller) {
        this.controller = controller;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        try {
            if (controller.context == activity) {
                controller.addSessionManagerListener();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (controller.context == activity) {
            controller.removeSessionManagerListener();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        try {
            if (controller.context == activity) {
                // Unregistering here stops the application from holding this tracker, and through
                // it the destroyed activity.
                activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

    }
}
