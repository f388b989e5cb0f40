/*
 * Checks, through the LibraryScreen helpers, that the songs tab shows the no_songs toast only when
 * the library is empty: the toast is absent with six songs and present once every row is gone.
 */
package app.ui.tabs;

import android.provider.MediaStore;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import host.LibraryScreen;
import obsarix.mp3player.mp3cutter.ringtonemaker.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** What the current tabs took over from their older twins, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class TwinJobsTest extends LibraryScreen {

    /** Songs tab: an empty library says so (the older songs list's note). */
    @Test
    public void songsTabSaysNoSongsWhenEmpty() {
        String noSongs = activity.getString(R.string.no_songs);
        assertEquals(6, tab(1).getAdapter().getItemCount());
        assertFalse(ShadowToast.showedToast(noSongs));

        // A null selection deletes every audio row; the filedel event and idle then make the tab
        // reload and find nothing.
        activity.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null);
        EventBus.getDefault().post("filedel");
        idle();

        assertEquals(0, tab(1).getAdapter().getItemCount());
        assertTrue(ShadowToast.showedToast(noSongs));
    }
}
