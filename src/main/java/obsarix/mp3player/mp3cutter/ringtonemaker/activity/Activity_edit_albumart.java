/*
 * Shows the album art of one song, lets the user tag the song with an image picked from the
 * gallery, and saves the current art as a PNG. onCreate takes the first id in the "items" extra
 * and looks up that song's row. From it, it fills songPath and albumId, which every later art URI
 * and update depends on. The edit button starts a picker with request code 19. onActivityResult
 * then runs a background task: it writes the image into the file's metadata, stores a 600x600 copy
 * through extractArt, and re-points the album's MediaStore art row with changeTrackAlbumArt before
 * redisplaying. Back and home both finish with RESULT_OK and a "result" extra.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.activity;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import obsarix.mp3player.mp3cutter.ringtonemaker.MusicUtils;
import obsarix.mp3player.mp3cutter.ringtonemaker.MyApplication;
import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import obsarix.mp3player.mp3cutter.ringtonemaker.abyutils;
import obsarix.mp3player.mp3cutter.ringtonemaker.extras.ArtworkUtils;
import obsarix.mp3player.mp3cutter.ringtonemaker.extras.MusicMetaData;
import obsarix.mp3player.mp3cutter.ringtonemaker.extras.colorUtils;
import obsarix.mp3player.mp3cutter.ringtonemaker.extras.parasHelp;

/**
 * This activity displays the album art of the selected song
 * and lets the user change it or save it as an image
 *
 */


public class Activity_edit_albumart extends AppCompatActivity {
    /**
     * Base URI of the album art table; the art of one album is this URI followed by its albumId,
     * built here with withAppendedId and elsewhere by string concatenation.
     */
    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");
    private ImageView artView;
    private ImageLoader imageLoader;
    /**
     * Read in onCreate from the first element of the "items" long array; it stays 0 when that
     * extra is missing.
     */
    private long trackId;
    /**
     * Filled from the song's cursor row in onCreate; if no row is found it stays 0, and every art
     * URI then points at album 0.
     */
    private long albumId;
    /**
     * Empty until onCreate resolves the song's row through MusicUtils.getExactPath; it is handed
     * to MusicMetaData when the song is tagged.
     */
    private String songPath = "";
    private AdView adView;
    private SharedPreferences prefs;
    /**
     * Created only on API 19 and above, so setColors checks it for null before tinting.
     */
    private SystemBarTintManager tintManager;

