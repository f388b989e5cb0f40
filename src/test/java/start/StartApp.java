/*
 * Opens MainActivity as a start command rather than an assertion. It boots the app through
 * AppHost, lets the main looper settle and lays the window out at a fixed 1080 × 1920. It then
 * writes the visible text to target/start/screen.txt and a PNG of the drawn screen to
 * target/start/screen.png. NATIVE graphics mode makes Robolectric draw real pixels, so the PNG
 * shows the actual rendering.
 */
package start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import host.AppHost;
import obsarix.mp3player.mp3cutter.ringtonemaker.activity.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README), not a test: boots the app from the manifest in its host, opens
 * MainActivity on the sample songs and writes what the screen shows to target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work that setup posted, so lists and tabs are filled before the screen is
        // measured.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // Measuring and laying out with EXACTLY specs makes the text dump and the bitmap share one
        // size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);

        StringBuilder text = new StringBuilder();
        collectText(root, text);
        File out = new File("target/start");
        out.mkdirs();
        Files.write(new File(out, "screen.txt").toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Quality 100 has no effect on PNG, which is lossless.
        try (FileOutputStream png = new FileOutputStream(new File(out, "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("MainActivity shows:\n" + text + "(written to " + out.getAbsolutePath() + ")");
    }

    /**
     * Walks the tree depth first in child order. A view that is not VISIBLE is skipped together
     * with all of its children, so hidden pages add no text. Empty texts are left out.
     */
    private static void collectText(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            if (t != null && t.length() > 0) out.append(t).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectText(group.getChildAt(i), out);
        }
    }
}
