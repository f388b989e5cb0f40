/*
 * Lists File objects by name for a plain ListView. Position, item and id all come straight from
 * the array, so the array the screen holds and the rows stay in step as long as the screen does
 * not change that array.
 */
package app.music.editor.core.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;

/**
 * The cut files of Activity_trimmed, one row per file in the array's own order: the screen's
 * click handlers index that same array with the row position.
 */
public class FileListAdapter extends BaseAdapter {

    private final Context context;
    private final File[] files;

    public FileListAdapter(Context context, File[] files) {
        this.context = context;
        this.files = files;
    }

    @Override
    public int getCount() {
        // The array must not be null; there is no empty fallback.
        return files.length;
    }

    @Override
    public Object getItem(int position) {
        return files[position];
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids are only as stable as the array's order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Rows are inflated only when there is none to reuse. The layout's root must be a
            // TextView, because the row is cast to one below.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_trimmed_file, parent, false);
        }
        ((TextView) convertView).setText(files[position].getName());
        return convertView;
    }
}
