/*
 * Drives the library screen inherited from LibraryScreen through file changes on the emulated
 * external storage. It covers deleting songs picked in the songs tab, a delete that stalls on a
 * file the process cannot write until a folder is granted, and renaming a file from the folders
 * tab. Each test checks both the file on disk and its MediaStore row, found by title. The
 * fayalaccessaudio and fayalaccess screens are built from the intent the library screen started,
 * because Robolectric only records started activities.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.music.mediastore.MusicUtils;
import app.ui.details.SongFragment;
import host.LibraryScreen;
import obsarix.mp3player.mp3cutter.ringtonemaker.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Deleting songs from the songs tab and renaming a file from the folders tab. */
@RunWith(RobolectricTestRunner.class)
public class FileAccessTest extends LibraryScreen {

    private final File music = new File(Environment.getExternalStorageDirectory(), "Music");

    /**
     * Returns the _id of the first audio row with that title, or -1 when none matches; the tests
     * use -1 to assert that a row is gone.
     */
    private long idOf(String title) {
        Cursor c = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id"}, "title = ?", new String[]{title}, null);
        long id = c.moveToFirst() ? c.getLong(0) : -1;
        c.close();
        return id;
    }

    @Test
    public void deletesTwoSongsFromTheList() throws Exception {
        long blue = idOf("Blue Hour"), iron = idOf("Iron Road"), last = idOf("Last Stop");
        // The three songs are queued for playback first, so the test can check that the deleted
        // ones leave the service's queue.
        MusicUtils.playSongsAndOpen(activity, new long[]{blue, iron, last}, 0);
        SongFragment songs = (SongFragment) page(1);
        RecyclerView list = tab(1);
        list.findViewHolderForAdapterPosition(indexOf(list, "Iron Road")).itemView.performLongClick();
        list(list).findViewHolderForAdapterPosition(indexOf(list, "Last Stop")).itemView.performClick();
        // The delete item goes straight to the action mode callback, which starts the delete
        // screen read just below.
        songs.actionModeCallback.onActionItemClicked(songs.actionMode, new RoboMenuItem(R.id.action_delete));
        Intent delete = shadowOf(activity).getNextStartedActivity();
        fayalaccessaudio deleter = Robolectric.buildActivity(fayalaccessaudio.class, delete).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The delete runs off the main thread, so the test sleeps and drains the looper until the
        // screen finishes, giving up after about 4 s (200 × 20 ms).
        for (int k = 0; k < 200 && !deleter.isFinishing(); k++) {
            Thread.sleep(20);
            idle();
        }
        assertFalse(new File(music, "04_iron_road.mp3").exists());
        assertFalse(new File(music, "05_last_stop.mp3").exists());
        assertEquals(-1, idOf("Iron Road"));
        assertEquals(-1, idOf("Last Stop"));
        assertArrayEquals(new long[]{blue}, MusicUtils.musicService.getQueue());
        assertEquals(4, tab(1).getAdapter().getItemCount());
    }

    /** No write access for this process: a read-only file, or for root (who writes any) an immutable one. */
    private static void writable(File f, boolean on) throws Exception {
        f.setWritable(on);
        if (f.canWrite() != on) new ProcessBuilder("chattr", on ? "-i" : "+i", f.getPath()).start().waitFor();
    }

    /**
     * Idling before and after the polling loop lets posts made both before the task starts and
     * after it finishes reach the screen.
     */
    private static void waitFor(fayalaccessaudio deleter) throws Exception {
        idle();
        for (int k = 0; k < 200 && deleter.task.getStatus() != AsyncTask.Status.FINISHED; k++) {
            Thread.sleep(20);
            idle();
        }
        idle();
    }

    @Test
    public void asksForAccessToALaterFileAndDeletesItOnceGranted() throws Exception {
        long iron = idOf("Iron Road"), last = idOf("Last Stop");
        File lastFile = new File(music, "05_last_stop.mp3");
        MusicUtils.startDeleteActivity(activity, new long[]{iron, last});
        fayalaccessaudio deleter = Robolectric.buildActivity(fayalaccessaudio.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // Write access is removed only after the delete screen is set up, so the first pass
        // deletes Iron Road and then stops at Last Stop.
        writable(lastFile, false);
        try {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(deleter);
        } finally {
            writable(lastFile, true);
        }
        // the earlier file and its row are gone; the screen stays for the storage access dialog
        assertFalse(new File(music, "04_iron_road.mp3").exists());
        assertEquals(-1, idOf("Iron Road"));
        assertFalse(deleter.isFinishing());
        // its OK opens the folder picker; the folder granted, the delete runs again on the rest
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Robolectric runs no picker, so its result is handed back directly as a tree uri for the
        // Music folder on primary storage.
        shadowOf(deleter).receiveResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMusic")));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(deleter);
        assertFalse(lastFile.exists());
        assertEquals(-1, idOf("Last Stop"));
        assertTrue(deleter.isFinishing());
    }

    @Test
    public void renamesAFileFromTheFolderList() {
        RecyclerView folders = tab(3);
        folders.findViewHolderForAdapterPosition(indexOf(folders, "Music")).itemView.performClick();
        idle();
        list(folders).findViewHolderForAdapterPosition(indexOf(folders, "02_blue_hour"))
                .itemView.findViewById(R.id.img_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the rename item, as a tap on the shown menu
        // would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_rename));
        Intent rename = shadowOf(activity).getNextStartedActivity();

        // a name that is taken: the code's own refusal
        Robolectric.buildActivity(fayalaccess.class, rename).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // the field reads on the dialog: its text far from the dialog's background
        TypedValue background = new TypedValue();
        dialog.getContext().getTheme().resolveAttribute(androidx.appcompat.R.attr.colorBackgroundFloating, background, true);
        int text = ((EditText) dialog.findViewById(R.id.playlist_name)).getCurrentTextColor();
        // Luminance runs from 0 to 1, so a gap above 0.5 means the text colour stands well apart
        // from the theme's floating background.
        assertTrue(Math.abs(Color.luminance(text) - Color.luminance(background.data)) > 0.5f);
        ((EditText) dialog.findViewById(R.id.playlist_name)).setText("01_morning_light");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(new File(music, "02_blue_hour.mp3").exists());
        assertEquals(activity.getString(R.string.already_avail), ShadowToast.getTextOfLatestToast());

        Robolectric.buildActivity(fayalaccess.class, rename).setup();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.playlist_name)).setText("evening");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        File renamed = new File(music, "evening.mp3");
        assertTrue(renamed.exists());
        assertFalse(new File(music, "02_blue_hour.mp3").exists());
        // The MediaStore row keeps its title and gets the new path in _data, so the library still
        // finds the song.
        Cursor c = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_data"}, "title = ?", new String[]{"Blue Hour"}, null);
        assertTrue(c.moveToFirst());
        assertEquals(renamed.getAbsolutePath(), c.getString(0));
        c.close();
        assertTrue(titles(list(folders)).toString(), titles(folders).toString().contains("evening"));
    }
}
