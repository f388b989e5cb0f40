/*
 * A bound, sticky service that owns the play queue of MediaStore audio ids and a single
 * MediaPlayer, which screens reach through ServiceStub. Queue edits and player changes call
 * notifyChange, which saves to the "Music" prefs and posts one of three change strings on
 * EventBus. onCreate restores the saved queue, position and seek offset. openCurrent must run
 * before play: it resets the player, reads the row for queue[queuePos], prepares synchronously and
 * sets prepared. A sleep timer driven by preference changes, audio effects restored from the
 * equalizer's prefs, and a cast path that routes play, pause and seek to a remote device sit
 * alongside.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.music.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.audiofx.PresetReverb;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Random;

import app.playback.callbacks.CastSessionListener;
import app.playback.callbacks.MediaLoadCallback;
import app.playback.callbacks.MediaMountReceiver;
import app.playback.callbacks.PlaybackFlagRunnable;
import app.server.LocalFileServer;
import g.a.a.a.l.effect.AudioEffectsManager;
import obsarix.mp3player.mp3cutter.ringtonemaker.MyApplication;
import remote.playback.PlaybackServiceInterface;

/**
 * Plays the queue with one MediaPlayer, posts its changes as String events on EventBus, keeps the
 * queue in prefs, applies the sleep timer and the audio effects.
 */
