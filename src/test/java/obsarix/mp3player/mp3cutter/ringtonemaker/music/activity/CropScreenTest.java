/*
 * Writes a blank 64 by 64 PNG to the cache folder, builds an intent with the uCrop extras the tag
 * editor sends, and starts UCropActivity on it. It checks the screen has an action bar, then polls
 * until the background load has put the picked image into the crop view.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.music.activity;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.yalantis.ucrop.UCropActivity;
import com.yalantis.ucrop.view.GestureCropImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** The tag editor's crop step: uCrop, jetified to androidx in the build, opens on a picked image
 * with the extras the editor sends. (The crop itself needs a laid-out view: the host has none.) */
@RunWith(RobolectricTestRunner.class)
public class CropScreenTest {

    @Test
    public void jetifiedCropScreenShowsThePickedImage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File picked = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A blank ARGB_8888 bitmap is enough since only loading is tested; PNG ignores the
            // quality value.
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // the extras Activity_EditTag.onActivityResult(19) sends (request 69)
        Intent intent = new Intent(app, UCropActivity.class);
        // The extra keys are plain strings, not uCrop constants, so they must match the library's
        // keys exactly.
        intent.putExtra("com.yalantis.ucrop.InputUri", Uri.fromFile(picked));
        intent.putExtra("com.yalantis.ucrop.OutputUri", Uri.fromFile(new File(app.getCacheDir(), "SampleCropImage.jpg")));
        // The compression format is passed by its enum name.
        intent.putExtra("com.yalantis.ucrop.CompressionFormatName", Bitmap.CompressFormat.JPEG.name());
        intent.putExtra("com.yalantis.ucrop.CompressionQuality", 90);
        intent.putExtra("com.yalantis.ucrop.HideBottomControls", true);
        intent.putExtra("com.yalantis.ucrop.FreeStyleCrop", true);

        UCropActivity crop = Robolectric.buildActivity(UCropActivity.class, intent).setup().get();

        // A non-null support action bar shows the screen's toolbar was set up.
        assertNotNull(crop.getSupportActionBar());
        // the picked image loads (a background task) into the crop view
        GestureCropImageView view = crop.findViewById(com.yalantis.ucrop.R.id.image_view_crop);
        // Polls up to 200 rounds of 20 ms real sleep then a looper idle, about 4 s, since the
        // image is decoded off the main thread and posted back.
        for (int i = 0; i < 200 && view.getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(view.getDrawable());
    }
}
