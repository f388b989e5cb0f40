/*
 * Checks that the application started from the manifest, and how MyApplication.getSavedIndices
 * reads the tab order string stored under "key_dragordrnv2".
 */
package obsarix.mp3player.mp3cutter.ringtonemaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    public void startsFromTheManifest() {
        assertSame(RuntimeEnvironment.getApplication(), MyApplication.instance);
        assertTrue(ImageLoader.getInstance().isInited());
    }

    @Test
    public void savedTabOrder() {
        // The assertions below show nine slots. Ten stored entries keep the first nine and drop
        // 99. Two entries leave the rest as 0. A non-number such as x gives back all the defaults.
        int[] defaults = {1, 11, 21, 31, 41, 51, 61, 71, 81};
        assertArrayEquals(defaults, MyApplication.getSavedIndices());
        // commit writes synchronously, so the next read already sees the new order.
        MyApplication.prefs.edit().putString("key_dragordrnv2", "81,1,11,21,31,41,51,61,70,99").commit();
        assertArrayEquals(new int[]{81, 1, 11, 21, 31, 41, 51, 61, 70}, MyApplication.getSavedIndices());
        MyApplication.prefs.edit().putString("key_dragordrnv2", "5,6").commit();
        assertArrayEquals(new int[]{5, 6, 0, 0, 0, 0, 0, 0, 0}, MyApplication.getSavedIndices());
        MyApplication.prefs.edit().putString("key_dragordrnv2", "1,x").commit();
        assertArrayEquals(defaults, MyApplication.getSavedIndices());
    }
}
