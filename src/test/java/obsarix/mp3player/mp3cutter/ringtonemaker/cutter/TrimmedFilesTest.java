/*
 * Installs a fake MediaStore, copies a sample MP3 into AudioEditor's output folder and scans it,
 * then opens Activity_trimmed and drives its list. choose taps the cut file's row, picks an action
 * by its index in the actions dialog and returns whatever dialog follows, and ok presses that
 * dialog's positive button. Each test checks one action: 0 play, 1 send, 2 ringtone, 3 rename, 4
 * delete, 5 tag editor. AsyncTasks run inline and the main looper is idled after each tap, so
 * results are in place by the next line.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.cutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import host.MediaStoreHost;
import host.MediaStoreProvider;
import host.PlayerHost;
import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import obsarix.mp3player.mp3cutter.ringtonemaker.music.activity.Activity_EditTag;
import obsarix.mp3player.mp3cutter.ringtonemaker.music.activity.Audio_preview;

/** The list of cut files under Mp3Cutter/ and its six actions, through the screen's own dialogs. */
@RunWith(RobolectricTestRunner.class)
public class TrimmedFilesTest {

    /**
     * The authority the app's shared Uris carry; the preview and send intents are checked against
     * it.
     */
    static final String PROVIDER = "obsarix.mp3player.mp3cutter.ringtonemaker.provider";

    MediaStoreProvider store;
    File cut;

    @Before
    public void setUp() throws Exception {
        store = MediaStoreHost.install();
        // Runs every AsyncTask on the calling thread, so the list load and the actions finish
        // before the test goes on.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // the folder is fixed when AudioEditor loads: clear what earlier tests left in it
        File[] old = AudioEditor.ringtoneDir.listFiles();
        // listFiles returns null when the folder does not exist yet, hence the guard.
        if (old != null) for (File f : old) f.delete();
        cut = addCut("01_morning_light.mp3", "my_cut.mp3");
    }

