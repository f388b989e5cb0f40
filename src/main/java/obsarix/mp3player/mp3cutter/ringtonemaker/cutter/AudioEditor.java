/*
 * Runs an audio trimming screen: it loads a file, draws its waveform, lets the user pick a region
 * with two draggable markers, nudge buttons and zoom, plays it back and opens a save dialog.
 * onCreate calls SDpermissionReq, which reads the path from the intent, builds the views in
 * initViews and starts loadAudio, whose two threads prepare a MediaPlayer and decode a SoundFile.
 * Selection and scroll state are shared fields in waveform pixels, turned into milliseconds or
 * frames through the waveform. updateMarkers pushes that state into the waveform and places the
 * markers, and waveformDraw repeats it while anything moves. TrimTask writes the selected frames
 * and posts "ffmpeg_excte" for onMessageEvent.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.cutter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.util.MediaUtils;

import ringtone.audio.app.core.sound.SaveCallback;
import ringtone.audio.app.core.sound.SaveDialog;
import ringtone.audio.app.core.sound.SoundFile;
import app.music.mediastore.ActivityHelper;
import app.music.mediastore.MusicUtils;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import obsarix.mp3player.mp3cutter.ringtonemaker.activity.PermissionActivityWithEventBus;
import obsarix.mp3player.mp3cutter.ringtonemaker.customViews.RepeatingImageButton;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.AfterPermissionGranted;

public class AudioEditor extends PermissionActivityWithEventBus implements MarkerGripView.MarkerListener, EditorGraph.WaveformListener, View.OnClickListener, RepeatingImageButton.RepeatListener {



    /**
     * Assigned by the loader thread only after prepare() succeeds, so it stays null until then;
     * startPlayback does nothing while it is null, and onDestroy releases it.
     */
    public MediaPlayer mediaPlayer;
    /**
     * Created on the main thread in SDpermissionReq before initViews runs, because updateMarkers
     * (called from initViews) and the loader threads post their UI work through it.
     */
    public Handler handler;
    /**
     * Read by updateMarkers to follow the playback cursor and by updatePlayButton to choose the
     * pause or play icon; startPlayback and stopPlayback are the only places that change it.
     */
    public boolean isPlaying;
    /**
     * Shared by marker drags and waveform drags: the x of the current touch-down, from which each
     * move computes its delta.
     */
    public float touchStartX;
    public boolean autoScroll;
    /**
     * Screen density from initViews; it scales the marker insets below and is passed on to the
     * waveform.
     */
    public float density;
    /**
     * Pixel insets and margins for placing the marker views, all derived from density in
     * initViews: 46, 48 and 15 density units, so at density 2.0 they are 92, 96 and 30 px.
     */
    public int hatImageInset;
    public int flagImageInset;
    public int flagImageTopMargin;
    public TextView startTimeText;
    public TextView endTimeText;
    /**
     * Last start and end positions written to the time labels; -1 forces the next updateTimeLabels
     * call to rewrite both.
     */
    public int lastStartLabel;
    public int lastEndLabel;
    public ImageView zoomInButton;
    public ImageView zoomOutButton;
    /**
     * Track whether each marker is shown, so updateMarkers hides a marker that scrolls off the
     * left edge and shows it again once it comes back.
     */
    public boolean startMarkerVisible;
    public boolean endMarkerVisible;
    public int flagImageBottomMargin;

    /**
     * Output folder under the external storage root; getUniqueOutputPath builds saved file names
     * inside ringtoneDir.
     */
    public static String mp3CutterDir = Environment.getExternalStorageDirectory() + "/Mp3Cutter/";
    public static final File ringtoneDir = new File(mp3CutterDir);
    /**
     * Decoded audio; null until the decode thread finishes. initViews reattaches it to a freshly
     * inflated waveform after a configuration change.
     */
    public SoundFile soundFile;
    public File audioFile;
    public String filePath, artist;
    /**
     * Returned by the decoder's progress listener, so after onDestroy clears it the decoder is
     * told false on each report; once decoding ends, a false value makes the loader finish the
     * activity instead of showing the waveform.
     */
    public boolean isLoading;

    /**
     * fileExtension keeps the leading dot, because loadAudio takes the substring from the last '.'
     * onward.
     */
    public String fileExtension, defaultBitrate = "320";
    public String title, infoMessage = "";
    /**
     * Horizontal scroll of the waveform in pixels: currentOffset is what is drawn, targetOffset is
     * where updateMarkers is easing it to.
     */
    public int currentOffset, targetOffset;
    /**
     * scrollVelocity comes from a fling and decays in updateMarkers; playStartMs and playEndMs
     * bound the current playback and are used to clamp seeks and to stop it.
     */
    public int scrollVelocity, playStartMs, playEndMs;
    /**
     * True while a finger is on a marker or the waveform; it makes setScrollOffset ignore requests
     * and pauses the scroll easing in updateMarkers so the touch alone moves the view.
     */
    public boolean offsetLocked = false;


    public EditorGraph waveform;
    public MarkerGripView startMarker;
    public MarkerGripView endMarker;
    /**
     * Set in waveformDraw to the waveform view's measured width; half of it is subtracted wherever
     * a position is centred on screen.
     */
    public int markerWidth;
    public ImageButton playBtn, saveBtn;
    public TextView infoTxt;
    /**
     * Positions in waveform pixels at the current zoom. The nudge and drag methods keep 0 ≤
     * startSample ≤ endSample ≤ maxSample, and the zoom listeners re-read all three from the
     * waveform after rescaling.
     */
    public int maxSample, startSample, endSample;



    public TrimTask saveTask;
    public TextView progressText;

    /**
     * Starts as SELECT; loadAudio switches it to SAVE when decoding yields no sound file or a
     * zero-length waveform. startPlayback, updateMarkers and onMessageEvent branch on it.
     */
    public int editMode = EditState.SELECT;






    /**
     * Mode constants compared only against editMode; the values matter only in being distinct.
     */
    public static class EditState {

        public static final int SELECT = 682;
        public static final int SAVE = 683;
        public static final int PLAY = 685;
    }

    /**
     * Stops playback before the dialog opens so audio does not keep running behind it, then gives
     * the dialog a Message whose target is a SaveCallback bound to this activity, and hides the
     * ads while the dialog shows.
     */
    public final View.OnClickListener saveAudioClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (isPlaying) {
                stopPlayback();
            }
            Message message = Message.obtain(new SaveCallback(AudioEditor.this));
            SaveDialog saveDialog = new SaveDialog(AudioEditor.this, getResources(), title, message);
            saveDialog.show();
            if (adHelper != null) {
                adHelper.hide();
            }
        }
    };
    /**
     * In PLAY mode starts from the very beginning, otherwise from the start marker; since
     * startPlayback toggles, a tap while playing stops playback instead.
     */
    public final View.OnClickListener playClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (editMode == EditState.PLAY) {
                startPlayback(0);
            } else {
                startPlayback(startSample);
            }
        }
    };
    /**
     * Zooming rescales every pixel position inside the waveform, so the selection, the maximum and
     * the offset are read back from it; setting both offsets equal stops updateMarkers from easing
     * toward a target measured at the old zoom.
     */
    public final View.OnClickListener zoomInListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            waveform.zoomIn();
            startSample = waveform.selectionStart;
            endSample = waveform.selectionEnd;
            maxSample = waveform.getMaxPos();
            targetOffset = currentOffset = waveform.offset;
            updateZoomButtons();
            updateMarkers();
        }
    };
    public final View.OnClickListener zoomOutListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            waveform.zoomOut();
            startSample = waveform.selectionStart;
            endSample = waveform.selectionEnd;
            maxSample = waveform.getMaxPos();
            targetOffset = currentOffset = waveform.offset;
            updateZoomButtons();
            updateMarkers();
        }
    };
    /**
     * While playing, jumps back 5 s but never before playStartMs: at 12 000 ms with playback
     * starting at 10 000 ms, 7 000 is clamped to 10 000. When stopped, focuses the start marker
     * and scrolls it into the middle.
     */
    public final View.OnClickListener rewindListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (isPlaying) {
                int newPos = mediaPlayer.getCurrentPosition() - 5000;
                int pos = newPos < playStartMs ? playStartMs : newPos;
                mediaPlayer.seekTo(pos);
            } else {
                startMarker.requestFocus();
                scrollToMarker(startMarker);
            }
        }
    };
    /**
     * Mirror of the rewind button: jumps ahead 5 s but no further than playEndMs while playing,
     * otherwise centres the end marker.
     */
    public final View.OnClickListener fforwardListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (isPlaying) {
                int newPos = 5000 + mediaPlayer.getCurrentPosition();
                int pos = newPos > playEndMs ? playEndMs : newPos;
                mediaPlayer.seekTo(pos);
            } else {
                endMarker.requestFocus();
                scrollToMarker(endMarker);
            }
        }
    };

    /**
     * Values captured at touch-down (scroll offset, start and end) that each move adds its delta
     * to, so a drag never accumulates rounding from earlier moves.
     */
    public int touchStartOffset, touchStartSelStart, touchStartSelEnd;
    /**
     * Interval handed to each repeating nudge button in initViews.
     */
    public int repeatDelay = 20;
    public String unusedText;
    public long lastProgressTime, unusedLong;

    /**
     * Runs from onCreate and again through the annotation once permission request 123 is granted.
     * With permission it takes the path from a SEND intent's stream or from the "url", "title" and
     * "artist" extras of an intent with no action, then builds the views and starts loading;
     * without permission it only asks for it. Any exception in the setup is printed and the screen
     * is left as far as it got.
     */
    @AfterPermissionGranted(123)
    private void SDpermissionReq() {
        if (hasStoragePermission()) {
            try {
                Intent intent = getIntent();
                // No intent means no file to edit, so the activity closes at once.
                if (intent == null) {
                    finish();
                } else {
                    if (null != intent.getAction()) {
                        String intentAction = intent.getAction();
                        // Only SEND takes this branch; any other action leaves filePath unset.
                        if (intentAction.equals(Intent.ACTION_SEND)) {
                            filePath = MediaUtils.getRealPathFromUri(AudioEditor.this, intent.getParcelableExtra(Intent.EXTRA_STREAM));
                            // An address that resolves to no path is told like a missing "url" extra
                            if (filePath == null) {
                                Toast.makeText(AudioEditor.this, getResources().getString(R.string.filenotfound), Toast.LENGTH_LONG).show();
                                return;
                            }
                            if (filePath != null && filePath.contains("content://")) {
                                filePath = new File(Uri.parse(MediaUtils.getRealPathFromUri(AudioEditor.this, intent
                                        .getParcelableExtra(Intent.EXTRA_STREAM))).getPath()).getPath().replace("external_files", "storage");
                            }
                            artist = "";
                            File soundFile = new File(filePath);
                            if (soundFile.exists()) {
                                // The title is the file name with its extension removed, e.g.
                                // "song.mp3" gives "song"; replace drops every occurrence of
                                // ".mp3", not only the last.
                                title = soundFile.getName();
                                String fileExtension = MediaUtils.getFileExtension(soundFile.getAbsolutePath());
                                title = title.replace("." + fileExtension, "");
                                setTitle(title);
                            } else {
                                // A file that does not exist still goes on to loading, just with
                                // an empty title.
                                title = "";
                            }
                        }
                    } else {
                        try {
                            // Missing extras make getExtras return null; the resulting exception
                            // is caught here and reported as an unsupported file.
                            Bundle extras = intent.getExtras();
                            filePath = extras.getString("url");
                            title = extras.getString("title");
                            setTitle(title);
                            artist = extras.getString("artist");
                            if (filePath == null) {
                                Toast.makeText(AudioEditor.this, getResources().getString(R.string.filenotfound), Toast.LENGTH_LONG).show();
                                return;
                            }
                        } catch (Exception e) {
                            Toast.makeText(AudioEditor.this, getResources().getString(R.string.filenotsupport), Toast.LENGTH_LONG).show();
                        }
                    }
                    // Only warns: an unsupported path still goes on to the view setup and loading
                    // below.
                    if (!ActivityHelper.isSupportedFile(filePath)) {
                        Toast.makeText(AudioEditor.this, getResources().getString(R.string.filenotsupport), Toast.LENGTH_LONG).show();
                    }
                    // Cleared so initViews does not attach a sound decoded for an earlier file.
                    soundFile = null;
                    autoScroll = false;



                    handler = new Handler();
                    initViews();

                    // An artist value of "key_recordfile" builds the screen but skips loading any
                    // audio.
                    if (!"key_recordfile".equals(artist)) {
                        loadAudio();
                    }
                    adHelper.loadAds(false, true, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            requestStoragePermission();
        }
    }

    /**
     * Rewrites a label only when its position changed since the last write and the field has no
     * focus, so text being typed into a label is not overwritten.
     */
    public final void updateTimeLabels() {
        if (startSample != lastStartLabel && !startTimeText.hasFocus()) {
            startTimeText.setText(formatTime(startSample));
            lastStartLabel = startSample;
        }
        if (endSample != lastEndLabel && !endTimeText.hasFocus()) {
            endTimeText.setText(formatTime(endSample));
            lastEndLabel = endSample;
        }
    }

    /**
     * Called repeatedly while a nudge button is held; each call moves the matching marker one 100
     * ms step, the same as a single tap in onClick.
     */
    @Override
    public void onRepeat(View v, long duration, int repeatCount) {
        switch (v.getId()) {
            case R.id.btn_rpt_left_min:
                decreaseStart();
                break;
            case R.id.btn_rpt_left_max:
                increaseStart();
                break;
            case R.id.btn_rpt_rght_min:
                decreaseEnd();
                break;
            case R.id.btn_rpt_rght_max:
                increaseEnd();
                break;
        }
    }

    /**
     * The step is 100 ms turned into pixels at the current zoom, so a nudge always moves the same
     * amount of time whatever the zoom; the start may reach the end but not pass it.
     */
    public final void increaseStart() {
        if (waveform != null) {
            int step = waveform.msToPixels(100);
            int newPosition = startSample + step;
            if (newPosition <= endSample) {
                startSample = newPosition;
                updateMarkers();
                updateTimeLabels();
            }
        }
    }

    /**
     * Refuses a step that would take the start below pixel 0, so near the beginning the last
     * partial step is not taken.
     */
    public final void decreaseStart() {
        if (waveform != null) {
            int step = waveform.msToPixels(100);
            int newPosition = startSample - step;
            if (newPosition >= 0) {
                startSample = newPosition;
                updateMarkers();
                updateTimeLabels();
            }
        }
    }

    /**
     * Moves the end one 100 ms step later, refusing a step that would pass maxSample.
     */
    public final void increaseEnd() {
        if (waveform != null) {
            int step = waveform.msToPixels(100);
            final int newPosition = endSample + step;
            if (newPosition <= maxSample) {
                endSample = newPosition;
                updateMarkers();
                updateTimeLabels();
            }
        }
    }

    /**
     * Uses a strict comparison, so the end always stays after the start.
     */
    public final void decreaseEnd() {
        if (waveform != null) {
            int step = waveform.msToPixels(100);
            final int newPosition = endSample - step;
            if (newPosition > startSample) {
                endSample = newPosition;
                updateMarkers();
                updateTimeLabels();
            }
        }
    }

    public final void updatePlayButton() {
        if (this.isPlaying) {
            playBtn.setImageResource(R.drawable.widget_music_pause);
        } else {
            playBtn.setImageResource(R.drawable.widget_music_play);
        }
    }

    /**
     * Pauses rather than stops the player, so it stays prepared and startPlayback can seek and
     * start it again; -1 tells the waveform there is no playback position. Synchronized with
     * startPlayback and updateMarkers on this activity.
     */
    public final synchronized void stopPlayback() {
        if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.pause();
        }
        waveform.playbackPos = -1;
        this.isPlaying = false;
        updatePlayButton();
    }

    /**
     * zoomIn lowers zoomLevel, so zoom-in is disabled at level 0 and zoom-out at the last level.
     */
    public final void updateZoomButtons() {
        this.zoomInButton.setEnabled(waveform.zoomLevel > 0);
        this.zoomOutButton.setEnabled(waveform.zoomLevel < waveform.zoomLevelCount - 1);
    }

    /**
     * Converts a pixel position to milliseconds through the waveform and formats it as a UTC clock
     * time, so no time-zone shift is added: 75 500 ms gives "00:01:15.500", shortened to
     * "01:15.500". Returns an empty string until the waveform is initialized.
     */
    public final String formatTime(int pixels) {
        String timeStr = "";
        if (this.waveform != null && this.waveform.initialized) {
            long millis = waveform.pixelsToMs(pixels);
            try {
                Date date = new Date(millis);
                DateFormat format = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                String formatted = format.format(date);
                // Leave out a zero hour part
                timeStr = formatted.length() > 7 && formatted.startsWith("00:") ? formatted.substring(3) : formatted;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return timeStr;
    }

    public final void handleFatalError(CharSequence title, CharSequence message) {
    }

    /**
     * A single tap on a nudge button does one step, the same as each repeat in onRepeat.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_rpt_left_min:
                decreaseStart();
                break;
            case R.id.btn_rpt_left_max:
                increaseStart();
                break;
            case R.id.btn_rpt_rght_min:
                decreaseEnd();
                break;
            case R.id.btn_rpt_rght_max:
                increaseEnd();
                break;
        }
    }

    /**
     * Rebuilds the whole layout for the new configuration; initViews reattaches the decoded sound,
     * but the new waveform view starts at its own zoom.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
       try{
           int loadZoom = waveform.zoomLevel;
           super.onConfigurationChanged(config);
           initViews();
           adHelper.loadAds(false, true, true);
           updateZoomButtons();
           // After 500 ms, once the new views are laid out, steps the zoom back to the remembered
           // level, so the pixel positions kept in startSample and endSample again match the
           // waveform they were measured on.
           handler.postDelayed(new Runnable() {
               @Override
               public void run() {
                   startMarker.requestFocus();
                   scrollToMarker(startMarker);
                   while (waveform.zoomLevel > loadZoom) {
                       waveform.zoomIn();
                   }
                   while (waveform.zoomLevel < loadZoom) {
                       waveform.zoomOut();
                   }
                   waveform.setDensity(density);
                   updateMarkers();
               }
           }, 500);
       }catch (Exception e)
       {
           e.printStackTrace();
       }

        super.onConfigurationChanged(config);
    }





    /**
     * Clears the player state before SDpermissionReq, which either loads the file or asks for
     * storage permission.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        PreferenceManager.getDefaultSharedPreferences(this);
        super.onCreate(savedInstanceState);
        mediaPlayer = null;
        isPlaying = false;
        SDpermissionReq();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.page_mp3editor, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Clearing isLoading makes the decoder's progress listener report false from now on; the
     * player is stopped if playing, then released and dropped.
     */
    @Override
    public void onDestroy() {
        try {
            isLoading = false;
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = null;
            super.onDestroy();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Space toggles playback from the start marker; back returns RESULT_OK with an empty "result"
     * extra and closes the screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SPACE) {
            startPlayback(startSample);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.putExtra("result", "");
            setResult(RESULT_OK, intent);
            finish();
        }
        return false;
    }

    /**
     * Answers the "ffmpeg_excte" event that TrimTask posts after a successful save. Unless in SAVE
     * mode it opens Activity_trimmed, posts "filedel" one second later if this screen is still
     * open, and hides the progress text.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String event) {
        if(isFinishing())
                return;
        if (event != null && event.equals("ffmpeg_excte")) {
          try {

            if ( editMode != EditState.SAVE) {
               try {
                   startActivity(new Intent(this, Activity_trimmed.class));
               }catch (Exception e)
               {
                   e.printStackTrace();
               }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing())
                            EventBus.getDefault().post("filedel");
                    }
                }, 1000);
                if (progressText != null) {
                    progressText.setVisibility(View.GONE);
                }
            }
          }catch (Exception e)
          {
              e.printStackTrace();
          }
        }
    }

    /**
     * Home closes the screen, the all-songs item opens Activity_trimmed, and every other item goes
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != android.R.id.home) {
            if (itemId != R.id.menu_all_songs) {
                return super.onOptionsItemSelected(item);
            }
            try {
                startActivity(new Intent(this, Activity_trimmed.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        } else {
            finish();
            return true;
        }
    }

    /**
     * Playback does not continue behind another screen.
     */
    @Override
    public void onPause() {
        if (isPlaying) {
            stopPlayback();
        }
        super.onPause();
    }



    /**
     * Prepares the player and decodes the file on two separate threads, so the play button can
     * work before the waveform is ready. A path without a '.' makes substring(-1) throw, which the
     * outer catch prints, and nothing loads.
     */
    public final void loadAudio() {
       try {
           this.audioFile = new File(this.filePath);
           this.fileExtension = this.filePath.substring(this.filePath.lastIndexOf('.'));
           String titleLabel = title;
           if (artist != null && artist.length() > 0) {
               titleLabel = titleLabel + " - " + artist;
           }
           setTitle(titleLabel);
           lastProgressTime = System.currentTimeMillis();
           isLoading = true;
           progressText.setVisibility(View.VISIBLE);
           // Refreshes the progress text at most once per second: a fraction of 0.426 shows as
           // "(42%)". Returning isLoading lets onDestroy signal the decoder through the next
           // report.
           final SoundFile.ProgressListener progressListener = new SoundFile.ProgressListener() {
               @Override
               public boolean reportProgress(final double value) {
                   long now = System.currentTimeMillis();
                   if (now - lastProgressTime > 1000) {
                       runOnUiThread(new Runnable() {
                           @Override
                           public void run() {
                               progressText.setText(getString(R.string.loading) + "(" + ((int) (value * 100.0)) + "%)");
                           }
                       });
                       lastProgressTime = now;
                   }
                   return isLoading;
               }
           };
           // The player is assigned to the field only after prepare() returns, so startPlayback
           // never sees a player that is not ready; only an IOException is reported, through
           // handleFatalError on the main thread.
           new Thread() {
               @Override
               public void run() {
                   System.out.println("Seek test done, creating media activity_videoplayer.");
                   try {
                       MediaPlayer player = new MediaPlayer();
                       player.setDataSource(audioFile.getAbsolutePath());
                       player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                       player.prepare();
                       mediaPlayer = player;
                   } catch (IOException e) {
                       Runnable runner = new Runnable() {
                           @Override
                           public void run() {
                               handleFatalError("ReadError", getResources().getString(R.string.failed));
                           }
                       };
                       handler.post(runner);
                   }
               }
           }.start();
           // Decodes the whole file with the progress listener above; a null result switches to
           // SAVE mode and leaves the waveform empty.
           new Thread() {
               @Override
               public void run() {
                   try {
                       soundFile = SoundFile.create(audioFile.getAbsolutePath(), progressListener);
                       if (soundFile == null) {
                           editMode = EditState.SAVE;
                           return ;
                       }
                   } catch (Exception e) {
                       try {
                           e.printStackTrace();
                           infoTxt.setText(e.toString());
                           Runnable runner = new Runnable() {
                               @Override
                               public void run() {
                                   handleFatalError("ReadError", getResources().getString(R.string.failed));
                               }
                           };
                           handler.post(runner);
                           return;
                       } catch (Exception e2) {
                           e2.printStackTrace();
                           return;
                       }
                   }
                   try {
                       // The waveform is touched only on the main thread, posted 200 ms later; if
                       // loading was cancelled meanwhile the activity finishes instead.
                       if (isLoading) {
                           handler.postDelayed(new Runnable() {
                               @Override
                               public void run() {
                                   try {
                                       if (soundFile != null) {
                                           waveform.setSoundFile(soundFile);
                                           waveform.setDensity(density);
                                           maxSample = waveform.getMaxPos();
                                           lastStartLabel = -1;
                                           lastEndLabel = -1;
                                           offsetLocked = false;
                                           currentOffset = 0;
                                           scrollVelocity = 0;
                                           targetOffset = 0;
                                           // The first selection covers the first 15 seconds, cut
                                           // to the file length: a 9 s file ends the selection at
                                           // maxSample.
                                           startSample = waveform.secondsToPixels(0.0d);
                                           endSample = waveform.secondsToPixels(15.0d);
                                           if (endSample > maxSample) {
                                               endSample = maxSample;
                                           }
                                           // A zero-length waveform switches to SAVE mode and
                                           // returns before the progress text is hidden.
                                           if (endSample == 0) {
                                               editMode = EditState.SAVE;
                                               return;
                                           }
                                           if (progressText != null) {
                                               progressText.setVisibility(View.GONE);
                                           }
                                           // Shows e.g. "44100 Hz, 128 kbps, 03:05.250 " followed
                                           // by the seconds string; the length comes from
                                           // formatTime(maxSample).
                                           infoMessage = soundFile.getSampleRate() + " Hz, " + soundFile.getAvgBitrateKbps() + " kbps, " + formatTime(maxSample) + " " + getString(R.string.seconds);
                                           infoTxt.setText(infoMessage);
                                           try {
                                               if (soundFile.getAvgBitrateKbps() > 0) {
                                                   soundFile.getAvgBitrateKbps();
                                               }
                                           } catch (Exception e) {
                                           }
                                           updateZoomButtons();
                                           updateMarkers();
                                           return;
                                       }
                                   } catch (Exception e) {
                                       e.printStackTrace();
                                   }
                               }
                           }, 200);
                       } else {
                           finish();
                       }
                   } catch (Exception e)
                   {
                       e.printStackTrace();
                   }
               }
           }.start();
       }catch (Exception e)
       {
           e.printStackTrace();
       }
    }

    /**
     * Inflates and wires the whole screen; called once at start and again on each configuration
     * change, so it must rebuild all view fields and reattach any decoded sound.
     */
    public final void initViews() {
        setContentView(R.layout.page_mp3cutter);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setElevation(0f);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;
        // Marker insets and margins are density units scaled to pixels, as the field comments
        // give.
        hatImageInset = (int) (density * 46.0f);
        flagImageInset = (int) (density * 48.0f);
        flagImageTopMargin = (int) (density * 15.0f);
        flagImageBottomMargin = flagImageTopMargin;
        startTimeText = findViewById(R.id.starttext);
        endTimeText = findViewById(R.id.endtext);
        // Each nudge button gets both a click listener (one step) and a repeat listener (steps
        // while held) with the repeatDelay interval.
        RepeatingImageButton startBackButton = findViewById(R.id.btn_rpt_left_min);
        startBackButton.setOnClickListener(this);
        startBackButton.listener = this;
        startBackButton.interval = repeatDelay;
        RepeatingImageButton startForwardButton = findViewById(R.id.btn_rpt_left_max);
        startForwardButton.setOnClickListener(this);
        startForwardButton.listener = this;
        startForwardButton.interval = repeatDelay;
        RepeatingImageButton endBackButton = findViewById(R.id.btn_rpt_rght_min);
        endBackButton.setOnClickListener(this);
        endBackButton.listener = this;
        endBackButton.interval = repeatDelay;
        RepeatingImageButton endForwardButton = findViewById(R.id.btn_rpt_rght_max);
        endForwardButton.setOnClickListener(this);
        endForwardButton.listener = this;
        endForwardButton.interval = repeatDelay;
        this.playBtn = findViewById(R.id.play_imgbtn);
        this.playBtn.setOnClickListener(this.playClick);
        findViewById(R.id.rew_imgbtn).setOnClickListener(this.rewindListener);
        findViewById(R.id.ffwd_imgbtn).setOnClickListener(this.fforwardListener);
        this.zoomInButton = findViewById(R.id.zoom_in);
        this.zoomInButton.setOnClickListener(this.zoomInListener);
        this.zoomOutButton = findViewById(R.id.zoom_out);
        this.zoomOutButton.setOnClickListener(this.zoomOutListener);
        this.progressText = findViewById(R.id.txt_save_progress);
        this.saveBtn = findViewById(R.id.save_imgbtn);
        this.saveBtn.setOnClickListener(this.saveAudioClick);
        updatePlayButton();
        this.waveform = findViewById(R.id.waveform);
        this.waveform.listener = this;
        this.infoTxt = findViewById(R.id.info);
        this.infoTxt.setText(this.infoMessage);
        // Reset to 0 until a decoded sound is attached below, so clampSample and the scroll limits
        // hold everything at 0 before loading finishes.
        this.maxSample = 0;
        this.lastStartLabel = -1;
        this.lastEndLabel = -1;
        if (this.soundFile != null) {
            this.waveform.setSoundFile(this.soundFile);
            this.waveform.setDensity(this.density);
            this.maxSample = this.waveform.getMaxPos();
        }
        this.startMarker = findViewById(R.id.startmarker);
        this.startMarker.listener = this;
        this.startMarker.setFocusable(true);
        this.startMarker.setFocusableInTouchMode(true);
        this.startMarkerVisible = true;
        this.endMarker = findViewById(R.id.endmarker);
        this.endMarker.listener = this;
        this.endMarker.setFocusable(true);
        this.endMarker.setFocusableInTouchMode(true);
        this.endMarkerVisible = true;
        // Places the markers for the current state; this can post through handler, which is why
        // handler must exist before initViews.
        updateMarkers();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        try{
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The saved primary colour, or the theme colour when none is stored, drives a
            // background gradient from black to that colour (bottom-right to top-left) and a
            // status bar darkened by MediaUtils.darkenColor with 0.2.
            int color = prefs.getInt(getString(R.string.key_primarycolor), getResources().getColor(R.color.colortheme));

            ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
            getSupportActionBar().setBackgroundDrawable(colorDrawable);
            getSupportActionBar().setElevation(0);
            int[] colors = new int[]{Color.BLACK, color };
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BR_TL, colors);
            findViewById(R.id.root_container).setBackground(gradientDrawable);
            MediaUtils.applyStatusBarColor(AudioEditor.this, MediaUtils.darkenColor(color, 0.2));
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        adHelper.loadAds(false, true, true);
    }




    /**
     * Sets a target offset that centres the marker's position, without jumping there; the update
     * posted 100 ms later starts the redraw loop in which updateMarkers eases currentOffset toward
     * the target.
     */
    public void scrollToMarker(MarkerGripView marker) {
        this.autoScroll = false;
        if (marker == this.startMarker) {
            setScrollOffset(this.startSample - (this.markerWidth / 2));
        } else {
            setScrollOffset(this.endSample - (this.markerWidth / 2));
        }
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateMarkers();
            }
        }, 100);
    }

    // Marker drags move the start or end from where the touch began (touchStartX and
    // touchStartSelStart/End keep the touch start), within the file and without crossing each other.
    @Override
    public void markerTouchStart(MarkerGripView marker, float x) {
        offsetLocked = true;
        touchStartX = x;
        touchStartSelStart = startSample;
        touchStartSelEnd = endSample;
    }

    /**
     * Screen pixels and positions share one unit, so the drag delta is added directly: a start at
     * 200 dragged 50 px right becomes 250, or stops at the end if the end is at 230.
     */
    @Override
    public void markerTouchMove(MarkerGripView marker, float x) {
        int delta = (int) (x - touchStartX);
        if (marker == startMarker) {
            startSample = Math.min(clampSample(touchStartSelStart + delta), endSample);
        } else {
            endSample = Math.max(clampSample(touchStartSelEnd + delta), startSample);
        }
        updateMarkers();
    }

    @Override
    public void markerTouchEnd(MarkerGripView marker) {
        offsetLocked = false;
        scrollToMarker(marker);
    }

    // Dragging the waveform scrolls it (touchStartOffset keeps the offset at the touch start); a
    // fling keeps it moving through scrollVelocity.
    @Override
    public void waveformTouchStart(float x) {
        offsetLocked = true;
        touchStartX = x;
        touchStartOffset = currentOffset;
        scrollVelocity = 0;
    }

    @Override
    public void waveformTouchMove(float x) {
        // Dragging left increases the offset: starting offset 100 with touch-down at x=300, a
        // finger at x=250 gives 150, clamped to 0..maxSample; both offsets move together so no
        // easing follows.
        targetOffset = currentOffset = clampSample(touchStartOffset + (int) (touchStartX - x));
        updateMarkers();
    }

    @Override
    public void waveformTouchEnd() {
        offsetLocked = false;
        // Setting the target to where the drag stopped keeps the easing step from pulling the view
        // elsewhere after release.
        targetOffset = currentOffset;
        updateMarkers();
    }

    @Override
    public void waveformFling(float velocityX) {
        offsetLocked = false;
        // Negated so a leftward fling (negative velocity) scrolls forward through the audio;
        // updateMarkers then decays it.
        scrollVelocity = (int) -velocityX;
        updateMarkers();
    }

    // Each redraw steps playback following, the fling and the smooth scroll; when none is under
    // way nothing is redrawn, so the loop ends.
    @Override
    public void waveformDraw() {
        // Kept current on every draw because setScrollOffset and the scroll limits centre
        // positions with half of it.
        markerWidth = waveform.getMeasuredWidth();
        if (isPlaying || scrollVelocity != 0 || targetOffset != currentOffset) {
            updateMarkers();
        }
    }

    /**
     * Toggles: stops if playing, otherwise starts once the player exists. In SELECT mode playback
     * runs from the given position to the next region boundary: with start 100 and end 400, a tap
     * at 50 plays 50..100, at 250 plays 250..400 and at 500 plays to the file end. Any other mode
     * bounds playback by the selection but seeks to the given position.
     */
    public final synchronized void startPlayback(int progress) {
        if (this.isPlaying) {
            stopPlayback();
        } else if (this.mediaPlayer != null) {
            try {
                if (this.editMode == EditState.SELECT) {
                    this.playStartMs = this.waveform.pixelsToMs(progress);
                    if (progress < this.startSample) {
                        this.playEndMs = this.waveform.pixelsToMs(this.startSample);
                    } else if (progress > this.endSample) {
                        this.playEndMs = this.waveform.pixelsToMs(this.maxSample);
                    } else {
                        this.playEndMs = this.waveform.pixelsToMs(this.endSample);
                    }
                } else {
                    this.playStartMs = this.waveform.pixelsToMs(this.startSample);
                    this.playEndMs = this.waveform.pixelsToMs(this.endSample);
                }
                int startFrame = this.waveform.secondsToFrames(this.playStartMs * 0.001d);
                int endFrame = this.waveform.secondsToFrames(this.playEndMs * 0.001d);
                this.soundFile.getFrameOffset(startFrame);
                this.soundFile.getFrameOffset(endFrame);
                // Reaching the end of the file resets the playing state and the button through
                // stopPlayback.
                this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public synchronized void onCompletion(MediaPlayer mp) {
                        stopPlayback();
                    }
                });
                // Set before start() so the updateMarkers call below already follows the playback
                // cursor.
                this.isPlaying = true;
                if (this.editMode == EditState.SELECT) {
                    this.mediaPlayer.seekTo(this.playStartMs);
                } else {
                    this.mediaPlayer.seekTo(this.waveform.pixelsToMs(progress));
                }
                this.mediaPlayer.start();
                updateMarkers();
                updatePlayButton();
            } catch (Exception e) {
                getResources().getText(R.string.failed);
                resetPlayer();
            }
        }
    }

    public final void resetPlayer() {

    }

    public final void scrollToEndMarker() {
        setScrollOffset(this.endSample - (this.markerWidth / 2));
        updateMarkers();
    }

    /**
     * Clamps the target so the view never scrolls past the end or before 0: with maxSample 1000
     * and width 400, a request of 900 becomes 800. The lower clamp comes last, so a file narrower
     * than half the width scrolls to 0. Ignored while a touch holds the offset.
     */
    public final void setScrollOffset(int val) {
        if (!this.offsetLocked) {
            this.targetOffset = val;
            if (this.targetOffset + (this.markerWidth / 2) > this.maxSample) {
                this.targetOffset = this.maxSample - (this.markerWidth / 2);
            }
            if (this.targetOffset < 0) {
                this.targetOffset = 0;
            }
        }
    }

    public final void scrollToStartMarker() {
        setScrollOffset(this.startSample - (this.markerWidth / 2));
        updateMarkers();
    }

    /**
     * Limits a pixel position to 0..maxSample.
     */
    public final int clampSample(int x) {
        if (x < 0) {
            return 0;
        }
        if (x > this.maxSample) {
            return this.maxSample;
        }
        return x;
    }

    /**
     * Returns name plus extension in ringtoneDir when free; otherwise tries name with a random
     * number below 10 000, a space and the ringtone string, e.g. "song4821 " plus that string and
     * ".mp3", and tries again with a new number if that exists too.
     */
    public final String getUniqueOutputPath(String name, String extension) {
        File outFile = new File(ringtoneDir, name + extension);
        if (!outFile.exists()) {
            return outFile.getAbsolutePath();
        }
        String numberedName = name + new Random().nextInt(10000) + " " + getString(R.string.ringtone) + extension;
        File numberedFile = new File(ringtoneDir, numberedName);
        if (numberedFile.exists()) {
            return getUniqueOutputPath(name, extension);
        }
        return numberedFile.getAbsolutePath();
    }


    /**
     * One update step for the whole screen, run after every state change and, through
     * waveformDraw, after each redraw while something moves. It follows playback, advances a fling
     * or the easing, pushes selection and offset into the waveform and repositions both markers
     * and the time labels. Exceptions are printed and the step is skipped.
     */
    public final synchronized void updateMarkers() {

        try {
            if (isPlaying) {
                // The cursor is kept centred by retargeting the scroll each step.
                int positionMs = mediaPlayer.getCurrentPosition();
                waveform.playbackPos = waveform.msToPixels(positionMs);
                setScrollOffset(waveform.playbackPos - (markerWidth / 2));
                if (editMode == EditState.SELECT) {
                    // SELECT playback stops once the position reaches its end bound.
                    if (positionMs >= playEndMs) {
                        stopPlayback();
                    }
                } else if (editMode == EditState.PLAY && positionMs >= playStartMs && positionMs < playEndMs && mediaPlayer != null && mediaPlayer.isPlaying()) {
                    // In PLAY mode, playback entering the selection jumps to its end, so the
                    // selected part is passed over.
                    mediaPlayer.seekTo(playEndMs);
                }
            }
            if (!offsetLocked) {
                if (scrollVelocity != 0) {
                    // Each step moves by a thirtieth of the velocity while the velocity drops by
                    // 80: 2 400 moves 80 px, then 2 320 moves 77, until it falls within ±80 and
                    // stops. Hitting either end of the file also stops it.
                    int push = scrollVelocity / 30;
                    if (scrollVelocity > 80) {
                        scrollVelocity -= 80;
                    } else if (scrollVelocity < -80) {
                        scrollVelocity += 80;
                    } else {
                        scrollVelocity = 0;
                    }
                    currentOffset += push;
                    if (currentOffset + (markerWidth / 2) > maxSample) {
                        currentOffset = maxSample - (markerWidth / 2);
                        scrollVelocity = 0;
                    }
                    if (currentOffset < 0) {
                        currentOffset = 0;
                        scrollVelocity = 0;
                    }
                    targetOffset = currentOffset;
                } else {
                    // Move a tenth of the way to the target, at least one step
                    int diff = targetOffset - currentOffset;
                    // A gap of 55 moves 5, a gap of 7 moves 1 and a gap of -30 moves -3, so the
                    // view slows as it nears the target and still arrives exactly.
                    currentOffset += diff > 10 ? diff / 10 : diff > 0 ? 1 : diff < -10 ? diff / 10 : diff < 0 ? -1 : 0;
                }
            }

            this.waveform.selectionStart = this.startSample;
            this.waveform.selectionEnd = this.endSample;
            this.waveform.offset = this.currentOffset;
            // Invalidating triggers a redraw, whose waveformDraw callback calls this method again
            // while playback or scrolling continues.
            this.waveform.invalidate();
            // The start marker's left edge is the start's on-screen x minus hatImageInset: start
            // 500, offset 300 and inset 92 give 108. Once the whole marker would sit left of the
            // view it is hidden and pinned to x=0.
            int startX = (this.startSample - this.currentOffset) - this.hatImageInset;
            if (startX + this.startMarker.getWidth() >= 0) {
                if (!this.startMarkerVisible) {
                    // Showing again is delayed 50 ms, after the new layout below has been applied.
                    this.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startMarkerVisible = true;
                            startMarker.setVisibility(View.VISIBLE);
                        }
                    }, 50);
                }
            } else if (this.startMarkerVisible) {
                this.startMarker.setVisibility(View.INVISIBLE);
                this.startMarkerVisible = false;
                startX = 0;
            } else {
                startX = 0;
            }
            // The end marker is placed so its right side lines up with the end position, shifted
            // by flagImageInset; it is hidden off the left edge the same way as the start marker.
            int endX = ((this.endSample - this.currentOffset) - this.endMarker.getWidth()) + this.flagImageInset;
            if (endX + this.endMarker.getWidth() >= 0) {
                if (!this.endMarkerVisible) {
                    this.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            endMarkerVisible = true;
                            endMarker.setVisibility(View.VISIBLE);
                        }
                    }, 50);
                }
            } else if (this.endMarkerVisible) {
                this.endMarker.setVisibility(View.INVISIBLE);
                this.endMarkerVisible = false;
                endX = 0;
            } else {
                endX = 0;
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(startX, this.flagImageTopMargin, Integer.MIN_VALUE, Integer.MIN_VALUE);
            this.startMarker.setLayoutParams(params);
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The end marker sits at the bottom of the waveform, its height and the bottom margin
            // above the waveform's lower edge, while the start marker sits at the top margin.
            params.setMargins(endX, (this.waveform.getMeasuredHeight() - this.endMarker.getHeight()) - this.flagImageBottomMargin, Integer.MIN_VALUE, Integer.MIN_VALUE);
            this.endMarker.setLayoutParams(params);
            updateTimeLabels();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Saves the current selection to path in the background, showing the progress text while it
     * runs and reporting the outcome in onPostExecute.
     */
    public class TrimTask extends AsyncTask {
        public String path;


        public TrimTask(String path) {
            this.path = path;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if (progressText != null) {
                progressText.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public Object doInBackground(Object... objArr) {
            // Cancellation is checked before writing, after writing and after re-reading, and a
            // cancelled task returns null without further work.
            if (isCancelled()) {
                return null;
            }
            File outFile = new File(this.path);
            try {

                // The pixel selection is turned into seconds and then into frames at the current
                // zoom, and the frame count is the difference: frames 1 000 to 4 000 write 3 000
                // frames.
                double startSeconds = waveform.pixelsToSeconds(startSample);
                double endSeconds = waveform.pixelsToSeconds(endSample);
                int startFrame = waveform.secondsToFrames(startSeconds);
                int endFrame = waveform.secondsToFrames(endSeconds);
                soundFile.writeFile(outFile, startFrame, endFrame - startFrame);
                SoundFile.ProgressListener alwaysContinue = new SoundFile.ProgressListener() {
                    @Override
                    public boolean reportProgress(double fractionComplete) {
                        return true;
                    }
                };
                if (isCancelled()) {
                    return null;
                }
                // Reads the written file back with a listener that never stops; the result is
                // discarded, and any exception it throws is reported like a write failure.
                SoundFile.create(this.path, alwaysContinue);
                if (isCancelled()) {
                    return null;
                }
            } catch (Exception e) {
                // handed to onPostExecute, which reports it instead of announcing a saved file
                return e;
            }
            return null;
        }

        /**
         * Always hides the progress text first; a cancelled task then does nothing, and a returned
         * exception shows the failure toast.
         */
        @Override
        public void onPostExecute(Object result) {
            try {
                super.onPostExecute(result);
                if (progressText != null) {
                    progressText.setVisibility(View.GONE);
                }
                if (isCancelled()) {
                    return;
                }
                if (result != null) {
                    Toast.makeText(AudioEditor.this, getResources().getString(R.string.failed), Toast.LENGTH_LONG).show();
                    return;
                }
                // The file is scanned only when the task was not cancelled and wrote it. The event
                // then lets onMessageEvent react to the finished file.
                MusicUtils.scanFileForMedia(getApplicationContext(), new File(this.path), false);
                EventBus.getDefault().post("ffmpeg_excte");
            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
