package app.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

import host.MediaStoreHost;
import obsarix.mp3player.mp3cutter.ringtonemaker.MyApplication;
import obsarix.mp3player.mp3cutter.ringtonemaker.music.service.MediaPlaybackService;

@RunWith(RobolectricTestRunner.class)
public class LocalFileServerTest {

    @After
    public void tearDown() {
        MyApplication.instance.onTerminate();
        LocalFileServer.ipAddress = null;
    }

    @Test
    public void aCastTrackIsServedOnLoopbackUntilTheAppStopsTheServer() throws Exception {
        MediaStoreHost.install();
        LocalFileServer.ipAddress = "127.0.0.1";
        MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        Cursor c = service.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DATA}, null, null, MediaStore.Audio.Media._ID);
        c.moveToFirst();
        File file = new File(c.getString(0));
        c.close();

        String url = service.castUrl(file.getPath());
        assertEquals("http://127.0.0.1:8090/" + URLEncoder.encode(file.getName(), "utf-8"), url);
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(Files.readAllBytes(file.toPath()), in.readAllBytes());
        }

        MyApplication.instance.onTerminate();
        assertNull(LocalFileServer.server);
        try {
            new URL(url).openStream().close();
            fail("the server still answers");
        } catch (IOException expected) {
        }
    }
}