    // What a save of the cutter leaves: a file in the output folder, known to the media scanner.
    File addCut(String sample, String name) throws Exception {
        File dir = AudioEditor.ringtoneDir;
        dir.mkdirs();
        File f = new File(dir, name);
        // REPLACE_EXISTING keeps the copy from failing if a file of that name is still there.
        Files.copy(new File(MediaStoreHost.SAMPLES, sample).toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Scanning registers the file in the fake store; the preview test relies on this to get a
        // track id.
        store.scanFile(f.getAbsolutePath());
        return f;
    }

    Activity_trimmed open() {
        Activity_trimmed screen = Robolectric.buildActivity(Activity_trimmed.class).setup().get();
        // Idling the main looper runs posted work, such as filling the list, before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    static String row(ListView list, int i) {
        // Asks the adapter for a fresh row view and reads it as a TextView, so this holds only
        // while rows are plain text views.
        return ((TextView) list.getAdapter().getView(i, null, list)).getText().toString();
    }

    /** Taps the cut file's row and picks the action; returns the dialog that follows, if any. */
    Dialog choose(Activity_trimmed screen, int action) {
        ListView list = screen.listView;
        int pos = 0;
        while (!row(list, pos).equals(cut.getName())) pos++;
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        AlertDialog actions = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = actions.getListView();
        // The action index is the position in the actions dialog's list, the same numbering the
        // tests use.
        items.performItemClick(items.getAdapter().getView(action, null, items), action, action);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog next = ShadowDialog.getLatestDialog();
        // If no new dialog appeared, the latest is still the actions dialog and null is returned;
        // play, send and the tag editor take this path.
        return next == actions ? null : next;
    }

    /**
     * Presses the positive button, then idles so the work it posts finishes.
     */
    static void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listShowsTheCutFile() {
        Activity_trimmed screen = open();
        assertEquals(1, screen.listView.getAdapter().getCount());
        assertEquals("my_cut.mp3", row(screen.listView, 0));
    }

    @Test
    public void playOpensThePreviewAndItPlays() {
        Activity_trimmed screen = open();
        choose(screen, 0);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Audio_preview.class.getName(), intent.getComponent().getClassName());
        // The preview gets a Uri of the app's own provider, not a file path.
        assertEquals(PROVIDER, intent.getData().getAuthority());

        // The fake player must know this Uri, here with a 4000 ms length, before the preview can
        // play it.
        PlayerHost.addMedia(intent.getData().toString(), 4000);
        Audio_preview preview = Robolectric.buildActivity(Audio_preview.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(preview.player.isPlaying());
        // The title shown is not the file name my_cut.mp3, so it comes from the track's data.
        assertEquals("Morning Light", preview.titleView.getText().toString());
        // found in the MediaStore by its file name: the track's actions are on
        assertTrue(preview.trackId > 0);
        assertTrue(preview.findViewById(R.id.btn_share).isEnabled());
    }

    @Test
    public void sendSharesTheContentUri() {
        Activity_trimmed screen = open();
        choose(screen, 1);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        // The started intent is a chooser; the real send intent is wrapped in its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // Even a single file goes out as SEND_MULTIPLE with a list of streams.
        Uri uri = send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        assertEquals(PROVIDER, uri.getAuthority());
        assertTrue(uri.getPath().endsWith("my_cut.mp3"));
    }

    @Test
    public void renameChangesTheFileOnDisk() {
        Activity_trimmed screen = open();
        Dialog rename = choose(screen, 3);
        ((EditText) rename.findViewById(R.id.playlist_name)).setText("ring one");
        ok(rename);
        assertFalse(cut.exists());
        assertTrue(new File(AudioEditor.ringtoneDir, "ring one.mp3").exists());
        // The list shows the new name without reopening the screen.
        assertEquals("ring one.mp3", row(screen.listView, 0));
    }

    @Test
    public void deleteRemovesItFromListAndDisk() throws Exception {
        // A second file proves delete removes only the chosen row and leaves the other one listed.
        addCut("02_blue_hour.mp3", "other_cut.mp3");
        Activity_trimmed screen = open();
        assertEquals(2, screen.listView.getAdapter().getCount());
        ok(choose(screen, 4));
        assertFalse(cut.exists());
        assertEquals(1, screen.listView.getAdapter().getCount());
        assertEquals("other_cut.mp3", row(screen.listView, 0));
    }

    @Test
    public void ringtoneWritesTheSetting() {
        Activity_trimmed screen = open();
        ok(choose(screen, 2));
        String ringtone = Settings.System.getString(screen.getContentResolver(), Settings.System.RINGTONE);
        assertNotNull(ringtone);
        // The setting holds a Uri of the system media authority, not the app's provider.
        assertEquals("media", Uri.parse(ringtone).getAuthority());
    }

    /** A store that refuses new rows, as newer storage rules may. */
    public static class RefusingStore extends MediaStoreProvider {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }
    }

    @Test
    public void ringtoneRefusedByTheStoreKeepsTheOldOne() {
        // Registers this store under the MediaStore authority for this test only.
        Robolectric.setupContentProvider(RefusingStore.class, MediaStoreProvider.AUTHORITY);
        Activity_trimmed screen = open();
        // A known earlier value, so the test can show the failed action leaves it untouched.
        Settings.System.putString(screen.getContentResolver(), Settings.System.RINGTONE, "content://media/external/audio/media/1");
        ok(choose(screen, 2));
        assertEquals("content://media/external/audio/media/1",
                Settings.System.getString(screen.getContentResolver(), Settings.System.RINGTONE));
        // The failure is reported by a toast carrying the failed string.
        assertEquals(screen.getString(R.string.failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tagEditorOpensOnIt() {
        Activity_trimmed screen = open();
        choose(screen, 5);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Activity_EditTag.class.getName(), intent.getComponent().getClassName());
        // The tag editor gets the absolute file path in the song_PATH extra, not a content Uri.
        assertEquals(cut.getAbsolutePath(), intent.getStringExtra("song_PATH"));
    }
}
