package colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.GridLayout;

/**
 * Stand-in for a colour-picker library (not identifiable, not served): a dialog of colour swatches;
 * tapping one hands its colour to the listener and closes the dialog.
 */
public class ColorPickerDialog {

    /** Called with the picked colour. */
    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    public final AlertDialog dialog;

    public ColorPickerDialog(Context context, int title, int[] colors, final OnColorSelectedListener listener) {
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
                    listener.onColorSelected(color);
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
