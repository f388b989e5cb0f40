/*
 * Checks which image uri AlbumArtLoader fetches for an album. A uri saved in the default
 * preferences under "URI/" plus the album id wins over the media-store art uri passed in. Each
 * setup resets the ImageLoader singleton with a downloader that only records the uris it is asked
 * for and then fails. The test therefore reads the chosen uri from a blocking queue, not from a
 * shown image.
 */
package imageloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ImageView;


import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

// A plain Application: these classes need nothing of MyApplication.
@RunWith(RobolectricTestRunner.class)
public class AlbumArtLoaderTest {
    private static final String MEDIA_ART = "content://media/external/audio/albumart/";
    /**
     * The loader's worker threads fill this queue and the test thread polls it, so it must be a
     * thread-safe queue.
     */
    private final BlockingQueue<String> requested = new LinkedBlockingQueue<>();
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        ImageLoader loader = ImageLoader.getInstance();
        // init on a loader that is already set up would keep its old configuration, so a loader
        // left from an earlier test is destroyed first.
        if (loader.isInited()) loader.destroy();
        // The downloader records which uri the loader fetches; it has no image to give.
        loader.init(new ImageLoaderConfiguration.Builder(context).imageDownloader(new ImageDownloader() {
            @Override
            public InputStream getStream(String imageUri, Object extra) throws IOException {
                requested.add(imageUri);
                // The uri is already queued when this throws, and the failure keeps the load from
                // ever producing a bitmap.
                throw new IOException("no image in the test");
            }
        }).build());
    }

    @Test
    public void artPickedInTheTagEditorIsShownInsteadOfTheMediaStoreArt() throws Exception {
        prefs.edit().putString("URI/12", "file:///sdcard/Pictures/cover12.jpg").apply();
        AlbumArtLoader.getInstance().displayAlbumArt(prefs, 12, MEDIA_ART + 12, new ImageView(context));
        // poll waits up to ten seconds for the background fetch and returns null on timeout, which
        // then fails the equality.
        assertEquals("file:///sdcard/Pictures/cover12.jpg", requested.poll(10, TimeUnit.SECONDS));

        // Another album without a picked image keeps its media-store art.
        AlbumArtLoader.getInstance().displayAlbumArt(prefs, 13, MEDIA_ART + 13, new ImageView(context));
        String uri = requested.poll(10, TimeUnit.SECONDS);
        // The received uri is the failure message, so a wrong fallback shows what was fetched
        // instead.
        assertTrue(uri, (MEDIA_ART + 13).equals(uri));
    }
}
