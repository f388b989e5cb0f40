/*
 * Edits the album, artist, title, track and year tags of one song, the first of the media store
 * ids passed in the intent. onCreate fills the five fields from that song's library row and keeps
 * its file path. Save in the menu checks the fields and writes the tags to the file in an
 * AsyncTask, pausing playback before and calling MusicUtils.openCurrent after. Only when the write
 * succeeds is the library row updated with the new values. Colors come from shared preferences,
 * and the adView field is handed to parasHelp.loadad and paused, resumed or destroyed when
 * non-null.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.activity;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import obsarix.mp3player.mp3cutter.ringtonemaker.MusicUtils;
import obsarix.mp3player.mp3cutter.ringtonemaker.MyApplication;
import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import obsarix.mp3player.mp3cutter.ringtonemaker.abyutils;
import obsarix.mp3player.mp3cutter.ringtonemaker.extras.MusicMetaData;
import obsarix.mp3player.mp3cutter.ringtonemaker.extras.colorUtils;
import obsarix.mp3player.mp3cutter.ringtonemaker.extras.parasHelp;

public class Activity_EditTag extends AppCompatActivity {
    private EditText albumEdit;
    private EditText artistEdit;
    private SharedPreferences prefs;
    private EditText titleEdit;
    private EditText trackEdit;
    private EditText yearEdit;
    /**
     * Starts empty and is replaced by the DATA column in onCreate; save turns it into the path
     * passed to the tag writer and used to match the library row.
     */
    private String filePath = "";
    /**
     * Only element 0 is read; an empty array makes songIds[0] throw inside the try in onCreate,
     * which is caught, so the fields stay blank.
     */
    private long[] songIds;
    private AdView adView;
    /**
     * Stays null below API 19 or when tint setup throws; setColors checks for null before tinting.
     */
    private SystemBarTintManager tintManager;

    /**
     * Reloads the ad for the new configuration, since this activity handles the change itself
     * instead of being recreated.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        parasHelp.loadad(this, adView);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.act_tag_edit);
        setTitle(getString(R.string.editag));
        prefs = PreferenceManager.getDefaultSharedPreferences(this);


        songIds=getIntent().getExtras().getLongArray("items");

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setElevation(0f);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        albumEdit = findViewById(R.id.edt_album);
        artistEdit = findViewById(R.id.edt_artist);
        titleEdit = findViewById(R.id.edt_title);
        trackEdit = findViewById(R.id.edt_track);
        yearEdit = findViewById(R.id.edt_year);

        Cursor c = null;
        try {
            // Any exception while reading the row lands in the catch below, which closes the
            // cursor if it was opened.
            c = MusicUtils.getSongDetailsCurFrmId(this, songIds[0]);
            if (c != null) {
                if (c.moveToFirst()) {
                    albumEdit.setText(c.getString(c.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM)));
                    artistEdit.setText(c.getString(c.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST)));
                    titleEdit.setText(c.getString(c.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE)));
                    trackEdit.setText(c.getString(c.getColumnIndex(MediaStore.Audio.AudioColumns.TRACK)));
                    yearEdit.setText(c.getString(c.getColumnIndex(MediaStore.Audio.AudioColumns.YEAR)));
                    filePath = c.getString(c.getColumnIndex(MediaStore.Audio.AudioColumns.DATA));
                    try
                    {
                        // On Lollipop and up, a warning naming the file is shown when its path
                        // starts with the secondary storage directory; failures here only skip the
                        // warning.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        {
                            String secSt = abyutils.getDirectory("SECONDARY_STORAGE");
                            if(secSt!=null && filePath.startsWith(secSt)){
                                TextView textView = findViewById(R.id.txt_warning);
                                textView.setText(getString(R.string.movefiletosd)+ " ("+filePath+")");
                                textView.setVisibility(View.VISIBLE);
                            }

                        }
                    }
                    catch (Exception e)
                    {e.printStackTrace();}

                }
                // Closes the cursor on the normal path, whether or not a row was found.
                c.close();
            }

        } catch (Exception e) {
            if (c != null) {
                c.close();
            }
            e.printStackTrace();

        }

        // On API 19 and up the status bar is made translucent, and the content view is padded by
        // the bar insets from SystemBarTintManager so it stays clear of the bars; the left padding
        // is 0.
        if (android.os.Build.VERSION.SDK_INT >= 19) {
            try {
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                tintManager = new SystemBarTintManager(this);
                tintManager.setStatusBarTintEnabled(true);
                tintManager.setNavigationBarTintEnabled(true);
                SystemBarTintManager.SystemBarConfig config = tintManager
                        .getConfig();
                findViewById(android.R.id.content).setPadding(0,
                        config.getPixelInsetTop(false), config.getPixelInsetRight(), config.getPixelInsetBottom());
            }  catch (Exception e ) {
                e.printStackTrace();
            }

        }
        // Runs after tintManager is set up, so the bar tint picks up the stored primary color.
        setColors();
        parasHelp.loadad(this,adView);

    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.men_tag_edit, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Frees the ad view when the activity goes away.
        if(adView!=null)
            adView.destroy();
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The up arrow closes the screen without saving.
            case android.R.id.home:
                finish();
                handled = true;
                break;
            case R.id.action_save:
                try {
                    // Album, artist and title are required; track and year may be left empty.
                    if (albumEdit.getText().length() > 0 && artistEdit.getText().length() > 0 && titleEdit.getText().length() > 0) {
                        String p = MusicUtils.getExactPath(this, filePath);
                        // Track is parsed when non-empty, else 0; year only when exactly four
                        // characters, else 0. For example, year "95" becomes 0 and "1995" becomes
                        // 1995. Text that isn't a number throws NumberFormatException, which the
                        // outer catch logs, so nothing is saved.
                        final MusicMetaData data = new MusicMetaData(artistEdit.getText().toString(), albumEdit.getText().toString(),
                                titleEdit.getText().toString(), null, p, -1, Integer.parseInt(trackEdit.getText().toString().length()>0?trackEdit.getText().toString():"0"),
                                Integer.parseInt(yearEdit.getText().toString().length()==4?yearEdit.getText().toString():"0"));
                        // Filled below, and put into the library row only after the file holds the tags.
                        final ContentValues values = new ContentValues();
                        new AsyncTask<Object, Object, Object>()
                        {
                            // Created in onPreExecute and dismissed in onPostExecute, so it covers
                            // the whole file write.
                            AlertDialog progressDialog;

                            @Override
                            protected final Object doInBackground(Object[] objArr)
                            {
                                try
                                {
                                    // Returns TRUE only when updateMusicMetadata reports success;
                                    // the toast is posted to the UI thread because this runs in
                                    // the background. Any other outcome returns null, which keeps
                                    // onPostExecute from touching the library.
                                    if(abyutils.updateMusicMetadata(Activity_EditTag.this, data)) {
                                        runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public final void run() {
                                                Toast.makeText(Activity_EditTag.this, R.string.tageditsuccess, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        return Boolean.TRUE;
                                    }
                                }
                                catch(Exception e)
                                {e.printStackTrace();}
                                catch(Throwable throwable)
                                {throwable.printStackTrace();}
                                return null;
                            }

                            @Override
                            protected final void onPostExecute(Object obj)
                            {
                                if(progressDialog!=null){
                                    progressDialog.dismiss();
                                }
                                try {
                                    // The row is matched by its DATA column equal to the exact
                                    // path p, not by the song id.
                                    if (Boolean.TRUE.equals(obj))
                                        getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, MediaStore.Audio.Media.DATA + "=?", new String[]{p});
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    // Called after every run, success or not, to follow the pause
                                    // in onPreExecute.
                                    MusicUtils.openCurrent();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                super.onPostExecute(obj);
                            }

                            @Override
                            protected final void onPreExecute() {
                                super.onPreExecute();

                                try {
                                    // Playback is paused before the file is rewritten; errors are
                                    // logged and the save goes on.
                                    MusicUtils.pause();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                AlertDialog.Builder dialog = new AlertDialog.Builder(Activity_EditTag.this, R.style.MyAlertDialogStyle);
                                dialog.setTitle(getString(R.string.loading));
                                // Not cancelable, so the dialog can't be dismissed while the write
                                // is running.
                                dialog.setCancelable(false);
                                progressDialog = dialog.create();
                                progressDialog.show();
                            }
                        }.execute(new Object[]{});
                        // These values are read in onPostExecute, which runs after this method
                        // returns, and only when the file write succeeded.
                        values.put(MediaStore.Audio.Media.TITLE, titleEdit.getText().toString().length()>0?titleEdit.getText().toString():" ");
                        values.put(MediaStore.Audio.Media.ARTIST, artistEdit.getText().toString().length()>0?artistEdit.getText().toString():" ");
                        values.put(MediaStore.Audio.Media.ALBUM, albumEdit.getText().toString().length()>0?albumEdit.getText().toString():" ");
                        // Year goes into the row when it has four or more characters, for example
                        // "2004" as 2004; track goes in whenever it is non-empty.
                        if(yearEdit.getText().toString().length()>3) {
                            values.put(MediaStore.Audio.Media.YEAR, Integer.parseInt(yearEdit.getText().toString()));
                        }
                        if(trackEdit.getText().toString().length()>0) {
                            values.put(MediaStore.Audio.Media.TRACK, Integer.parseInt(trackEdit.getText().toString()));
                        }
                    } else {
                        // Shown when any required field is empty; no task is started.
                        Toast.makeText(this, getString(R.string.fieldsempty), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The save item counts as handled even when validation or parsing failed.
                handled = true;

                break;
            default:
                // Other items go to the default handling.
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onPause() {
        // Pauses the ad with the activity when the view exists.
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the ad after the activity comes back.
        if (adView != null)
            adView.resume();
    }

    /**
     * Reads the primary and secondary colors from preferences, falling back to colorPrimary and
     * textColorPrimary, and stores them through MyApplication's setters. The action bar gets the
     * primary color and the system bar tint gets it darkened by 0.2 via colorUtils.
     */
    public void setColors() {
        int primaryColor = prefs.getInt(getString(R.string.key_primarycolor), getResources().getColor(R.color.colorPrimary));
        int secondaryColor = prefs.getInt(getString(R.string.key_secondarycolor), getResources().getColor(R.color.textColorPrimary));
        MyApplication.setPrimColor(primaryColor);
        MyApplication.setSecColor(secondaryColor);
        ColorDrawable colorDrawable = new ColorDrawable(primaryColor);
        getSupportActionBar().setBackgroundDrawable(colorDrawable);

        // Keeps the action bar flat on Lollipop and up, as onCreate does, so no shadow appears
        // under the recolored bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setElevation(0f);

        }
        if(tintManager!=null)
            tintManager.setTintColor(colorUtils.darken(primaryColor, 0.2));

    }
}
