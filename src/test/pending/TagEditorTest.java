package obsarix.mp3player.mp3cutter.ringtonemaker.music.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

import app.audio.tasks.TagWriteTask;
import obsarix.mp3player.mp3cutter.ringtonemaker.R;

/** The tag editor as MusicUtils.openTagEditor starts it: shows the file's tags, refuses an empty
 * title, writes title and year into the file, and embeds a cropped image as the album art. */
@RunWith(RobolectricTestRunner.class)
public class TagEditorTest {

    private static void runTasks(File f, String title) throws Exception {
        for (int k = 0; k < 200; k++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            Tag t = AudioFileIO.read(f).getTag();
            if (title != null ? title.equals(t.getFirst(FieldKey.TITLE)) : t.getFirstArtwork() != null) {
                return;
            }
        }
    }

    @Test
    public void editsTagsAndArtOfTheFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File song = new File(app.getFilesDir(), "song.mp3");
        try (InputStream in = getClass().getResourceAsStream("/tageditor/tagged.mp3")) {
            Files.copy(in, song.toPath());
        }
        Intent intent = new Intent(app, Activity_EditTag.class)
                .putExtra("song_id", 0L).putExtra("song_PATH", song.getAbsolutePath());
        Activity_EditTag editor = Robolectric.buildActivity(Activity_EditTag.class, intent).setup().get();
        assertEquals("Morning Light", editor.titleInput.getEditText().getText().toString());
        assertEquals("2019", editor.yearInput.getEditText().getText().toString());

        editor.titleInput.getEditText().setText("");
        shadowOf(editor).clickMenuItem(R.id.action_save);
        assertEquals(editor.getString(R.string.fieldsempty), ShadowToast.getTextOfLatestToast());

        editor.titleInput.getEditText().setText("Evening Light");
        editor.yearInput.getEditText().setText("1999");
        shadowOf(editor).clickMenuItem(R.id.action_save);
        runTasks(song, "Evening Light");
        Tag tag = AudioFileIO.read(song).getTag();
        assertEquals("Evening Light", tag.getFirst(FieldKey.TITLE));
        assertEquals("1999", tag.getFirst(FieldKey.YEAR));

        // what uCrop returns (request 69) goes to TagWriteTask
        File cropped = new File(app.getCacheDir(), "SampleCropImage.jpg");
        try (FileOutputStream out = new FileOutputStream(cropped)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        new TagWriteTask(editor, cropped, song.getAbsolutePath(), cropped.getAbsolutePath()).execute();
        runTasks(song, null);
        assertNotNull(AudioFileIO.read(song).getTag().getFirstArtwork());
    }
}