    // Scales the given image to 600x600, stores it as a png image in the
    // ".art_works" directory and returns the path of that png
    private String extractArt(String imagePath) {
        // Stays null if any step below throws, so a null return means failure to the caller.
        String artPath = null;

        FileOutputStream fos = null;
        try {
            Bitmap bm = BitmapFactory.decodeFile(imagePath);
            // extractThumbnail scales the image so its shorter side fits and then crops the
            // centre; for example, 1200x800 becomes 900x600 and then the middle 600x600. A null
            // input from an unreadable file gives null, which the next check catches.
            bm = ThumbnailUtils.extractThumbnail(bm, 600, 600);

            if (bm == null)
                return null;

            String DirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.art_works";
            File dir = new File(DirPath);
            if (!dir.exists())
                dir.mkdirs();

            // The name is a timestamp to the second, so two calls within the same second produce
            // the same name and the second file overwrites the first.
            String fileName = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
            File mfile = new File(dir, fileName + ".png");
            fos = new FileOutputStream(mfile);

            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
            // Registers the new file with the media scanner so that MediaStore can see it.
            MusicUtils.scanMedia(this, mfile);
            artPath = mfile.getAbsolutePath();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the stream even when decoding or compressing throws.
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return artPath;
    }

    // Removes previous album art and put new one in MediaStore database
    public void changeTrackAlbumArt(String art) {
        ContentValues values = new ContentValues();

        ContentResolver res = this.getContentResolver();
        // The album's old art row is deleted first, so the insert below leaves a single row for
        // this album, pointing at the new file.
        res.delete(ContentUris.withAppendedId(ALBUM_ART_URI, albumId), null, null);
        values.put("album_id", albumId);
        values.put("_data", art);
        // Runs on the AsyncTask's background thread, since this is called from doInBackground.
        res.insert(ALBUM_ART_URI, values);
    }

    // On selection of an image, audio file is tagged with the image and
    // UI gets refreshed to display newly selected
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        System.out.println("working activity result");
        // 19 matches the request code sent by the edit button's picker, so results from other
        // requests are ignored here.
        if (requestCode == 19 && resultCode == RESULT_OK && data != null) {
            try {
                // Turns the picked content URI into a file path; if it yields null, new File
                // throws a NullPointerException, and the outer catch shows the failure toast.
                final String path = abyutils.getRealPathFromURI(this, data.getData());

                final File file = new File(path);
                if (!file.exists())
                    Toast.makeText(this, getResources().getString(R.string.filenotfound), Toast.LENGTH_LONG).show();
                else {
                    new AsyncTask<Object, Object, Object>() {
                        ProgressDialog progressDialog;

                        @Override
                        protected final Object doInBackground(Object... params) {
                            if (file != null) {
                                // Only the image file, songPath and albumId are filled in; the
                                // other arguments are null or 0.
                                final MusicMetaData data = new MusicMetaData(null, null, null, file, songPath, albumId, 0, 0);
                                try {
                                    // A failed metadata write is only logged, so the MediaStore
                                    // art step below still runs. Catching Throwable also covers
                                    // errors such as OutOfMemoryError.
                                    abyutils.updateMusicMetadata(Activity_edit_albumart.this, data);
                                } catch (final Exception e) {
                                    e.printStackTrace();
                                } catch (final Throwable e) {
                                    e.printStackTrace();
                                }
                                try {
                                    // Decodes the picked image again, independently of the
                                    // metadata write.
                                    final String art = extractArt(path);
                                    // no art saved: the album keeps its old art row
                                    if (art != null)
                                        changeTrackAlbumArt(art);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                            // onPostExecute ignores this value.
                            return true;
                        }

                        @Override
                        protected final void onPostExecute(final Object unused) {
                            // The dialog was created in onPreExecute, which runs on the UI thread
                            // before doInBackground, so it is set by the time this runs.
                            progressDialog.cancel();
                            // Checks whether the album now has art at all. The failure toast does
                            // not skip the reload below, so the view shows whatever art remains.
                            if (!ArtworkUtils.isArtAvail(Activity_edit_albumart.this, albumId))
                                Toast.makeText(Activity_edit_albumart.this, getResources().getString(R.string.failed), Toast.LENGTH_LONG).show();
                            ImageLoader.getInstance().displayImage("content://media/external/audio/albumart/" + albumId, artView);
                        }

                        @Override
                        protected final void onPreExecute() {
                            progressDialog = new ProgressDialog(Activity_edit_albumart.this);
                            progressDialog.setTitle(getResources().getString(R.string.loading));
                            progressDialog.setMessage(getResources().getString(R.string.loading));
                            progressDialog.show();
                        }
                    }.execute();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.failed), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Calls parasHelp.loadad with the same adView field that onCreate uses.
        parasHelp.loadad(this, adView);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.imageLoader = ImageLoader.getInstance();
        setContentView(R.layout.act_art_edit);
        setTitle(getString(R.string.editag));
        final Intent intent = getIntent();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            // Only the first id is used. Missing extras or an empty array throw and trigger
            // finish(), but onCreate still runs to the end with trackId 0.
            trackId = intent.getExtras().getLongArray("items")[0];
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        artView = (ImageView) findViewById(R.id.img_art);

        // Opens image selection dialog when EditAlbumArt button is clicked
        ((Button) findViewById(R.id.btn_editart)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                // Opens a picker over external images; the choice comes back to onActivityResult
                // with request code 19.
                final Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                startActivityForResult(intent, 19);
            }
        });

        // Stores current image for the selected song in external directory
        //"artwork" using PNG format
        ((Button) findViewById(R.id.btn_saveart)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                // Loads the album's current art with abyutils.options; a null bitmap means nothing
                // could be loaded, which gives the failure toast.
                imageLoader.loadImage("content://media/external/audio/albumart/" + albumId, abyutils.options, new SimpleImageLoadingListener() {
                    @Override
                    public final void onLoadingComplete(final String imageUri, final View view, final Bitmap bitmap) {
                        if (bitmap == null)
                            Toast.makeText(Activity_edit_albumart.this, R.string.failed, Toast.LENGTH_SHORT).show();
                        else {
                            FileOutputStream fos = null;
                            try {
                                // Unlike the dot-prefixed ".art_works" directory used by
                                // extractArt, this directory is not hidden, so saved art shows up
                                // for the user.
                                final String DirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/artwork";
                                final File dir = new File(DirPath);
                                if (!dir.exists())
                                    dir.mkdirs();

                                String fileName = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
                                final File mfile = new File(dir, fileName + ".png");
                                fos = new FileOutputStream(mfile);
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                MusicUtils.scanMedia(Activity_edit_albumart.this, mfile);
                                // Reached only if creating and writing the file did not throw, so
                                // the toast confirms a real write.
                                Toast.makeText(Activity_edit_albumart.this, R.string.saved_artwork, Toast.LENGTH_LONG).show();
                            } catch (final Exception e) {
                                e.printStackTrace();
                            } finally {
                                if (fos != null) {
                                    try {
                                        fos.close();
                                    } catch (final Exception e1) {
                                        e1.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                });
            }
        });
        Cursor cursor = null;
        try {
            // Looks up the song's row by the trackId taken from the intent.
            cursor = MusicUtils.getSongDetailsCurFrmId(this, trackId);

            if (cursor != null) {
                if (cursor.moveToFirst()) {

                    String dataPath = cursor.getString(cursor.getColumnIndex
                            (MediaStore.Audio.Media.DATA));
                    try {
                        // On API 21 and above, a warning is shown when the song lives under the
                        // directory that abyutils.getDirectory gives for SECONDARY_STORAGE. The
                        // warning includes the song's path.
                        if (Build.VERSION.SDK_INT >= 21) {
                            String secondaryStorage = abyutils.getDirectory("SECONDARY_STORAGE");
                            if (secondaryStorage != null && dataPath.startsWith(secondaryStorage)) {
                                TextView txt_warning = (TextView) findViewById(R.id.txt_warning);
                                txt_warning.setText(getString(R.string.movefiletosd) + "  (" + dataPath +
                                        ")");
                                txt_warning.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // songPath must be set here because the background tagging task in
                    // onActivityResult reads it.
                    songPath = MusicUtils.getExactPath(Activity_edit_albumart.this,
                            dataPath);
                    // albumId read here keys both the displayed art and every later MediaStore art
                    // change.
                    albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID));
                    imageLoader.displayImage("content://media/external/audio/albumart/" + albumId, artView);
                }
                // Closed after reading; the catch below closes it instead if an exception
                // interrupts the reads.
                cursor.close();
            }
        } catch (Exception e) {
            if (cursor != null) {

                cursor.close();
            }
            e.printStackTrace();
        }
        if (Build.VERSION.SDK_INT >= 19) {
            try {
                // The translucent status bar lets content draw under the system bars. The padding
                // below then insets the content by the top, right and bottom bar sizes, with the
                // top inset taken without the action bar.
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                tintManager = new SystemBarTintManager(this);
                tintManager.setStatusBarTintEnabled(true);
                tintManager.setNavigationBarTintEnabled(true);
                SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();
                findViewById(android.R.id.content).setPadding(0, config.getPixelInsetTop(false), config.getPixelInsetRight(), config.getPixelInsetBottom());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Called after tintManager may have been created, so the status bar tint can be applied.
        setColors();
        parasHelp.loadad(this, adView);
    }

    @Override
    protected void onDestroy() {
        // The ad view follows the activity lifecycle: it is paused, resumed and finally destroyed
        // here, each only when the field is set.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Sets RESULT_OK with the "result" extra and finishes, then still passes the key on to
        // super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("result", "hihi");
            setResult(RESULT_OK, returnIntent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    // Handles the home button of the action bar

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's home button returns the same result as the back key.
            case android.R.id.home: {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("result", "hihi");
                setResult(RESULT_OK, returnIntent);
                finish();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    public void setColors() {
        // Both colours come from preferences, falling back to the colour resources. They are
        // stored in MyApplication as well as applied to this screen.
        int primary = prefs.getInt(getString(R.string.key_primarycolor), getResources().getColor(R.color.colorPrimary));
        int second = prefs.getInt(getString(R.string.key_secondarycolor), getResources().getColor(R.color.textColorPrimary));
        MyApplication.setPrimColor(primary);
        MyApplication.setSecColor(second);

        ColorDrawable cd = new ColorDrawable(primary);
        getSupportActionBar().setBackgroundDrawable(cd);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setElevation(0);
        }

        if (tintManager != null) {
            // The system bars are tinted with the primary colour darkened by colorUtils.darken
            // with 0.2.
            tintManager.setTintColor(colorUtils.darken(primary, 0.2));
        }
    }
}
