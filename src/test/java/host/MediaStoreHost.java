/*
 * Sets up the media library: the sample files are copied into Music on external storage, and
 * MediaStoreProvider is registered under its authority and scans that folder. runScanner later
 * feeds the provider the files the app asked to have scanned, whether through
 * MediaScannerConnection or scan-file broadcasts.
 */
package host;

import android.content.Intent;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host setup (test side): puts the sample audio files of stubs/media on the emulated external
 * storage, registers the MediaStore stand-in for authority "media" and scans them into it.
 * Call install() in a test's setup (or before the start command builds its activity).
 */
public final class MediaStoreHost {

    /** The sample files, relative to the project's folder (Maven runs tests from there). */
    public static final File SAMPLES = new File(System.getProperty("mediastore.samples", "stubs/media"));

    private MediaStoreHost() {
    }

    /** Copies the samples to <external storage>/Music, registers the provider and scans them. */
    public static MediaStoreProvider install() {
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        // mkdirs returns false when Music already exists, which is not treated as an error.
        music.mkdirs();
        File[] samples = SAMPLES.listFiles();
        // listFiles returns null when the folder is missing or not a directory; the message gives
        // the absolute path where it was looked for.
        if (samples == null) throw new IllegalStateException("No sample audio in " + SAMPLES.getAbsolutePath());
        for (File f : samples) {
            try {
                // REPLACE_EXISTING lets a repeated install overwrite the copies instead of
                // failing.
                Files.copy(f.toPath(), new File(music, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                // A copy failure is rethrown unchecked so setup stops.
                throw new IllegalStateException(e);
            }
        }
        // Robolectric creates the provider and registers it for AUTHORITY, so resolver calls on
        // that authority reach it.
        MediaStoreProvider provider = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStoreProvider.AUTHORITY);
        provider.scan(music);
        return provider;
    }

    /**
     * What the phone's media scanner would do afterwards: scans the paths the app handed to
     * MediaScannerConnection.scanFile (Robolectric only records them and never calls back) and
     * the files of the ACTION_MEDIA_SCANNER_SCAN_FILE broadcasts it sent.
     */
    public static void runScanner(MediaStoreProvider provider) {
        for (String path : ShadowMediaScannerConnection.getSavedPaths()) {
            provider.scanFile(path);
        }
        // The recorded paths are cleared once scanned, so a later call does not scan them again.
        ShadowMediaScannerConnection.reset();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Only scan-file broadcasts with a data Uri count; the Uri's path is the file to scan.
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && i.getData() != null) {
                provider.scanFile(i.getData().getPath());
            }
        }
    }
}
