/*
 * Runs the tag editor in one test from start to end: the song's id and file path come from the
 * media store, MusicUtils.openTagEditor builds the start intent, and Activity_EditTag is built
 * from that intent. It then checks that an empty title is refused with a toast, and that a save
 * writes title and year into both the file's tags and the store row. Last, it checks that
 * TagWriteTask embeds a decodable cropped image but leaves the stored album art path alone when
 * the file is not an image.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.music.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import app.audio.tasks.TagWriteTask;
import app.music.mediastore.MusicUtils;
import host.AppHost;
import host.MediaStoreProvider;
import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import obsarix.mp3player.mp3cutter.ringtonemaker.activity.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The tag editor as MusicUtils.openTagEditor starts it on a sample song. */
@RunWith(RobolectricTestRunner.class)
public class TagEditorTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real image decoding: a file that is no image gives no bitmap
    public void editsTheTagsAndArtOfTheFile() throws Exception {
        MediaStoreProvider store = AppHost.start();
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Looks up the sample song by title to get its id and the file the editor will rewrite.
        Cursor c = store.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_id", "_data"},
                "title = ?", new String[]{"Morning Light"}, null);
        c.moveToFirst();
        long id = c.getLong(0);
        File song = new File(c.getString(1));
        c.close();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MusicUtils.openTagEditor(main, id, null);
        // The intent that openTagEditor started is captured and used to build the editor, so its
        // extras match a real launch.
        Intent intent = shadowOf(main).getNextStartedActivity();
        Activity_EditTag editor = Robolectric.buildActivity(Activity_EditTag.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Morning Light", editor.titleInput.getEditText().getText().toString());
        // The fields are filled from the song as loaded, and the looper idle above lets that load
        // finish.
        assertEquals("2019", editor.yearInput.getEditText().getText().toString());

        editor.titleInput.getEditText().setText("");
        shadowOf(editor).clickMenuItem(R.id.action_save);
        // With the title blank, saving shows the fieldsempty toast.
        assertEquals(editor.getString(R.string.fieldsempty), ShadowToast.getTextOfLatestToast());

        editor.titleInput.getEditText().setText("Evening Light");
        editor.yearInput.getEditText().setText("1999");
        shadowOf(editor).clickMenuItem(R.id.action_save);
        shadowOf(Looper.getMainLooper()).idle();
        // The tags are read straight from the file, which shows the save reached the audio file
        // and not just the store.
        Tag tag = AudioFileIO.read(song).getTag();
        assertEquals("Evening Light", tag.getFirst(FieldKey.TITLE));
        assertEquals("1999", tag.getFirst(FieldKey.YEAR));
        c = store.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"title", "year"},
                "_id = ?", new String[]{String.valueOf(id)}, null);
        c.moveToFirst();
        assertEquals("Evening Light", c.getString(0));
        // The store returns the year as the integer 1999.
        assertEquals(1999, c.getInt(1));
        c.close();

        // what the crop screen returns (request 69) goes to TagWriteTask
        File cropped = new File(app.getCacheDir(), "SampleCropImage.jpg");
        try (FileOutputStream out = new FileOutputStream(cropped)) {
            // A blank 40 by 40 JPEG at quality 90 is enough to give a decodable image.
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        new TagWriteTask(editor, cropped, song.getAbsolutePath(), cropped.getAbsolutePath()).execute();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(AudioFileIO.read(song).getTag().getFirstArtwork());

        // a crop that decodes to no image keeps the album's art
        android.net.Uri art = android.net.Uri.parse("content://media/external/audio/albumart/" + editor.albumId);
        c = store.query(art, new String[]{"_data"}, null, null, null);
        c.moveToFirst();
        String saved = c.getString(0);
        c.close();
        try (FileOutputStream out = new FileOutputStream(cropped)) {
            out.write("no image".getBytes());
        }
        new TagWriteTask(editor, cropped, song.getAbsolutePath(), cropped.getAbsolutePath()).execute();
        shadowOf(Looper.getMainLooper()).idle();
        c = store.query(art, new String[]{"_data"}, null, null, null);
        c.moveToFirst();
        assertNotNull(saved);
        // The _data path after the failed crop must equal the one saved before it.
        assertEquals(saved, c.getString(0));
        c.close();
    }
}
