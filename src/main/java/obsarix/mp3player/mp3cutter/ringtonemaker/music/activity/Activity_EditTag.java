/*
 * Edits the text tags and cover art of one song, identified by the path and id passed in the
 * launching intent. onCreate fills the form from the file's tags, read with jaudiotagger, and
 * looks up the album id in the media store. Tapping the art or its button starts a gallery pick,
 * whose image goes to uCrop, and the cropped file is handed to TagWriteTask. Saving builds an
 * EditRequest for TagSaveTask and also updates the media store row directly. The cropped flag
 * decides whether leaving the screen reports RESULT_OK to the caller.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.music.activity;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;


import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.yalantis.ucrop.UCropActivity;

import app.music.mediastore.ActivityHelper;
import app.music.mediastore.MusicUtils;
import app.audio.player.core.model.EditRequest;
import app.audio.tasks.TagSaveTask;
import app.audio.tasks.TagWriteTask;

import org.jaudiotagger.audio.AudioFileIO;

import app.util.MediaUtils;

import imageloader.AlbumArtLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import obsarix.mp3player.mp3cutter.ringtonemaker.activity.AdActivity;

import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

public class Activity_EditTag
  extends AdActivity
  implements View.OnClickListener
{
  public final String className = getClass().getSimpleName();
  /**
   * Set once a uCrop result arrives; finishWithResult reads it to decide whether the caller gets
   * RESULT_OK.
   */
  public boolean cropped = false;
  public AlbumArtLoader imageLoader;
  public ImageView artView;
  /**
   * Stays -1 only if reading the extras throws; a missing key reads as 0. Either value fails the
   * songId > 0 check in onCreate, which skips the album lookup.
   */
  public long songId = -1L;
  public TextInputLayout artistInput, albumInput, titleInput, yearInput, trackInput, composerInput;
  public SharedPreferences prefs;
  /**
   * Raw path from the intent. It goes through MusicUtils.resolveDataPath before tags are read or
   * written, while the document-access check and the warning text use it as is.
   */
  public String songPath = "";
  /**
   * Read from the album_id column in onCreate and left at 0 when the lookup finds nothing, which
   * suppresses the art display. updateAlbumArt keys its media store row and preference on it.
   */
  public long albumId;


  /**
   * Only when art was cropped does the caller receive RESULT_OK with a result extra. Otherwise
   * nothing is set here, so the caller gets the platform default canceled result unless one was
   * set elsewhere.
   */
  public final void finishWithResult()
  {
    if (cropped)
    {
      Intent resultIntent = new Intent();
      resultIntent.putExtra("result", "hihi");
      setResult(RESULT_OK, resultIntent);
    }
    finish();
  }

  /**
   * Any other request code, or any non-OK result, is ignored, so cancelling the picker or the
   * cropper changes nothing and leaves cropped as it was.
   */
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == RESULT_OK)
    {
      // 19: image picked from the gallery, hand it to uCrop
      if (requestCode == 19)
      {
        Uri imageUri = data.getData();
        if (imageUri != null)
        {
          // Every crop writes to the same cache file, so each new crop overwrites the previous
          // output.
          Uri destinationUri = Uri.fromFile(new File(getCacheDir(), "SampleCropImage.jpg"));
          Intent intent = new Intent();

          Bundle args = new Bundle();
          args.putParcelable("com.yalantis.ucrop.InputUri", imageUri);
          args.putParcelable("com.yalantis.ucrop.OutputUri", destinationUri);

          Bundle extras = new Bundle();
          // Asks uCrop for JPEG output at quality 90, with its bottom controls hidden and a free
          // aspect ratio.
          extras.putString("com.yalantis.ucrop.CompressionFormatName", Bitmap.CompressFormat.JPEG.name());
          extras.putInt("com.yalantis.ucrop.CompressionQuality", 90);
          extras.putBoolean("com.yalantis.ucrop.HideBottomControls", true);
          extras.putBoolean("com.yalantis.ucrop.FreeStyleCrop", true);

          // The options are merged into the bundle that holds the URIs, so a single putExtras call
          // carries everything.
          args.putAll(extras);

          intent.setClass(this, UCropActivity.class);
          intent.putExtras(args);

          startActivityForResult(intent, 69);
        }
      }
      // 69: uCrop finished, write the cropped image into the tag
      else if (requestCode == 69)
      {
        Uri fromFile = data.getParcelableExtra("com.yalantis.ucrop.OutputUri");
        // Marked before the file is checked or written, so the caller gets RESULT_OK even if the
        // image is missing or the write throws.
        cropped = true;
        try
        {
          String path = fromFile.getPath();
          // This local shadows the field with the resolved path; the field keeps its raw value.
          String songPath = MusicUtils.resolveDataPath(this, this.songPath);
          File img = new File(path);
          if (!img.exists()) {
            Toast.makeText(this, getResources().getString(R.string.filenotfound), Toast.LENGTH_LONG).show();
          } else {
            new TagWriteTask(this, img, songPath, path).execute();
          }
        }
        catch (Exception localException) {
          localException.printStackTrace();
          Toast.makeText(this, getString(R.string.failed), Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * Only the edit-art button and the art image react. Both open a gallery picker limited to
   * images, whose result comes back as request 19.
   */
  public void onClick(View view)
  {
    int id = view.getId();
    if (id != R.id.btn_editart)
    {
      if (id != R.id.img_art) {
        return;
      }
    }
    try
    {
      Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
      intent.setType("image/*");
      startActivityForResult(intent, 19);
    }
    catch (Exception localException)
    {
      // If no app can handle the pick intent, the exception is only logged and nothing opens.
      localException.printStackTrace();
    }
  }

  public void onConfigurationChanged(Configuration configuration)
  {
    super.onConfigurationChanged(configuration);
    adHelper.loadAds(false, true, true);
  }
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    Cursor cursor = null;
    setContentView(R.layout.page_tagedit);
    setTitle(getString(R.string.editag));
    prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // The parameter is reused to hold the intent extras; the saved state is not read after
    // super.onCreate.
    bundle = getIntent().getExtras();
    try
    {
      songPath = bundle.getString("song_PATH");
      songId = bundle.getLong("song_id");
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
      // finish only takes effect after onCreate returns, so the rest of the method still runs with
      // the field defaults.
      finish();
    }
    setSupportActionBar(findViewById(R.id.toolbar));
    getSupportActionBar().setElevation(0.0F);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);
    imageLoader = AlbumArtLoader.getInstance();
    artView = findViewById(R.id.img_art);
    albumInput = findViewById(R.id.edt_album);
    artistInput = findViewById(R.id.edt_artist);
    titleInput = findViewById(R.id.edt_title);
    trackInput = findViewById(R.id.edt_track);
    yearInput = findViewById(R.id.edt_year);
    composerInput = findViewById(R.id.edt_composer);
    ((FloatingActionButton)findViewById(R.id.btn_editart)).setOnClickListener(this);
    artView.setOnClickListener(this);

    try
    {
      // The album id comes from the first row's album_id column, and the cursor is closed as soon
      // as it has been read.
      if (songId > 0L)
      {
        cursor = MusicUtils.querySongDetails(this, songId);
        if (cursor != null)
        {
          if (cursor.moveToFirst()) {
            albumId = cursor.getLong(cursor.getColumnIndex("album_id"));
          }
          cursor.close();
        }
      }
      // title starts as the resolved file path. It is then replaced by the tag title or, if
      // reading that fails, by a name cut from this path.
      String title = MusicUtils.resolveDataPath(this, songPath);
      try
      {
        // Each field below is read in its own try block, so one failing field leaves only its
        // input blank. With a null tag every getFirst throws, and only the title gets a fallback
        // value.
        Tag tag = AudioFileIO.read(new File(title)).getTag();
        try
        {
          String album = tag.getFirst(FieldKey.ALBUM);
          albumInput.getEditText().setText(album);
        }
        catch (Exception e1)
        {
          e1.printStackTrace();
        }
        try
        {
          String artist = tag.getFirst(FieldKey.ARTIST);
          artistInput.getEditText().setText(artist);
        }
        catch (Exception localException22)
        {
          localException22.printStackTrace();
        }
        try
        {
          title = tag.getFirst(FieldKey.TITLE);
        }
        catch (Exception e)
        {
          // Fall back to the file name without its extension
          if (title != null)
          {
            try
            {
              if (title.contains("/"))
              {
                // For /music/My%20Song.mp3 the slice between the last slash and the last dot is
                // My%20Song, which decoding turns into My Song. A path with no slash keeps the
                // whole string. If the last dot comes before the last slash, substring throws and
                // the title becomes empty.
                title = title.substring(title.lastIndexOf("/") + 1, title.lastIndexOf("."));
                try
                {
                  title = URLDecoder.decode(title, "UTF-8");
                }
                catch (UnsupportedEncodingException unsupportedEncodingException)
                {
                  unsupportedEncodingException.printStackTrace();
                }
              }
            }
            catch (Exception exception2)
            {

              exception2.printStackTrace();
              title = "";
            }
          }
          else
          {
            title = "";
          }
          e.printStackTrace();
        }
        try
        {
          String track = tag.getFirst(FieldKey.TRACK);
          trackInput.getEditText().setText(track);
        }
        catch (Exception localException32)
        {
          localException32.printStackTrace();
        }
        try
        {
          String year = tag.getFirst(FieldKey.YEAR);
          yearInput.getEditText().setText(year);
        }
        catch (Exception localException42)
        {
          localException42.printStackTrace();
        }
        try
        {
          String composer = tag.getFirst(FieldKey.COMPOSER);
          composerInput.getEditText().setText(composer);
        }
        catch (Exception localException52)
        {
          localException52.printStackTrace();
        }
        // The title is filled last, after the fallback has had a chance to replace it.
        titleInput.getEditText().setText(title);
      }
      catch (Exception localException6)
      {
        localException6.printStackTrace();

      }
      // Art is loaded through the album-art content URI only when the lookup produced a positive
      // album id.
      if (albumId > 0L) {
        imageLoader.displayAlbumArt(prefs, albumId, "content://media/external/audio/albumart/" + albumId, artView);
      }
      try
      {
        // The move-to-SD warning, followed by the raw path, appears only when needsDocumentAccess
        // returns false; otherwise the view keeps its layout state.
        if (!ActivityHelper.needsDocumentAccess(songPath))
        {
          TextView warningView = findViewById(R.id.txt_warning);
          warningView.setText(getString(R.string.movefiletosd) + "  (" + songPath + ")");
          warningView.setVisibility(View.VISIBLE);
        }
      }
      catch (Exception localException7)
      {
        localException7.printStackTrace();
      }
    }
    catch (Exception e)
    {
      if (cursor != null) {
        cursor.close();
      }
      e.printStackTrace();
    }

    try {
      // Same theming as the other screens: the stored primary colour or the colortheme fallback, a
      // black-to-colour gradient and a status bar darkened by 0.2.
      SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
      int colorPrimary = getResources().getColor(R.color.colortheme);
      colorPrimary = mSharedPreferences.getInt(getString(R.string.key_primarycolor), colorPrimary);
      ColorDrawable color = new ColorDrawable(Color.TRANSPARENT);
      getSupportActionBar().setBackgroundDrawable(color);
      getSupportActionBar().setElevation(0.0f);
      GradientDrawable gradient = new GradientDrawable(
              GradientDrawable.Orientation.BR_TL, new int[]{Color.BLACK, colorPrimary});
      findViewById(R.id.root_container).setBackground(gradient);
      MediaUtils.applyStatusBarColor(this, MediaUtils.darkenColor(colorPrimary, 0.2D));
    }catch (Exception e){
      e.printStackTrace();
    }


    adHelper.loadAds(false, true,true);
  }
  /**
   * Scales the image at imagePath to a 600 by 600 thumbnail and stores it in a .art_works folder
   * on external storage. It asks the media scanner to index the file and returns its absolute
   * path, or null when any step fails. An undecodable file gives a null bitmap, for which
   * extractThumbnail returns null, so the method returns before touching storage.
   */
  public static String saveThumbnail(Activity_EditTag activity, String imagePath)
  {
    String savedPath = null;
    FileOutputStream fOut = null;
    try
    {
      Bitmap thumbnail = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(imagePath), 600, 600);
      if (thumbnail == null) {
        return null;
      }
      String dirStr = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.art_works";
      File dirPath = new File(dirStr);
      if (!dirPath.exists()) {
        dirPath.mkdirs();
      }
      // The name is a timestamp at one-second resolution, so two saves in the same second target
      // the same file.
      String fileName = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
      File file = new File(dirPath, fileName + ".png");
      fOut = new FileOutputStream(file);
      thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
      MusicUtils.scanFileForMedia(activity, file, false);
      savedPath = file.getAbsolutePath();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      if (fOut != null) {
        try
        {
          fOut.close();
        }
        catch (Exception closeException)
        {
          closeException.printStackTrace();
        }
      }
    }
    return savedPath;
  }
  
  /**
   * Replaces the media store album-art row for activity.albumId with one that points at artPath,
   * then records the file URI in preferences. Each step has its own try block, so the preference
   * is still written when the delete or insert fails.
   */
  public static void updateAlbumArt(Activity_EditTag activity, Context context, String artPath)
  {
    try
    {
      ContentValues values = new ContentValues();
      ContentResolver contentResolver = activity.getContentResolver();
      Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
      contentResolver.delete(ContentUris.withAppendedId(albumArtUri, activity.albumId), null, null);
      values.put("album_id", activity.albumId);
      values.put("_data", artPath);
      new StringBuilder().append("new Uri ").append(contentResolver.insert(albumArtUri, values)).toString();
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    try
    {
      // For album id 42 the key is URI/42 and the value is the file: URI built from artPath.
      PreferenceManager.getDefaultSharedPreferences(context).edit().putString("URI/" + activity.albumId, Uri.fromFile(new File(artPath)).toString()).apply();
      return;
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
  }
  
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.page_tagedit, menu);
    return true;
  }
  
  public void onDestroy()
  {
    super.onDestroy();
  }
  
  /**
   * Back goes through finishWithResult, so a cropped image is reported to the caller just as it is
   * with the Up arrow.
   */
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // The result is set here, before super handles the key.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      finishWithResult();
    }
    return super.onKeyDown(keyCode, event);
  }
  
  /**
   * Up finishes with the crop result. Save requires a non-empty title, writes the tags through
   * TagSaveTask, then copies the text fields into the media store row that matches the resolved
   * path. Every branch of save returns true, and failures are only logged.
   */
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int id = item.getItemId();
    if (id == android.R.id.home)
    {
      finishWithResult();
      return true;
    }
    if (id != R.id.action_save) {
      return super.onOptionsItemSelected(item);
    }
    try
    {
      if (titleInput.getEditText().getText().length() <= 0)
      {
        Toast.makeText(this, getString(R.string.fieldsempty), Toast.LENGTH_SHORT).show();
        return true;
      }
      String dataPath = MusicUtils.resolveDataPath(this, songPath);
      String album;
      // A field becomes null only when its editable is null; an empty field becomes an empty
      // string.
      if (albumInput.getEditText().getText() == null) {
        album = null;
      } else {
        album = albumInput.getEditText().getText().toString();
      }

      String artist;
      if (artistInput.getEditText().getText() == null) {
        artist = null;
      } else {
        artist = artistInput.getEditText().getText().toString();
      }
      String title;
      if (titleInput.getEditText().getText() == null) {
        title = null;
      } else {
        title = String.valueOf(titleInput.getEditText().getText());
      }
      String composer;
      if (composerInput.getEditText().getText() == null) {
        composer = null;
      } else {
        composer = composerInput.getEditText().getText().toString();
      }

      // Track falls back to 0 when empty. Year falls back to 0 unless it has exactly four
      // characters: inputs 7 and 1999 give track 7 and year 1999, while a year of 99 is sent as 0.
      // Non-numeric text throws here, which skips both the task and the media store update.
      EditRequest request = new EditRequest(artist, album, title, null, dataPath, -1L, Integer.parseInt(trackInput.getEditText().getText().toString().length() > 0 ? trackInput.getEditText().getText().toString() : "0"), Integer.parseInt(yearInput.getEditText().getText().toString().length() == 4 ? yearInput.getEditText().getText().toString() : "0"), composer,  null);
      new TagSaveTask(this, request).execute();
      try
      {
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentValues values = new ContentValues();
        // An empty title, artist or album is stored in the media store as a single space.
        values.put("title", titleInput.getEditText().getText().toString().length() > 0 ? titleInput.getEditText().getText().toString() : " ");
        values.put("artist", artistInput.getEditText().getText().toString().length() > 0 ? artistInput.getEditText().getText().toString() : " ");
        values.put("album", albumInput.getEditText().getText().toString().length() > 0 ? albumInput.getEditText().getText().toString() : " ");
        // Here any year of four or more characters is written, while the EditRequest only accepts
        // exactly four.
        if (yearInput.getEditText().getText().toString().length() > 3) {
          values.put("year", Integer.parseInt(yearInput.getEditText().getText().toString()));
        }
        if (trackInput.getEditText().getText().toString().length() > 0) {
          values.put("track", Integer.parseInt(trackInput.getEditText().getText().toString()));
        }
        // Only the row whose _data equals dataPath, the same path given to TagSaveTask, is
        // updated.
        getContentResolver().update(uri, values, "_data=?", new String[] { dataPath });
        return true;
      }
      catch (Exception updateException)
      {
        updateException.printStackTrace();
        return true;
      }
    }
    catch (Exception saveException)
    {
      saveException.printStackTrace();
      return true;
    }
  }
}