public class MediaPlaybackService extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * All three start with "com.android.music.", the prefix the playback screen filters on. Each
     * string travels as the EventBus event itself.
     */
    public static final String META_CHANGED = "com.android.music.metachanged_aby";
    public static final String QUEUE_CHANGED = "com.android.music.queuechanged";
    public static final String PLAYSTATE_CHANGED = "com.android.music.playstatechanged_aby";

    /** Settings.System.canWrite exists from API 23 on. */
    public static boolean needsWriteSettingsCheck = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

    /**
     * One player for the whole life of the service. It is null only after onDestroy.
     */
    public MediaPlayer player;
    /**
     * The service's own play flag, which the binder reports. While casting it can differ from
     * player.isPlaying().
     */
    public boolean isPlaying;
    /** Set while a track is being opened; PlaybackFlagRunnable clears it once the player is there. */
    public boolean playbackFlag;
    public boolean castSessionResumed;
    /**
     * castClient sends commands to the cast device only while castActive and castMediaLoaded are
     * both set. updateCastState(false) clears both.
     */
    public boolean castMediaLoaded;
    public boolean storageMounted = true;
    public int mountCount;

    /**
     * Audio ids in play order. Never null; empty when nothing is queued.
     */
    public long[] queue = new long[0];
    /**
     * -1 means there is no current track; otherwise it indexes queue.
     */
    public int queuePos = -1;
    /**
     * Non-zero makes openQueue shuffle a list that was opened without a start position.
     */
    public int shuffleMode;
    /**
     * Set only after openCurrent prepared a data source. position, duration, seek and play check
     * it first.
     */
    public boolean prepared;
    /**
     * Speed and pitch are kept while paused and pushed to the player by applyPlaybackParams once
     * it runs.
     */
    public float speed = 1.0f;
    public float pitch = 1.0f;
    /**
     * Channel volumes carry over across tracks, because openCurrent applies them again after each
     * prepare.
     */
    public float leftVolume = 1.0f;
    public float rightVolume = 1.0f;

    /**
     * Metadata of the opened track. It is cleared to null and -1 when an open fails or the queue
     * empties.
     */
    public long audioId = -1;
    public String path;
    public String title;
    public String artist;
    public String album;
    public long albumId = -1;

    /**
     * Created lazily by initEffects on the player's audio session.
     */
    public AudioEffectsManager effects;
    public PresetReverb reverb;
    public CastSession castSession;
    public boolean castActive;
    public CastSessionListener castListener;
    public MediaMountReceiver mountReceiver;

    /** Tracks left before the sleep timer stops playback, -1 when it counts no tracks. */
    public int tracksLeft = -1;
    public SharedPreferences preferences;
    /**
     * A main-looper handler for the sleep timer and PlaybackFlagRunnable. onDestroy clears
     * everything posted to it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Random random = new Random();
    public final Runnable sleepRunnable = new Runnable() {
        @Override
        public void run() {
            sleepReached();
        }
    };

    /**
     * A single binder instance, returned to every client.
     */
    public final PlaybackServiceInterface.PlaybackStub binder = new ServiceStub();

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        // Media eject and mount broadcasts carry a file: data URI, which is why the filter adds
        // that data scheme.
        mountReceiver = new MediaMountReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addDataScheme("file");
        // From API 33 on, the export flag is passed to registerReceiver explicitly.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mountReceiver, filter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(mountReceiver, filter);
        }

        try {
            castListener = new CastSessionListener(this);
            CastContext.getSharedInstance(this).getSessionManager()
                    .addSessionManagerListener(castListener, CastSession.class);
        } catch (Throwable e) {
            // no Play services / cast framework on this device
            castListener = null;
        }

        // Restores the saved queue and reopens its track, paused at the saved offset.
        reloadQueue();
        preferences.registerOnSharedPreferenceChangeListener(this);
        // The timer prefs are read once here. Later edits reach armSleepTimer through
        // onSharedPreferenceChanged.
        armSleepTimer();
        restoreEffects();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY makes the system recreate the service after its process is killed, and
        // onCreate then reloads the saved queue.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Saves the full queue and the current offset before the player is released, while
        // position() can still read it.
        saveQueue(true);
        handler.removeCallbacksAndMessages(null);
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        try {
            unregisterReceiver(mountReceiver);
        } catch (Exception ignored) {
        }
        if (castListener != null) {
            try {
                CastContext.getSharedInstance(this).getSessionManager()
                        .removeSessionManagerListener(castListener, CastSession.class);
            } catch (Throwable ignored) {
            }
        }
        releaseEffects();
        // Effects are released before the player whose audio session they are bound to.
        player.release();
        player = null;
        isPlaying = false;
        super.onDestroy();
    }

    /** Posts the change to the screens; queue changes are saved first. */
    public void notifyChange(String what) {
        // Only queue changes rewrite the queue string. Other changes store just the index and the
        // offset.
        if (QUEUE_CHANGED.equals(what)) {
            saveQueue(true);
        } else {
            saveQueue(false);
        }
        // Subscribers compare the posted string by prefix or by equality.
        EventBus.getDefault().post(what);
    }

    /* ---------------- queue ---------------- */

    public final SharedPreferences queuePrefs() {
        // A separate file from the default prefs, so queue writes never reach
        // onSharedPreferenceChanged.
        return getSharedPreferences("Music", MODE_PRIVATE);
    }

    /** full: the queue itself too, else only the position and seek position. */
    public void saveQueue(boolean full) {
        SharedPreferences.Editor ed = queuePrefs().edit();
        if (full) {
            // Ids are joined with commas, so [12, 40, 7] is stored as "12,40,7".
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < queue.length; i++) {
                if (i > 0) sb.append(',');
                sb.append(queue[i]);
            }
            ed.putString("queue", sb.toString());
        }
        ed.putInt("curpos", queuePos);
        // position() is 0 when nothing is prepared, so a failed open saves offset 0.
        ed.putLong("seekpos", position());
        ed.apply();
    }

    public void reloadQueue() {
        SharedPreferences p = queuePrefs();
        String q = p.getString("queue", "");
        long[] list;
        try {
            // Splitting the empty string would give one empty part, so an empty saved queue is
            // mapped to no parts.
            String[] parts = q.isEmpty() ? new String[0] : q.split(",");
            list = new long[parts.length];
            for (int i = 0; i < parts.length; i++) list[i] = Long.parseLong(parts[i]);
        } catch (NumberFormatException e) {
            list = new long[0];
        }
        queue = list;
        int pos = p.getInt("curpos", 0);
        // A saved position out of range falls back to the first track, or to -1 for an empty
        // queue. For example, curpos 9 with 5 ids becomes 0.
        if (queue.length == 0 || pos < 0 || pos >= queue.length) {
            queuePos = queue.length == 0 ? -1 : 0;
        } else {
            queuePos = pos;
        }
        if (queuePos >= 0 && openCurrent()) {
            long seekpos = p.getLong("seekpos", 0);
            // The saved offset is applied only if it falls inside the reopened track. Playback
            // stays paused.
            if (seekpos > 0 && seekpos < duration()) player.seekTo((int) seekpos);
        }
    }

    public void openQueue(long[] list, int position) {
        // Cloned, so shuffling or later edits never touch the caller's array.
        queue = list.clone();
        // A negative position means no start track was given. The list is shuffled when shuffle
        // mode is on, and the current track is the first.
        if (position < 0) {
            if (shuffleMode != 0) shuffle(queue);
            position = 0;
        }
        // Clamped to the last index. An empty list gives -1, which openCurrent rejects.
        queuePos = Math.min(position, queue.length - 1);
        // The queue is saved and announced before the track opens, so META_CHANGED follows
        // QUEUE_CHANGED.
        notifyChange(QUEUE_CHANGED);
        // Opens the track paused; the caller still has to call play.
        openCurrent();
    }

    public final void shuffle(long[] list) {
        // Fisher–Yates: each index from the end swaps with a random index at or below it, so every
        // order is equally likely.
        for (int i = list.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            long t = list[i];
            list[i] = list[j];
            list[j] = t;
        }
    }

    /** action 2 inserts after the current track, anything else appends. */
    public void enqueueAt(long[] list, int action) {
        boolean wasEmpty = queue.length == 0;
        // For example, [a,b,c] at position 0 with action 2 and [x,y] gives [a,x,y,b,c]; any other
        // action gives [a,b,c,x,y].
        int at = (action == 2 && queuePos >= 0) ? queuePos + 1 : queue.length;
        long[] q = new long[queue.length + list.length];
        // Copies the head, then the inserted list, then the tail shifted right by list.length.
        System.arraycopy(queue, 0, q, 0, at);
        System.arraycopy(list, 0, q, at, list.length);
        System.arraycopy(queue, at, q, at + list.length, queue.length - at);
        queue = q;
        notifyChange(QUEUE_CHANGED);
        // Only an empty queue gets a current track here. Otherwise inserts land after queuePos, so
        // the current track and its index are unchanged.
        if (wasEmpty && queue.length > 0) {
            queuePos = 0;
            openCurrent();
        }
    }

    public int removeTracks(int first, int last) {
        // The range is clamped to the queue. An empty or inverted range removes nothing and
        // returns 0.
        if (first < 0) first = 0;
        if (last >= queue.length) last = queue.length - 1;
        if (first > last) return 0;
        int count = last - first + 1;
        long[] q = new long[queue.length - count];
        System.arraycopy(queue, 0, q, 0, first);
        // For example, removing 1..2 from [a,b,c,d,e] leaves [a,d,e].
        System.arraycopy(queue, last + 1, q, first, queue.length - last - 1);
        queue = q;
        boolean currentGone = false;
        // A current index after the range shifts left by count, so 4 becomes 2 in the example
        // above. A current index inside the range means the current track is gone.
        if (queuePos > last) {
            queuePos -= count;
        } else if (queuePos >= first) {
            currentGone = true;
            // The track that slid into first becomes current, or the top of the queue when the
            // removed range was the tail.
            queuePos = first < queue.length ? first : 0;
        }
        if (currentGone) {
            boolean wasPlaying = isPlaying;
            // Nothing is left, so the player stops and the metadata is cleared, and screens show
            // no track.
            if (queue.length == 0) {
                queuePos = -1;
                stop();
                path = title = artist = album = null;
                albumId = -1;
                notifyChange(META_CHANGED);
            } else if (openCurrent() && wasPlaying) {
                play();
            }
        }
        // Announced after any reopen, so the saved state already holds the new position.
        notifyChange(QUEUE_CHANGED);
        return count;
    }

    public int removeTrack(long id) {
        int removed = 0;
        // Walks backwards, so a removal never shifts indices that are still to be checked. Every
        // copy of the id goes.
        for (int i = queue.length - 1; i >= 0; i--) {
            if (queue[i] == id) removed += removeTracks(i, i);
        }
        return removed;
    }

    public void moveQueueItem(int from, int to) {
        if (queue.length == 0) return;
        // Indices past the end are clamped to the last item. Negative or equal indices do nothing.
        if (from >= queue.length) from = queue.length - 1;
        if (to >= queue.length) to = queue.length - 1;
        if (from < 0 || to < 0 || from == to) return;
        long item = queue[from];
        if (from < to) {
            // Moving down shifts the items between up by one. For example, [a,b,c,d] from 0 to 2
            // gives [b,c,a,d], and a current index of 1 or 2 drops by one.
            System.arraycopy(queue, from + 1, queue, from, to - from);
            if (queuePos == from) queuePos = to;
            else if (queuePos > from && queuePos <= to) queuePos--;
        } else {
            // Moving up shifts the items from to through from-1 down by one, and a current index
            // in that range rises by one.
            System.arraycopy(queue, to, queue, to + 1, from - to);
            if (queuePos == from) queuePos = to;
            else if (queuePos >= to && queuePos < from) queuePos++;
        }
        queue[to] = item;
        notifyChange(QUEUE_CHANGED);
    }

    /* ---------------- player ---------------- */

    /** Opens queue[queuePos] in the player, paused at 0. Returns false when it can't be opened. */
    public boolean openCurrent() {
        if (player == null || queuePos < 0 || queuePos >= queue.length) return false;
        // While this flag is set, onCompletion returns early, so callbacks from the reset and open
        // are ignored.
        playbackFlag = true;
        prepared = false;
        isPlaying = false;
        // reset returns the player to idle, which a new data source requires.
        player.reset();
        audioId = queue[queuePos];
        boolean ok = false;
        Cursor c = null;
        try {
            // Reads the file path and tags for the id. The path goes straight to the player.
            c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{"_data", "title", "artist", "album", "album_id"},
                    "_id=?", new String[]{String.valueOf(audioId)}, null);
            if (c != null && c.moveToFirst()) {
                path = c.getString(0);
                title = c.getString(1);
                artist = c.getString(2);
                album = c.getString(3);
                albumId = c.getLong(4);
                player.setDataSource(path);
                // A synchronous prepare: the method returns with the player either prepared or
                // gone through the catch path.
                player.prepare();
                player.setVolume(leftVolume, rightVolume);
                prepared = true;
                ok = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) c.close();
        }
        // Any failure, such as no row or an unreadable file, leaves the metadata cleared and
        // prepared false.
        if (!ok) {
            path = title = artist = album = null;
            albumId = -1;
        }
        // Posted rather than run, so the flag is lowered only after the current main-loop message
        // finishes.
        handler.post(new PlaybackFlagRunnable(this));
        // META_CHANGED is posted even on failure, so screens drop the old title.
        notifyChange(META_CHANGED);
        // With a cast session, the new track is also loaded on the cast device.
        if (ok && castSession != null) attachCastSession(castSession);
        return ok;
    }

    public void play() {
        // Opens the current track first when nothing is prepared, and returns quietly when that
        // fails.
        if (!prepared && !openCurrent()) return;
        RemoteMediaClient remote = castClient();
        if (remote != null) {
            remote.play();
        } else {
            player.start();
            // Pushed right after start, because applyPlaybackParams acts only on a running player.
            applyPlaybackParams();
        }
        // Announced only on a real change of state, so repeated play calls post nothing.
        if (!isPlaying) {
            isPlaying = true;
            notifyChange(PLAYSTATE_CHANGED);
        }
    }

    public void pause() {
        RemoteMediaClient remote = castClient();
        if (remote != null) {
            remote.pause();
        } else if (prepared && player.isPlaying()) {
            player.pause();
        }
        if (isPlaying) {
            isPlaying = false;
            notifyChange(PLAYSTATE_CHANGED);
        }
    }

    /** Stops and leaves the player without a data source. */
    public void stop() {
        // After reset the player is idle, so the next play has to go through openCurrent.
        if (player != null) player.reset();
        prepared = false;
        if (isPlaying) {
            isPlaying = false;
            notifyChange(PLAYSTATE_CHANGED);
        }
    }

    public void next() {
        if (queue.length == 0) return;
        // Wraps from the last track to the first.
        queuePos = queuePos + 1 < queue.length ? queuePos + 1 : 0;
        if (openCurrent()) play();
    }

    public void prev() {
        if (queue.length == 0) return;
        // Wraps from the first track to the last.
        queuePos = queuePos > 0 ? queuePos - 1 : queue.length - 1;
        if (openCurrent()) play();
    }

    public long seek(long pos) {
        if (!prepared) return -1;
        // Clamped to 0..duration. For example, 95000 on a 90000 ms track seeks to 90000. The
        // clamped value is returned, or -1 when nothing is prepared.
        if (pos < 0) pos = 0;
        if (pos > duration()) pos = duration();
        RemoteMediaClient remote = castClient();
        if (remote != null) remote.seek(pos);
        // The local player always moves too, so it stays level with the cast device.
        player.seekTo((int) pos);
        return pos;
    }

    public long position() {
        // Milliseconds; 0 whenever nothing is prepared.
        return prepared ? player.getCurrentPosition() : 0;
    }

    public long duration() {
        return prepared ? player.getDuration() : 0;
    }

    /** Speed and pitch go to the player only while it plays: on a paused player they start it. */
    public final void applyPlaybackParams() {
        // isPlayerRunning turns the IllegalStateException of an idle player into false.
        if (!prepared || !isPlayerRunning()) return;
        try {
            player.setPlaybackParams(new PlaybackParams().setSpeed(speed).setPitch(pitch));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final boolean isPlayerRunning() {
        try {
            return player.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Completions during an open are ignored.
        if (playbackFlag) return;
        // A track-based timer counts each finished track down. For example, tracksLeft 3 stops
        // playback after the third completion; -1 skips this branch.
        if (tracksLeft > 0 && --tracksLeft == 0) {
            // the sleep timer's last track ended
            isPlaying = false;
            notifyChange(PLAYSTATE_CHANGED);
            sleepReached();
            return;
        }
        // Advances without wrapping, unlike next().
        if (queuePos + 1 < queue.length) {
            queuePos++;
            if (openCurrent()) play();
        } else {
            // end of the queue: stay on the last track, at its start
            player.seekTo(0);
            isPlaying = false;
            notifyChange(PLAYSTATE_CHANGED);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        stop();
        return true;
    }

    /** On eject the files on the storage can't stay open. */
    public void closeStorageFiles() {
        // Both events let screens refresh after the player was reset.
        stop();
        notifyChange(QUEUE_CHANGED);
        notifyChange(META_CHANGED);
    }

    /* ---------------- sleep timer (TimerDialogFragment's prefs) ---------------- */

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // Only the three timer keys re-arm the timer. sleepReached's own write of timeout_enabled
        // also lands here and leaves the timer off.
        if ("timeout_enabled".equals(key) || "timeout_based_track".equals(key)
                || "time_oute".equals(key)) {
            armSleepTimer();
        }
    }

    /** time_oute is minutes, or tracks when timeout_based_track is set; counted from now. */
    public void armSleepTimer() {
        // Cancels any pending timer and resets the track count, so every change restarts the count
        // from now.
        handler.removeCallbacks(sleepRunnable);
        tracksLeft = -1;
        if (!preferences.getBoolean("timeout_enabled", false)) return;
        int value = preferences.getInt("time_oute", 0);
        if (value <= 0) return;
        if (preferences.getBoolean("timeout_based_track", false)) {
            tracksLeft = value;
        } else {
            // Minutes become milliseconds as a long; for example, 30 gives 1,800,000 ms.
            handler.postDelayed(sleepRunnable, value * 60000L);
        }
    }

    /** Stops playback and switches the timer off, as a phone's sleep timer does once it fired. */
    public void sleepReached() {
        // Writing false to timeout_enabled re-enters armSleepTimer through the listener, which
        // switches both timer forms off.
        pause();
        preferences.edit().putBoolean("timeout_enabled", false).apply();
    }

    /* ---------------- audio effects (the equalizer screen's prefs) ---------------- */

    public void initEffects() {
        if (effects == null && player != null) {
            // Created once against the player's audio session; later calls keep the existing
            // instance.
            effects = new AudioEffectsManager(player.getAudioSessionId(), preferences);
        }
    }

    public void releaseEffects() {
        if (effects != null) {
            effects.release();
            effects = null;
        }
        if (reverb != null) {
            reverb.release();
            reverb = null;
        }
    }

    public void setEffectsEnabled(boolean on) {
        // Every effect call is best effort: failures are printed and ignored.
        if (effects == null) return;
        try {
            if (effects.equalizer != null) effects.equalizer.setEnabled(on);
            effects.setBassBoostEnabled(on);
            if (effects.virtualizer != null) effects.virtualizer.setEnabled(on);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /** What the equalizer screen left on: eqkey, the selected preset, bass and virtualizer. */
    public void restoreEffects() {
        // Nothing is restored unless the equalizer was left on.
        if (!preferences.getBoolean("eqkey", false)) return;
        initEffects();
        setEffectsEnabled(true);
        if (effects == null) return;
        try {
            // The literal string "null" means no preset is selected.
            String selected = preferences.getString("preset_selected", "null");
            if (effects.equalizer != null && !"null".equals(selected)) {
                short builtIn = -1;
                // A built-in preset with the same name wins over a stored user preset. If several
                // built-in names match, the last one counts.
                for (short i = 0; i < effects.equalizer.getNumberOfPresets(); i++) {
                    if (selected.equals(effects.equalizer.getPresetName(i))) builtIn = i;
                }
                // A user preset is stored as JSON under its own name as the key.
                String json = preferences.getString(selected, null);
                if (builtIn >= 0) {
                    effects.equalizer.usePreset(builtIn);
                } else if (json != null) {
                    // a user preset, as EqualizerActivity.writePreset stores it
                    JSONArray values = new JSONObject(json).getJSONArray("bandValues");
                    // Stored band values beyond this device's band count are skipped.
                    for (int i = 0; i < values.length() && i < effects.equalizer.getNumberOfBands(); i++) {
                        effects.equalizer.setBandLevel((short) i, (short) values.getInt(i));
                    }
                }
            }
            int bass = preferences.getInt("bass_pref", 0);
            // Stored strengths are scaled by 10, so a saved 50 sets 500.
            if (bass > 0 && effects.bassBoost != null) effects.bassBoost.setStrength((short) (bass * 10));
            int virt = preferences.getInt("virtu_pref", 0);
            if (virt > 0 && effects.virtualizer != null) effects.virtualizer.setStrength((short) (virt * 10));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void setReverbPreset(short preset) {
        // Requires effects that report preset reverb support, and a live player.
        if (effects == null || !effects.hasPresetReverb || player == null) return;
        try {
            if (reverb == null) {
                // an auxiliary effect: it lives on the output mix and the player sends to it
                reverb = new PresetReverb(0, 0);
                // The player attaches to the reverb only once, when it is created. Later calls
                // just change the preset.
                player.attachAuxEffect(reverb.getId());
                player.setAuxEffectSendLevel(1.0f);
            }
            reverb.setPreset(preset);
            reverb.setEnabled(true);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /* ---------------- cast ---------------- */

    public final RemoteMediaClient castClient() {
        // null means local playback. The session is used only while casting is active and its
        // media has loaded.
        if (!castActive || !castMediaLoaded || castSession == null) return null;
        return castSession.getRemoteMediaClient();
    }

    /** Loads the current track on the cast device; MediaLoadCallback starts it there. */
    public void attachCastSession(CastSession session) {
        castSession = session;
        RemoteMediaClient client = session.getRemoteMediaClient();
        // The path is published by the local file server. Without a client or a URL nothing
        // changes.
        String url = castUrl(path);
        if (client == null || url == null) return;
        // Marks casting active at once, but castClient still returns null until castMediaLoaded is
        // set.
        updateCastState(true);
        // The local player is paused so the track does not play in both places.
        if (isPlaying && player != null && isPlayerRunning()) player.pause();
        MediaMetadata meta = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
        if (title != null) meta.putString(MediaMetadata.KEY_TITLE, title);
        if (artist != null) meta.putString(MediaMetadata.KEY_ARTIST, artist);
        com.google.android.gms.cast.MediaInfo info = new com.google.android.gms.cast.MediaInfo.Builder(url)
                .setStreamType(com.google.android.gms.cast.MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType("audio/mpeg").setMetadata(meta).build();
        // The loader carries this service into MediaLoadCallback, which receives the load result.
        CastMediaLoader loader = new CastMediaLoader();
        loader.service = this;
        client.load(info).setResultCallback(new MediaLoadCallback(loader));
    }

    /** The address the cast device fetches the file from: the local file server serves it. */
    public String castUrl(String dataPath) {
        // Every call creates a new server and stores it on the application object.
        LocalFileServer server = new LocalFileServer();
        // MyApplication.onTerminate stops the server only while it holds one
        MyApplication.instance.fileServer = server;
        return server.serveFile(this, dataPath);
    }

    /** false: the cast device let go, the local player is in charge again. */
    public void updateCastState(boolean active) {
        castActive = active;
        // Deactivating also drops the session, so castClient returns null and resendToCast does
        // nothing.
        if (!active) {
            castMediaLoaded = false;
            castSession = null;
        }
    }

    public static class CastMediaLoader {
        public MediaPlaybackService service;
    }

    /* ---------------- the binder ---------------- */

    public class ServiceStub extends PlaybackServiceInterface.PlaybackStub {
        /**
         * Hands out a copy, so clients cannot change the queue array.
         */
        public long[] getQueue() { return queue.clone(); }
        public int removeTracks(int first, int last) { return MediaPlaybackService.this.removeTracks(first, last); }
        public int removeTrack(long id) { return MediaPlaybackService.this.removeTrack(id); }
        public void moveQueueItem(int from, int to) { MediaPlaybackService.this.moveQueueItem(from, to); }
        public int getQueuePosition() { return queuePos; }
        /**
         * Returns -1 when there is no current track, even if audioId still holds an old value.
         */
        public long getAudioId() { return queuePos >= 0 ? audioId : -1; }
        public void play() { MediaPlaybackService.this.play(); }
        public void pause() { MediaPlaybackService.this.pause(); }
        public boolean isPlaying() { return isPlaying; }
        public void openQueue(long[] list, int position) { MediaPlaybackService.this.openQueue(list, position); }
        /**
         * Takes effect on the next openQueue without a start position. The current order is left
         * unchanged.
         */
        public void setShuffleMode(int mode) { shuffleMode = mode; }
        public void enqueueAt(long[] list, int action) { MediaPlaybackService.this.enqueueAt(list, action); }
        /**
         * Removes each id wherever it occurs, through the stub's own removeTrack.
         */
        public void removeTracks(long[] list) {
            for (long id : list) removeTrack(id);
        }
        public float getPitch() { return pitch; }
        public void setPitch(float p) {
            pitch = p;
            // Reaches the player at once only while it runs; otherwise the value waits for the
            // next play.
            applyPlaybackParams();
        }
        public float getSpeed() { return speed; }
        public void setSpeed(float s) {
            speed = s;
            applyPlaybackParams();
        }
        public int getMountCount() { return mountCount; }
        public void resendToCast() {
            if (castSession != null) attachCastSession(castSession);
        }
        public void next() { MediaPlaybackService.this.next(); }
        public void prev() { MediaPlaybackService.this.prev(); }
        public long duration() { return MediaPlaybackService.this.duration(); }
        public long position() { return MediaPlaybackService.this.position(); }
        public long seek(long pos) { return MediaPlaybackService.this.seek(pos); }
        public String getTrackName() { return title; }
        public String getArtistName() { return artist; }
        public String getAlbumName() { return album; }
        public long getAlbumId() { return albumId; }

        public void initEffects() { MediaPlaybackService.this.initEffects(); }
        public void setEffectsEnabled(boolean enabled) { MediaPlaybackService.this.setEffectsEnabled(enabled); }
        public void releaseEffects() { MediaPlaybackService.this.releaseEffects(); }
        public int getPresetCount() {
            // Counts come from the effects manager's stored configuration, not the live equalizer,
            // and are 0 without an equalizer.
            return equalizer() != null ? effects.equalizerConfig.numberOfPresets : 0;
        }
        public String getPresetName(short preset) {
            return equalizer() != null ? effects.equalizer.getPresetName(preset) : "";
        }
        public void usePreset(int preset) {
            if (equalizer() != null) effects.equalizer.usePreset((short) preset);
        }
        public void setBassBoostStrength(short strength) {
            if (effects != null && effects.bassBoost != null) effects.bassBoost.setStrength(strength);
        }
        public void setVirtualizerStrength(short strength) {
            if (effects != null && effects.virtualizer != null) effects.virtualizer.setStrength(strength);
        }
        public float[] getChannelVolumes() { return new float[]{leftVolume, rightVolume}; }
        public void setChannelVolumes(float left, float right) {
            leftVolume = left;
            rightVolume = right;
            // The stored values are also what openCurrent applies to each new track.
            if (player != null) player.setVolume(left, right);
        }
        public boolean isEqualizerMissing() { return equalizer() == null; }
        public void setBandLevel(short band, short level) {
            if (equalizer() != null) effects.equalizer.setBandLevel(band, level);
        }
        public int getBandCount() {
            return equalizer() != null ? effects.equalizerConfig.numberOfBands : 0;
        }
        public int getBandLevel(int band) {
            return equalizer() != null ? effects.equalizer.getBandLevel((short) band) : 0;
        }
        public int[] getBandLevelRange() {
            // Returns {0, 0} when there is no equalizer or the range is unknown.
            if (equalizer() == null || effects.equalizerConfig.bandLevelRange == null) return new int[]{0, 0};
            return effects.equalizerConfig.bandLevelRange;
        }
        public int getCenterFreq(short band) {
            return equalizer() != null ? effects.equalizer.getCenterFreq(band) : 0;
        }
        public void setReverbPreset(short preset) { MediaPlaybackService.this.setReverbPreset(preset); }

        /**
         * Null when effects were never created or have no equalizer. Every equalizer call above
         * checks this first.
         */
        public final android.media.audiofx.Equalizer equalizer() {
            return effects != null ? effects.equalizer : null;
        }
    }
}
