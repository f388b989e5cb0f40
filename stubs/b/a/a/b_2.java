package b.a.a;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.GridLayout;

/**
 * Stand-in for the colour-picker library the code names b.a.a.b_2 (not identifiable, not served):
 * a dialog of colour swatches; tapping one hands its colour to the listener and closes the dialog.
 */
public class b_2 {

    /** Called with the picked colour. */
    public interface a_2 {
        void c(int color);
    }

    public final AlertDialog dialog;

    public b_2(Context context, int title, int[] colors, final a_2 listener) {
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(4);
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        dialog = new AlertDialog.Builder(context).setTitle(title).setView(grid).create();
        for (final int color : colors) {
            View swatch = new View(context);
            swatch.setBackgroundColor(color);
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = size;
            lp.height = size;
            lp.setMargins(size / 8, size / 8, size / 8, size / 8);
            swatch.setLayoutParams(lp);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.c(color);
                    dialog.dismiss();
                }
            });
            grid.addView(swatch);
        }
    }

    public void show() {
        dialog.show();
    }
}
