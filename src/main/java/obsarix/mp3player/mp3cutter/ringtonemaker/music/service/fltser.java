/*
 * Runs a floating mini player in system overlay windows. onCreate adds a draggable popup with a
 * play button, seek bar, time labels and album cover, plus a trash target at the bottom of the
 * screen, and creates one PopupMediaPlayer. An ACTION_START intent loads the given URI
 * asynchronously and moves the service to the foreground with a notification that sends
 * ACTION_STOP. PopupMediaPlayer.onPrepared starts playback, requests audio focus and begins a
 * Handler loop on message 1, which refreshes the views through computeUpdateDelay. Seek-bar drags
 * pass through pendingSeekMs and seekToPending, and the close button, the trash target and
 * ACTION_STOP all end the service through dismiss.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.music.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.music.mediastore.ActivityHelper;
import app.music.mediastore.MusicUtils;

import com.nostra13.universalimageloader.core.ImageLoader;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import obsarix.mp3player.mp3cutter.ringtonemaker.activity.MainActivity;

public class fltser extends Service implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener {
    public View popupView, trashView;
    public TextView currentTimeView, totalTimeView;
    public SeekBar progressBar;
    public ImageView playButton, coverView;
    public WindowManager windowManager;
    public PopupMediaPlayer player;
    public SharedPreferences prefs;
    /**
     * Message 1 drives the refresh loop: each message runs computeUpdateDelay, which updates the
     * views, and reposts itself after the delay that method returns. updatePlayButton and
     * onDestroy stop the loop by removing message 1.
     */
    public final Handler progressHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1)
                scheduleProgressUpdate(computeUpdateDelay());
        }
    };
    /**
     * Track length in ms, set in onPrepared. While it is zero, computeUpdateDelay shows --:-- and
     * a full bar instead of a position.
     */
    public int durationMs;
    /**
     * Seek target from the bar in ms, or -1 when there is none. While it is set,
     * computeUpdateDelay shows it in place of the player's position.
     */
    public long pendingSeekMs = -1;
    /**
     * True from touch start to touch stop on the bar. While true, the refresh loop leaves the bar
     * under the finger alone and the pending target is kept.
     */
    public boolean userSeeking = false;
    /**
     * Records that a transient focus loss paused playback, so regaining focus resumes only
     * playback that focus itself paused.
     */
    public boolean pausedByFocus;
    /**
     * Time of the last seek on the elapsedRealtime clock, used for the drag throttle in
     * seekToPending.
     */
    public long lastSeekTime;
    public AudioManager audioManager;
    public NotificationManager notificationManager;
    public final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {

            // If the player is already gone, focus is given up instead of being acted on.
            if (player == null) {
                audioManager.abandonAudioFocus(this);
                return;
            }

            switch (focusChange) {

                case AudioManager.AUDIOFOCUS_GAIN:
                    if (pausedByFocus) {
                        pausedByFocus = false;
                        startPlayback(fltser.this);
                    }
                    break;

                // A permanent loss clears pausedByFocus, so a later gain does not restart
                // playback.
                case AudioManager.AUDIOFOCUS_LOSS:
                    pausedByFocus = false;
                    player.pause();
                    break;

                // Transient losses, ducking included, pause playback only if it was running, and
                // remember that they did.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (player.isPlaying()) {
                        pausedByFocus = true;
                        player.pause();
                    }
                    break;
            }

            updatePlayButton();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Both views are inflated without a parent because they become the roots of their own
        // overlay windows.
        popupView = LayoutInflater.from(this).inflate(R.layout.muisc_prev_flot, null);
        trashView = LayoutInflater.from(this).inflate(R.layout.lay_flot_trash, null);

        final int layoutParamsType;
        // TYPE_APPLICATION_OVERLAY is the overlay type from API 26 (above N_MR1). Older releases
        // use TYPE_PHONE.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            layoutParamsType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParamsType = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // FLAG_NOT_FOCUSABLE keeps key input with the app underneath while touches on the popup
        // still reach it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layoutParamsType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        // With top-left gravity, params.x and params.y are offsets from the screen's top-left
        // corner, which the drag handler below changes.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = 0;
        params.y = 100;

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(popupView, params);

        WindowManager.LayoutParams trashparams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layoutParamsType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        trashparams.gravity = Gravity.CENTER | Gravity.BOTTOM;

        windowManager.addView(trashView, trashparams);

        final View collapseView = popupView.findViewById(R.id.collapse_view);
        // The expanded part of the popup is restored from "popupexpnd" and shown by default.
        collapseView.setVisibility(prefs.getBoolean("popupexpnd", true) ? View.VISIBLE : View.GONE);

        progressBar = popupView.findViewById(R.id.progress);
        // Progress is counted in thousandths of the track, so 1000 marks the end.
        progressBar.setMax(1000);

        currentTimeView = popupView.findViewById(R.id.currenttime);
        totalTimeView = popupView.findViewById(R.id.totaltime);

        playButton = popupView.findViewById(R.id.play_btn);
        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (player == null)
                    return;

                if (player.isPlaying()) {
                    player.pause();
                } else {
                    startPlayback(fltser.this);
                }

                updatePlayButton();
            }
        });

        coverView = popupView.findViewById(R.id.img_cover);
        ImageView iconClose = popupView.findViewById(R.id.close_button);
        iconClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        ImageView iconOpen = popupView.findViewById(R.id.open_button);
        iconOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(fltser.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                dismiss();
            }
        });

        // A touch that ends under 20 px from its start on both axes is a tap and toggles the
        // expanded part. Moving more than 50 px on either axis drags the popup and shows the trash
        // target. A touch that drifts between these limits neither toggles nor moves the popup.
        popupView.findViewById(R.id.root_container).setOnTouchListener(new View.OnTouchListener() {
            public int initialX;
            public int initialY;
            public float initialTouchX;
            public float initialTouchY;

            public int dx;
            public int dy;

            public boolean moving = false;
            public boolean nearTrash = false;

            public final int[] trashLocation = new int[2];
            public int trashwidth = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The window position and raw touch point at touch-down are the base that
                        // every later move offsets, so the popup follows the finger without drift.
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        trashView.setVisibility(View.GONE);
                        moving = false;
                        nearTrash = false;
                        // The trash position and width are read once per touch and serve as its
                        // hit box while dragging.
                        trashView.getLocationOnScreen(trashLocation);
                        trashwidth = trashView.getWidth();
                        DisplayMetrics metrics = new DisplayMetrics();
                        windowManager.getDefaultDisplay().getMetrics(metrics);
                        return true;
                    case MotionEvent.ACTION_UP:
                        dx = (int) Math.abs(event.getRawX() - initialTouchX);
                        dy = (int) Math.abs(event.getRawY() - initialTouchY);

                        if (dx < 20 && dy < 20) {
                            // The flag is true when the expanded part is hidden, so the tap
                            // expands it; either way the new state is saved to "popupexpnd".
                            boolean visible = popupView == null || popupView.findViewById(R.id.collapse_view).getVisibility() == View.GONE;
                            if (visible) {
                                prefs.edit().putBoolean("popupexpnd", true).apply();
                                collapseView.setVisibility(View.VISIBLE);
                            } else {
                                collapseView.setVisibility(View.GONE);
                                prefs.edit().putBoolean("popupexpnd", false).apply();
                            }
                        }

                        trashView.setVisibility(View.INVISIBLE);
                        moving = false;
                        // Letting go while over the trash target closes the player.
                        if (nearTrash)
                            dismiss();

                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // dx and dy are measured from the touch-down point, and the offset is
                        // applied to the original position. For example, a drag 60 px right and 80
                        // px down from (0, 100) places the popup at (60, 180).
                        dx = (int) Math.abs(event.getRawX() - initialTouchX);
                        dy = (int) Math.abs(event.getRawY() - initialTouchY);
                        if (dx > 50 || dy > 50) {//判定为滑动状态
                            if (!moving) {
                                trashView.setVisibility(View.VISIBLE);
                                moving = true;
                            }
                            // The popup counts as over the trash when the finger is below the
                            // trash's top edge and between its left and right edges. The
                            // background changes only when this state flips.
                            if ((trashLocation[1] < event.getRawY()) && (event.getRawX() > trashLocation[0]) && (event.getRawX() < (trashLocation[0] + trashwidth))) {
                                if (!nearTrash)
                                    trashView.setBackgroundResource(R.drawable.bg_floting_player_trash_act);
                                nearTrash = true;
                            } else {
                                if (nearTrash)
                                    trashView.setBackgroundResource(R.drawable.bg_floting_player_trash);
                                nearTrash = false;
                            }
                            // Calculate the X and Y coordinates of the view.
                            params.x = initialX + (int) (event.getRawX() - initialTouchX);
                            params.y = initialY + (int) (event.getRawY() - initialTouchY);
                            // Update the layout with new X & Y coordinate
                            windowManager.updateViewLayout(popupView, params);
                        }
                        return true;
                }
                return false;
            }
        });

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // The player reports preparation to itself and reports errors and completion to this
        // service, so owner must be set before any callback can run.
        if (player == null) {
            PopupMediaPlayer pl = new PopupMediaPlayer();
            player = pl;

            pl.owner = this;
            pl.setOnPreparedListener(pl);
            pl.setOnErrorListener(pl.owner);
            pl.setOnCompletionListener(pl.owner);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the refresh loop first, so no message runs against the released player.
        if (progressHandler != null)
            progressHandler.removeMessages(1);

        if (player != null) {
            player.release();
            player = null;
            // The overlay windows added in onCreate are removed here; otherwise they would stay on
            // screen after the service ends.
            audioManager.abandonAudioFocus(focusListener);
        }

        if (windowManager != null) {
            if (popupView != null)
                windowManager.removeView(popupView);
            if (trashView != null)
                windowManager.removeView(trashView);
        }

    }

    public IBinder onBind(Intent intent) {
        // The service cannot be bound and is driven only through intents.
        return null;
    }

    public void onCompletion(MediaPlayer mediaPlayer) {
        // updatePlayButton shows the play icon and also stops the refresh loop, which leaves the
        // bar at its end.
        progressBar.setProgress(1000);
        updatePlayButton();
    }

    public boolean onError(MediaPlayer player, int what, int extra) {
        // A player in error is no longer prepared: stop() would throw on it.
        ((PopupMediaPlayer) player).prepared = false;
        // Returning false also makes MediaPlayer call onCompletion, which resets the play button.
        return false;
    }

    /**
     * Only user changes seek. The position is a fraction of the track: at 250 on a 200000 ms
     * track, pendingSeekMs is 250 * 200000 / 1000 = 50000, and the label shows 0:50. The long
     * arithmetic keeps progress * durationMs from overflowing int on long tracks.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser)
            return;
        long progressValue = progress;
        this.pendingSeekMs = progressValue * this.durationMs / 1000L;
        if (this.pendingSeekMs >= 0L && this.durationMs > 0) {
            currentTimeView.setText(MusicUtils.makeTimeString(this, this.pendingSeekMs / 1000));
        }
        seekToPending(false);
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
        // Resetting the throttle lets the first move of a new drag seek at once.
        lastSeekTime = 0L;
        userSeeking = true;
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
        // The final seek is forced past the throttle. userSeeking is still true here, so
        // pendingSeekMs is cleared explicitly after it.
        seekToPending(true);
        pendingSeekMs = -1;
        userSeeking = false;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // ACTION_START carries "uri" (what to play) and "id" (the album whose cover is shown).
        // ACTION_STOP comes from the notification, opens MainActivity and ends the service.
        if (intent != null)
            switch (intent.getAction()) {
                case "video.activity_videoplayer.music.activity_videoplayer.ACTION_START":
                    String uri = intent.getStringExtra("uri");
                    String albumId = intent.getStringExtra("id");
                    try {
                        // A player that was already prepared is stopped; every player is reset
                        // (one still preparing or after an error too), since a data source can
                        // only be set on a reset player.
                        if (player.prepared) {
                            player.stop();
                        }
                        player.reset();
                        Uri songUri = Uri.parse(uri);
                        player.prepared = false;
                        player.setDataSource(player.owner, songUri);
                        // prepareAsync returns at once; playback begins in
                        // PopupMediaPlayer.onPrepared. If any step throws, the service is
                        // dismissed.
                        player.prepareAsync();

                    } catch (Exception e) {
                        e.printStackTrace();
                        dismiss();
                    }

                    ComponentName componentName = new ComponentName(this, fltser.class);
                    Intent stopintent = new Intent("video.activity_videoplayer.music.activity_videoplayer.ACTION_STOP");
                    stopintent.setComponent(componentName);
                    // Target SDK 31 and later require the mutability flag.
                    PendingIntent pendingIntent = PendingIntent.getService(this, 0, stopintent, PendingIntent.FLAG_IMMUTABLE);
                    Notification.Builder builder;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // The channel is created only once; later starts reuse it.
                        if (notificationManager.getNotificationChannel("my_service") == null) {
                            CharSequence name = getString(R.string.app_name);
                            // Low importance, with lights, sound and vibration turned off, keeps
                            // the notification silent.
                            NotificationChannel mChannel = new NotificationChannel("my_service", name, NotificationManager.IMPORTANCE_LOW);
                            mChannel.enableLights(false);
                            mChannel.setSound(null, null);
                            mChannel.enableVibration(false);
                            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                            notificationManager.createNotificationChannel(mChannel);
                        }
                        builder = new Notification.Builder(this, "my_service");
                    } else {
                        builder = new Notification.Builder(this);
                    }

                    Notification notification = builder.setContentTitle(getString(R.string.app_name))
                            .setContentText(getString(R.string.touchstop))
                            .setSmallIcon(R.drawable.def_img_small)
                            .setContentIntent(pendingIntent)
                            .build();

                    // A fixed id means repeated starts replace the same notification.
                    startForeground(9938, notification);

                    try {
                        if (coverView != null)
                            ImageLoader.getInstance().displayImage("content://media/external/audio/albumart/" + albumId, coverView, ActivityHelper.albumArtOptions);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                case "video.activity_videoplayer.music.activity_videoplayer.ACTION_STOP":
                    Intent notificationIntent = new Intent(this, MainActivity.class);
                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(notificationIntent);
                    dismiss();
                    break;
            }

        // START_NOT_STICKY: the system does not recreate the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    /**
     * Shows the pause icon while playing. Otherwise it shows the play icon and stops the refresh
     * loop, so updates resume only when startPlayback or onPrepared schedules them again.
     */
    public final void updatePlayButton() {
        if (playButton == null)
            return;
        if (player.isPlaying()) {
            playButton.setImageResource(R.drawable.widget_music_pause);
        } else {
            playButton.setImageResource(R.drawable.widget_music_play);
            progressHandler.removeMessages(1);
        }
    }

    /**
     * Returns quietly before onCreate has set up the audio manager and player. Requests transient
     * focus, starts playback and restarts the refresh loop after 200 ms. A start on a player that
     * is not ready throws IllegalStateException, which is only printed.
     */
    public static void startPlayback(fltser context) {
        if (context.audioManager == null || context.player == null)
            return;

        try {
            context.audioManager.requestAudioFocus(context.focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            context.player.start();
            context.scheduleProgressUpdate(200);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }

    /**
     * Removing any pending message 1 first keeps at most one refresh queued.
     */
    public final void scheduleProgressUpdate(long time) {
        if (progressHandler != null) {
            Message msg = progressHandler.obtainMessage(1);
            progressHandler.removeMessages(1);
            progressHandler.sendMessageDelayed(msg, time);
        }
    }

    // Refreshes the time and progress views and returns the delay until the next refresh.
    public final long computeUpdateDelay() {
        if (player == null)
            return 500;

        long delay;
        try {
            // During a drag the pending target is shown, so the label follows the finger rather
            // than the playing position.
            long pos = this.pendingSeekMs;
            if (pos < 0)
                pos = player.getCurrentPosition();

            if (pos >= 0 && this.durationMs > 0) {
                currentTimeView.setText(MusicUtils.makeTimeString(this, pos / 1000));
                if (!this.userSeeking)
                    progressBar.setProgress((int) (pos * 1000L / this.durationMs));

                // While paused, the method returns 500 ms, so the label blinks twice a second
                // unless the user is dragging.
                if (!player.isPlaying()) {
                    // Blink the current time while paused.
                    if (!this.userSeeking)
                        currentTimeView.setVisibility((currentTimeView.getVisibility()) == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
                    else
                        currentTimeView.setVisibility(View.VISIBLE);
                    return 500;
                } else {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
            } else {

                currentTimeView.setText("--:--");
                if (!this.userSeeking)
                    progressBar.setProgress(1000);
            }

            // The base delay aims at the next whole second of position: at pos 3250 it is 1000 -
            // 250 = 750.
            delay = 1000;
            delay -= (pos % 1000);


            int width = progressBar.getWidth();

            // Before the bar has been laid out, a width of 320 px is assumed.
            if (width == 0) {
                width = 320;
            }
            // msPerPixel is the time one pixel of the bar represents. A 240000 ms track on a 480 px
            // bar gives 500 ms.
            int msPerPixel = this.durationMs / width;
            // The result is the time one pixel represents, capped by the time to the next second
            // and raised to at least 20 ms. A 30000 ms track on a 1000 px bar gives 30. A 10000 ms
            // track gives 10, which is raised to 20. A 3600000 ms track on 320 px gives 11250, so
            // the 750 ms to the next second is returned.
            if (msPerPixel > delay)
                return delay;

            if (msPerPixel < 20)
                return 20;

            return msPerPixel;

        } catch (Exception e) {
            // Errors, such as getCurrentPosition on a player in an invalid state, retry after half
            // a second.
            delay = 500;
        }
        return delay;
    }

    public final void seekToPending(boolean force) {
        long now = SystemClock.elapsedRealtime();
        // Seeks while dragging are throttled to one per 800 ms; a forced seek (the release) always
        // runs, so playback goes where the bar was let go.
        if (force || (now - lastSeekTime) > 800) {
            lastSeekTime = now;
            try {
                if (player == null)
                    return;

                player.seekTo((int) pendingSeekMs);
            } catch (Exception ignored) {
            }
            // After a seek outside a drag, the views refresh at once and the target is cleared.
            // During a drag the target stays, so the label keeps showing it.
            if (!userSeeking) {
                computeUpdateDelay();
                pendingSeekMs = -1;
            }
        }
    }

    /**
     * stopForeground(true) also removes the notification. onDestroy then releases the player and
     * removes the windows.
     */
    public final void dismiss() {
        stopSelf();
        stopForeground(true);
    }

    /**
     * Extends MediaPlayer with a prepared flag, which tells onStartCommand whether stop() is
     * allowed, and on preparation starts playback through its owning service.
     */
    public static class PopupMediaPlayer extends MediaPlayer implements MediaPlayer.OnPreparedListener {
        public fltser owner;
        public boolean prepared = false;

        public void onPrepared(MediaPlayer mediaPlayer) {
            prepared = true;
            // The flag is set first. Once onDestroy has cleared the service's player, nothing else
            // runs.
            if (owner.player == null)
                return;
            owner.player = (PopupMediaPlayer) mediaPlayer;
            owner.player.start();
            PopupMediaPlayer fplayer = owner.player;
            if (fplayer == null)
                return;

            owner.durationMs = fplayer.getDuration();
            // The total time and the bar are shown only for a known, nonzero duration.
            if (owner.durationMs != 0) {
                owner.progressBar.setVisibility(View.VISIBLE);
                owner.totalTimeView.setText(MusicUtils.makeTimeString(owner, owner.durationMs / 1000));
            }

            // The seek listener is attached only here, so the bar cannot seek before a track is
            // prepared.
            owner.progressBar.setOnSeekBarChangeListener(owner);

            owner.audioManager.requestAudioFocus(owner.focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            owner.scheduleProgressUpdate(200);
            owner.updatePlayButton();
        }
    }
}
