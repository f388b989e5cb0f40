/*
 * Connects one activity to the Google Cast framework. create returns a working manager when Play
 * Services are available and an inert subclass otherwise. The constructor wires a session
 * listener, an activity lifecycle tracker and a cast state observer, all holding this manager, and
 * the tracker then calls addSessionManagerListener and removeSessionManagerListener as the
 * activity resumes and pauses. The session field is shared state written here and by
 * CastSessionListener. Whenever a session is attached, playback is re-sent to the receiver through
 * the callback.
 */
package app.cast;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.IntroductoryOverlay;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

import obsarix.mp3player.mp3cutter.ringtonemaker.MyApplication;
import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import obsarix.mp3player.mp3cutter.ringtonemaker.music.activity.Activity_Playback;
import remote.playback.PlaybackServiceInterface;

public class CastManager implements CastSessionTracker.Listener {

    /**
     * The activity given to the constructor; the no-arg constructor leaves it null.
     */
    public Context context;
    /**
     * Session last attached, or null; compared by reference with the framework's current session
     * to detect a change.
     */
    public CastSession session;

    /**
     * Built by inflateMenu and shown by CastStateObserver; null until the menu has been inflated.
     */
    public IntroductoryOverlay overlay;

    public SessionManagerListener<CastSession> sessionListener;

    public CastSessionTracker tracker;

    /**
     * When non-null, attachSession re-sends playback; it must be an
     * Activity_Playback.CastCallback, because attachSession casts it outside its try block.
     */
    public MiniControllerCallback callback;

    public CastManager() {
    }

    /**
     * The inert subclass uses the no-arg constructor, so nothing is registered with the
     * application or the cast framework when Play Services are missing.
     */
    public static CastManager create(@NonNull final Activity activity) {
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity, GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE) == ConnectionResult.SUCCESS) {
            return new CastManager(activity);
        } else {
            return new NoOpCastManager();
        }
    }

    /// Do NOT call this constructor directly, use `create`
    public CastManager(@NonNull final Activity activity) {

        this.context = activity;

        sessionListener = new CastSessionListener(this);

        tracker = new CastSessionTracker(this);

        // Register to receive activity lifecycle callbacks
        activity.getApplication().registerActivityLifecycleCallbacks(
                new ActivityLifecycleTracker(this));

        CastContext castContext = CastContext.getSharedInstance(activity);

        CastStateObserver stateObserver = new CastStateObserver(this);
        castContext.addCastStateListener(stateObserver);
    }


    public void setCallback(@Nullable MiniControllerCallback callback) {
        this.callback = callback;
    }

    /**
     * Reconciles the stored session with the framework's current one, then registers the session
     * listener. The separate try blocks keep the listener registered even if reconciling fails.
     * Cases: none stored and one current attaches it; one stored but none current clears it; a
     * different current session replaces the stored one; the same session is left alone.
     */
    public void addSessionManagerListener() {
        try {
            CastContext castContext = CastContext.getSharedInstance(context);
            SessionManager sessionManager = castContext.getSessionManager();
            CastSession session = sessionManager.getCurrentCastSession();

            if (this.session == null) {
                if (session != null) {
                    attachSession(session);
                }
            } else if (session == null) {
                this.session = null;
                if (callback != null)
                    MyApplication.instance.onTerminate();
            } else if (session != this.session) {
                attachSession(session);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        try{
            CastContext castContext = CastContext.getSharedInstance(context);
            SessionManager sessionManager = castContext.getSessionManager();
            sessionManager.addSessionManagerListener(sessionListener, CastSession.class);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Does nothing unless context is an Activity; otherwise wires the media route button and
     * builds a single-time introductory overlay anchored to that item.
     */
    @UiThread
    public void inflateMenu(@NonNull final Menu menu) {

        if (context != null && context instanceof Activity) {
            ((Activity) context).getMenuInflater().inflate(R.menu.casty_main, menu);
            if (context != null)
                CastButtonFactory.setUpMediaRouteButton(context, menu, R.id.casty_media_route_menu_item);

            MenuItem item = menu.findItem(R.id.casty_media_route_menu_item);

            IntroductoryOverlay.Builder b = new IntroductoryOverlay.Builder((Activity)context, item);
            b.setTitleText(((Activity) context).getResources().getString(R.string.introcst));
            b.setSingleTime();

            overlay= b.build();

        }
    }

    @UiThread
    public void showMiniController() {

        if (context != null && context instanceof Activity) {

            ViewGroup rootView = ((Activity) context).findViewById(android.R.id.content);

            View previousContent = rootView.getChildAt(0);

            LinearLayout linearLayout = new LinearLayout(context);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setLayoutParams(layoutParams);
            // The content must leave its old parent before addView, since a view can have only one
            // parent.
            rootView.removeView(previousContent);
            ViewGroup.LayoutParams previousContentParams = previousContent.getLayoutParams();
            // Height 0 with weight 1 gives the original content all the vertical space the
            // inflated mini controller leaves.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(previousContentParams.width, 0, 1.0f);
            previousContent.setLayoutParams(lp);
            linearLayout.addView(previousContent);
            ((Activity) context).getLayoutInflater().inflate(R.layout.lay_cast_mini_controller, linearLayout, true);
            ((Activity) context).setContentView(linearLayout);
        }
    }

    public void removeSessionManagerListener(){

        try {
            CastContext castContext = CastContext.getSharedInstance(context);
            SessionManager sessionManager = castContext.getSessionManager();
            sessionManager.removeSessionManagerListener(sessionListener, CastSession.class);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * When a callback is set, asks the playback service to re-send its playback; a null service
     * skips this and a failure is only logged.
     */
    public final void attachSession(CastSession session) {
        this.session = session;

        session.getRemoteMediaClient();

        if(callback!=null) {
            PlaybackServiceInterface service = ((Activity_Playback.CastCallback) callback).outer.playbackService;
            if (service != null)
                try {
                    service.resendToCast();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Declares no methods; any implementation other than Activity_Playback.CastCallback makes
     * attachSession throw ClassCastException.
     */
    public interface MiniControllerCallback {

    }
}
