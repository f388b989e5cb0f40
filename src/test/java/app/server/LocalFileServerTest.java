/*
 * Checks how MediaPlaybackService.castUrl uses LocalFileServer. It returns an http URL on
 * ipAddress and port 8090 whose path is the URL-encoded file name, or null when no address is
 * known or the port is busy. Each test installs the fake media store from host and sets the static
 * ipAddress itself when it needs one. tearDown stops the server through onTerminate and clears
 * ipAddress, because both statics outlive a single test.
 */
package app.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

import host.MediaStoreHost;
import host.MediaStoreProvider;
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
    public void noUrlWhenTheServerCannotStart() throws Exception {
        MediaStoreHost.install();
        // With an address already set, the busy port is the only thing left that can make castUrl
        // fail here.
        LocalFileServer.ipAddress = "127.0.0.1";
        MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        // another program holds the port
        try (ServerSocket taken = new ServerSocket(8090, 1, InetAddress.getLoopbackAddress())) {
            assertNull(service.castUrl("/sdcard/Music/01_morning_light.mp3"));
        }
    }

    @Test
    public void noUrlWithoutWifi() throws Exception {
        MediaStoreHost.install();
        // ipAddress is left null here, so castUrl has no address to build a URL from.
        MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        assertNull(service.castUrl("/sdcard/Music/01_morning_light.mp3"));
        // nothing is kept, so a later cast asks for the address again
        assertNull(LocalFileServer.ipAddress);
        assertNull(LocalFileServer.server);
    }

    @Test
    public void theLatestCastTrackIsServedBeforeAnEarlierOneOfTheSameName() throws Exception {
        MediaStoreProvider store = MediaStoreHost.install();
        LocalFileServer.ipAddress = "127.0.0.1";
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        // These are two files with the same name in different folders. The bytes served must be
        // those of the second one cast, so the latest track's folder has to be searched before the
        // earlier one.
        File first = new File(music, "A/track.mp3"), second = new File(music, "B/track.mp3");
        first.getParentFile().mkdirs();
        second.getParentFile().mkdirs();
        Files.copy(new File(music, "01_morning_light.mp3").toPath(), first.toPath());
        Files.copy(new File(music, "02_blue_hour.mp3").toPath(), second.toPath());
        // scanFile adds each copy to the fake store before the service is built.
        store.scanFile(first.getPath());
        store.scanFile(second.getPath());
        MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class).create().get();

        service.castUrl(first.getPath());
        String url = service.castUrl(second.getPath());
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(Files.readAllBytes(second.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void aCastTrackIsServedOnLoopbackUntilTheAppStopsTheServer() throws Exception {
        MediaStoreHost.install();
        LocalFileServer.ipAddress = "127.0.0.1";
        MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        // The query is sorted by _ID, so the first row gives a song path without hard-coding a
        // file.
        Cursor c = service.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DATA}, null, null, MediaStore.Audio.Media._ID);
        c.moveToFirst();
        File file = new File(c.getString(0));
        c.close();

        String url = service.castUrl(file.getPath());
        // URLEncoder encodes the name for a form, so a space in a file name would appear as "+".
        assertEquals("http://127.0.0.1:8090/" + URLEncoder.encode(file.getName(), "utf-8"), url);
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(Files.readAllBytes(file.toPath()), in.readAllBytes());
        }

        // onTerminate must stop the server and clear LocalFileServer.server. After that, a fresh
        // connection to the same URL has to fail with an IOException.
        MyApplication.instance.onTerminate();
        assertNull(LocalFileServer.server);
        try {
            new URL(url).openStream().close();
            fail("the server still answers");
        } catch (IOException expected) {
        }
    }
}
