/*
 * Mostly stateless static helpers shared by the screens. The only state is the image-loader option
 * objects, built once when the class loads. writeTags is the one helper with several steps: it
 * reads the audio file with jaudiotagger, applies the request field by field (setText decides
 * between keep, clear and set), and writes everything back with a single commit.
 */
package app.music.mediastore;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.AndroidArtwork;

import java.io.File;
import java.util.Locale;

import app.audio.player.core.model.EditRequest;
import imageloader.AppConstants;

/** Helpers shared by the screens. */
public class ActivityHelper {

    /** The image loader's default options (MyApplication), cached in memory and on disk. */
    public static DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).build();

    /** Album art of the floating preview: a song without art clears the previous cover. */
    public static DisplayImageOptions albumArtOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).resetViewBeforeLoading(true).build();

    /** The same album-art options for the lists' loader. */
    public static AppConstants constants = new AppConstants(albumArtOptions);

    /** The extensions the cutter (SoundFile) reads. */
    private static final String[] CUTTER_EXTENSIONS = {"mp3", "wav"};

    /**
     * True when no load is pending: the task is null or finished. The screens handle their
     * events ("filedel", ...) only then, so a running load is not started twice.
     */
    public static boolean isFinished(AsyncTask task) {
        // A PENDING or RUNNING task gives false.
        return task == null || task.getStatus() == AsyncTask.Status.FINISHED;
    }

    /** Called when a screen opens its action mode: hides the keyboard the bar would sit under. */
    public static void onActionModeStarted(Activity activity) {
        if (activity == null) return;
        // Null when no view has focus; there is then no window token to hide the keyboard from.
        View focus = activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focus != null && imm != null) imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    /** dp in pixels, on the system's display metrics (for views built without a context). */
    public static int dpToPx(int dp) {
        // Truncated by the int cast. Example: at density 1.5, 3 dp is 4.5 px and becomes 4; at
        // density 2.0, 16 dp is 32.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    public static int dpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static boolean isRtl(Resources resources) {
        return resources.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /** Whether the cutter can open the file, by its extension (any case). */
    public static boolean isSupportedFile(String path) {
        if (path == null) return false;
        // Only the text after the last dot counts. "song.MP3" gives "mp3" and is accepted; a name
        // ending in a dot gives "" and is refused; a dot in a folder name gives something like
        // "v2/song", which is refused.
        int dot = path.lastIndexOf('.');
        if (dot < 0) return false;
        String ext = path.substring(dot + 1).toLowerCase(Locale.ROOT);
        for (String e : CUTTER_EXTENSIONS) {
            if (e.equals(ext)) return true;
        }
        return false;
    }

    /**
     * True when the file can be changed (renamed, deleted, tagged) through java.io.File, so the
     * callers use File; false (a removable SD card) sends them to the storage-access grant.
     */
    public static boolean needsDocumentAccess(String path) {
        // A null path is false, and so is a path whose file cannot be written.
        return path != null && new File(path).canWrite();
    }

    /**
     * Writes the request into the file's tag: a null text or a 0 number leaves that field as it
     * is, an empty text clears it, an artwork file replaces the embedded art. True once written.
     */
    public static boolean writeTags(EditRequest request) throws Exception {
        // Read or commit failures are thrown to the caller, so true is returned only after the
        // commit has succeeded.
        AudioFile audioFile = AudioFileIO.read(new File(request.filePath));
        // A file without any tag gets the format's default tag, so the fields below always have a
        // tag to go into.
        Tag tag = audioFile.getTagOrCreateAndSetDefault();
        setText(tag, FieldKey.TITLE, request.title);
        setText(tag, FieldKey.ARTIST, request.artist);
        setText(tag, FieldKey.ALBUM, request.album);
        setText(tag, FieldKey.COMPOSER, request.composer);
        // Track and year are stored as text fields.
        if (request.track > 0) tag.setField(FieldKey.TRACK, String.valueOf(request.track));
        if (request.year > 0) tag.setField(FieldKey.YEAR, String.valueOf(request.year));
        if (request.artwork != null) {
            // The old art is deleted first, so the new image replaces the embedded pictures
            // instead of being added next to them.
            tag.deleteArtworkField();
            // Android has no javax.imageio: the artwork is embedded as the file's bytes.
            tag.setField(AndroidArtwork.createArtworkFromFile(request.artwork));
        }
        // Nothing reaches the file until this commit; every change above is made only in memory.
        audioFile.commit();
        return true;
    }

    private static void setText(Tag tag, FieldKey key, String value) throws Exception {
        // Null means "not edited" and leaves the field alone, while an empty string deletes it.
        if (value == null) return;
        if (value.isEmpty()) tag.deleteField(key);
        else tag.setField(key, value);
    }
}
