package obsarix.mp3player.mp3cutter.ringtonemaker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;

/** Rename by path (fayalaccess, 501) and delete by ids (fayalaccessaudio, 502) on files the app can
 * write directly: disk, MediaStore rows and the events the lists reload on. */
@RunWith(RobolectricTestRunner.class)
public class FileAccessTest {
    private final List<String> events = new ArrayList<>();

    @Subscribe
    public void onEvent(String event) {
        events.add(event);
    }

    private static long addSong(ContentResolver resolver, File file) throws Exception {
        new FileOutputStream(file).close();
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("title", file.getName());
        return ContentUris.parseId(resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values));
    }

    @Test
    public void renamesAndDeletes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // (register the MediaStore stand-in here, as the other tests do)
        ContentResolver resolver = app.getContentResolver();
        EventBus.getDefault().register(this);
        File dir = new File(app.getFilesDir(), "Music");
        dir.mkdirs();
        File a = new File(dir, "a.mp3"), b = new File(dir, "b.mp3"), c = new File(dir, "c.mp3");
        long idA = addSong(resolver, a), idB = addSong(resolver, b), idC = addSong(resolver, c);

        Intent rename = new Intent(app, fayalaccess.class).putExtra("oprtn", 501)
                .putStringArrayListExtra("paths", new ArrayList<>(Collections.singletonList(a.getAbsolutePath())));
        // a name that is taken: the code's own refusal
        Robolectric.buildActivity(fayalaccess.class, rename).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.playlist_name);
        assertEquals("a", name.getText().toString());
        name.setText("b");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.exists());
        assertEquals(app.getString(R.string.already_avail), ShadowToast.getTextOfLatestToast());

        Robolectric.buildActivity(fayalaccess.class, rename).setup();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.playlist_name)).setText("x");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        File x = new File(dir, "x.mp3");
        assertFalse(a.exists());
        assertTrue(x.exists());
        try (Cursor row = resolver.query(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, idA),
                new String[]{"_data"}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(x.getAbsolutePath(), row.getString(0));
        }
        assertTrue(events.contains("fileren"));

        Intent delete = new Intent(app, fayalaccessaudio.class).putExtra("oprtn", 502).putExtra("items", new long[]{idB, idC});
        fayalaccessaudio deleter = Robolectric.buildActivity(fayalaccessaudio.class, delete).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (int k = 0; k < 200 && !deleter.isFinishing(); k++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(b.exists());
        assertFalse(c.exists());
        try (Cursor rows = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"},
                "_id IN (?,?)", new String[]{String.valueOf(idB), String.valueOf(idC)}, null)) {
            assertEquals(0, rows.getCount());
        }
        assertTrue(events.contains("filedel"));
        EventBus.getDefault().unregister(this);
    }
}
