/*
 * Lists the audio files found in AudioEditor.ringtoneDir and lets the user act on each one.
 * LoadFilesTask scans the folder off the UI thread, and onPostExecute stores the result in
 * audioFiles and builds the list adapter from that same array. A tap on a row goes to
 * FileItemClickListener, which shows the action list. FileActionClickListener then runs the chosen
 * action, and its nested listeners handle the confirm buttons for ringtone, rename and delete.
 * Those actions index into audioFiles by list position, and rename and delete call loadFiles again
 * so that the list matches the folder.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.cutter;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import app.util.MediaUtils;

import app.music.editor.core.adapter.FileListAdapter;
import app.music.mediastore.ActivityHelper;
import app.music.mediastore.MusicUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import obsarix.mp3player.mp3cutter.ringtonemaker.activity.AdActivity;

/**
 * Screen for the trimmed files. It builds on AdActivity, whose adHelper is used here to load ads
 * on create and again on every configuration change.
 */
public class Activity_trimmed extends AdActivity {

    public static final int DEFAULT_POSITION = 0;

    /**
     * The array is null until the first scan that finds files, and only onPostExecute replaces it.
     * Every listener reads it by list position, which works because the adapter is built from this
     * same array.
     */
    public File[] audioFiles = null;
    /**
     * This is the most recent scan. It is kept so that a reload or onDestroy can cancel it before
     * it delivers results.
     */
    public LoadFilesTask loadTask;
    public ListView listView;

    /**
     * An AsyncTask instance can execute only once, so each reload creates a new task. An
     * unfinished earlier scan is cancelled first, and its onPostExecute check then stops it from
     * overwriting a newer result.
     */
    public final void loadFiles() {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
        loadTask = new LoadFilesTask();
        loadTask.execute();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        adHelper.loadAds(false, true, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SharedPreferences pref =
                PreferenceManager.getDefaultSharedPreferences(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_trimmed);
        // If the toolbar or action bar is missing, the getSupportActionBar calls throw. The catch
        // only prints that error, so the list setup below still runs.
        try {
            Toolbar toolbar = this.findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setElevation(0);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The order of this array sets the which index in FileActionClickListener.onClick: 0 play,
        // 1 send, 2 ringtone, 3 rename, 4 delete, 5 tag editor. If you reorder or insert an entry,
        // the switch cases must change to match.
        final String[] items = new String[]{getString(R.string.play), getString(R.string.send), getString(R.string.ringtone), getString(R.string.rename), getString(R.string.delete), getString(R.string.editag)};
        listView = this.findViewById(R.id.Listview_artist);
        listView.setOnItemClickListener(new FileItemClickListener(this, items));
        // The scan starts before the list has an adapter. Until it finishes, audioFiles is null
        // and taps are ignored.
        loadFiles();
        adHelper.loadAds(false, true, true);

        // The theme color comes from the saved primary color, or from colortheme when none is
        // stored. The background gradient runs from black at the bottom right to that color at the
        // top left. The status bar gets the color darkened through MediaUtils with a factor of
        // 0.2.
        try {
            pref = PreferenceManager.getDefaultSharedPreferences(this);
            int color = pref.getInt(
                    getString(R.string.key_primarycolor),
                    getResources().getColor(R.color.colortheme));
            getSupportActionBar()
                    .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getSupportActionBar().setElevation(0);
            GradientDrawable gd = new GradientDrawable(
                    GradientDrawable.Orientation.BR_TL,
                    new int[]{Color.BLACK, color});
            findViewById(R.id.root_container).setBackground(gd);
            int statusBarColor = MediaUtils.darkenColor(color, 0.2);
            MediaUtils.applyStatusBarColor(this, statusBarColor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onDestroy() {
        // A scan still running is cancelled so that it cannot touch listView after the activity is
        // gone. Dropping the reference lets the task be collected.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            loadTask = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate simply closes this screen. It does not navigate to a
        // parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    /**
     * This is an inner class, so it reads the outer audioFiles directly. It also keeps the
     * activity explicitly, and the nested listeners reach it through that field.
     */
    public class FileItemClickListener
            implements AdapterView.OnItemClickListener {

        private final Activity_trimmed activity;
        private final String[] items;

        public FileItemClickListener(Activity_trimmed activity, String[] items) {
            this.activity = activity;
            this.items = items;
        }

        @Override
        public void onItemClick(final AdapterView<?> adapterView,
                                final View view,
                                final int position,
                                final long id) {
            // No scan result has arrived yet, so there is nothing to act on.
            if (audioFiles == null) {
                return;
            }

            // A folder with files but none that pass isSupportedFile yields an empty array rather
            // than null. That case is also ignored here.
            if (audioFiles.length < 1) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // The row position is used as an array index. This is valid because the adapter was
            // built from the current audioFiles.
            builder.setTitle(audioFiles[position].getName());
            builder.setNegativeButton(android.R.string.cancel,
                    (dialog, which) -> dialog.dismiss());
            // Choosing an entry calls FileActionClickListener with which equal to that entry's
            // index in items.
            builder.setItems(items, new FileActionClickListener(this, position));
            builder.create().show();
        }

        /**
         * This listener holds the tapped position. Each action reads audioFiles[position] when it
         * runs, not when the dialog opened.
         */
        public class FileActionClickListener implements DialogInterface.OnClickListener {

            private final FileItemClickListener itemListener;
            private final int position;

            public FileActionClickListener(FileItemClickListener itemListener,
                                           int position) {
                this.itemListener = itemListener;
                this.position = position;
            }

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case 0: {
                        // The authority string must match a FileProvider declared for this app, or
                        // getUriForFile throws. The explicit component sends the file straight to
                        // the in-app preview activity, so no app chooser is shown.
                        Uri uri = FileProvider.getUriForFile(activity, "obsarix.mp3player.mp3cutter.ringtonemaker.provider",
                                audioFiles[position]);
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setComponent(
                                new ComponentName(
                                        itemListener.activity.getPackageName(),
                                        "obsarix.mp3player.mp3cutter.ringtonemaker.music.activity.Audio_preview"));

                        intent.setDataAndType(uri, "audio/*");
                        itemListener.activity.startActivity(intent);
                        break;
                    }

                    case 1: {
                        // The list always holds exactly one path. A file that no longer exists is
                        // skipped, and if no URI is left nothing is sent. Otherwise the share goes
                        // through a chooser as a stream list of any type.
                        ArrayList<String> paths = new ArrayList<>();

                        paths.add(itemListener.activity.audioFiles[position].getAbsolutePath());
                        Context context = itemListener.activity;
                        if (paths.size() >= 1) {
                            ArrayList<Uri> uris = new ArrayList<>();
                            for (String path : paths) {
                                try {
                                    File file = new File(path);
                                    if (file.exists()) {
                                        uris.add(FileProvider.getUriForFile(context,
                                                "obsarix.mp3player.mp3cutter.ringtonemaker.provider", file));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            if (uris.size() > 0) {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                                intent.putExtra(Intent.EXTRA_SUBJECT, "");
                                intent.setType("*/*");
                                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                                context.startActivity(Intent.createChooser(intent, context.getString(R.string.send)));
                            }
                        }
                        break;
                    }

                    case 2: {
                        // The return value is ignored here. SetRingtoneListener checks
                        // ensureWriteSettings again and stops if it returns false.
                        MusicUtils.ensureWriteSettings(itemListener.activity);
                        AlertDialog.Builder builder = new AlertDialog.Builder(itemListener.activity);
                        builder.setTitle(itemListener.activity.getString(R.string.setasringtone));
                        builder.setNegativeButton(android.R.string.cancel, (dialog, which1) -> dialog.dismiss());
                        builder.setPositiveButton(android.R.string.ok, new SetRingtoneListener(this));
                        builder.create().show();
                        break;
                    }

                    case 3: {
                        // The rename dialog is prefilled with the current file name.
                        // RenameClickListener does the actual rename when the positive button is
                        // pressed.
                        AlertDialog.Builder builder = new AlertDialog.Builder(itemListener.activity,
                                R.style.MyAlertDialogStyle);
                        builder.setTitle(R.string.rename);
                        LayoutInflater layoutInflater =
                                itemListener.activity.getLayoutInflater();
                        @SuppressLint("InflateParams")
                        View view = layoutInflater.inflate(R.layout.lay_edittext, null);
                        final EditText text = view.findViewById(R.id.playlist_name);
                        builder.setView(view);
                        final File file = audioFiles[position];
                        // A file deleted since the scan ends the action before any dialog opens.
                        // The return also skips the dismiss at the end of onClick.
                        if (!file.exists()) {
                            return;
                        }

                        try {
                            text.setText(file.getName());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        builder.setPositiveButton(itemListener.activity.getString(R.string.rename),
                                new RenameClickListener(this, text, file));

                        builder.setNegativeButton(itemListener.activity.getString(android.R.string.cancel),
                                (dialog, which1) -> dialog.dismiss());

                        final AlertDialog alertDialog = builder.create();
                        text.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start,
                                                          int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start,
                                                      int before, int count) {
                                String title = s.toString();
                                // s.toString() is never null, so this is really an emptiness test.
                                // Typing "b" enables the button and clearing the field disables
                                // it. A name made only of spaces also enables it.
                                if (title != null && !title.equals("")) {
                                    alertDialog.getButton(DialogInterface
                                            .BUTTON_POSITIVE).setEnabled(true);
                                } else {
                                    alertDialog.getButton(DialogInterface
                                            .BUTTON_POSITIVE).setEnabled(false);
                                }

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                            }
                        });
                        alertDialog.show();
                        // getButton returns the button only after show, so disabling must come
                        // after it. The prefilled text was set before the watcher was added, so
                        // the button stays off until the user edits the name.
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

                        break;
                    }

                    case 4:
                        // The confirm message is delete_desc formatted with the file name.
                        // Pressing OK runs DeleteClickListener.
                        AlertDialog.Builder builder = new AlertDialog.Builder(itemListener.activity);
                        builder.setTitle(itemListener.activity.getResources().getString(R.string.delete));
                        builder.setMessage(String.format(itemListener.activity.getString(R.string.delete_desc),
                                itemListener.activity.audioFiles[position].getName()));
                        builder.setNegativeButton(android.R.string.cancel, (dialog, which1) -> dialog.dismiss());
                        builder.setPositiveButton(itemListener.activity.getResources().getString(android.R.string.ok),
                                new DeleteClickListener(this));
                        builder.create().show();
                        break;

                    case 5: {
                        try {
                            // The file path is looked up as a media ID. If the lookup returns no
                            // IDs, songIds[0] throws and the catch only prints the error, so no
                            // editor opens.
                            long[] songIds = MusicUtils.getSongIdsForPaths(itemListener.activity,
                                    new String[] {itemListener.activity.audioFiles[position].getAbsolutePath()} );
                            MusicUtils.openTagEditor(itemListener.activity, songIds[0],
                                    itemListener.activity.audioFiles[position].getAbsolutePath());
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        break;
                    }
                }
                dialogInterface.dismiss();
            }

            /**
             * This is the OK button of the set-as-ringtone confirm dialog. It registers the file
             * in MediaStore and makes the new row the default phone ringtone.
             */
            public class SetRingtoneListener implements DialogInterface.OnClickListener {

                private final FileActionClickListener actionListener;

                public SetRingtoneListener(FileActionClickListener actionListener) {
                    this.actionListener = actionListener;
                }

                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // The whole body sits in a try that catches any Throwable and does nothing
                    // with it. A failed permission check, delete or ringtone write therefore ends
                    // with no message.
                    try {
                        if (!MusicUtils.ensureWriteSettings(actionListener.itemListener.activity)) {

                            return;
                        }
                        final File file =
                                actionListener.itemListener.activity.audioFiles[actionListener.position];
                        if (!file.exists()) {
                            dialogInterface.dismiss();
                            return;
                        }
                        // The new row is flagged as a ringtone only. It gets the fixed title
                        // "ring", the app name as artist and the file's current size.
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                        values.put(MediaStore.MediaColumns.TITLE, "ring");
                        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                        values.put(MediaStore.MediaColumns.SIZE, file.length());
                        values.put(MediaStore.Audio.AudioColumns.ARTIST,
                                actionListener.itemListener.activity.getString(R.string.app_name));
                        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
                        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
                        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
                        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
                        // getContentUriForPath picks the internal or external audio table
                        // depending on where the file lives. The delete that follows uses this
                        // same table.
                        Uri uri =
                                MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
                        // drop any existing entry for this file before inserting it again
                        actionListener.itemListener.activity.getContentResolver()
                                .delete(uri,
                                        MediaStore.MediaColumns.DATA + "=?",
                                        new String[]{file.getAbsolutePath()});
                        // When the insert succeeds it returns the new row's URI, and that URI
                        // becomes the system default ringtone.
                        uri = actionListener.itemListener.activity.getContentResolver().insert(uri, values);
                        // A row the store refused gives no URI: the ringtone is left as it was.
                        if (uri == null) {
                            Toast.makeText(actionListener.itemListener.activity, R.string.failed, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Writing the default ringtone changes a system setting, which needs the
                        // write-settings permission that ensureWriteSettings checked above.
                        RingtoneManager.setActualDefaultRingtoneUri(
                                actionListener.itemListener.activity,
                                RingtoneManager.TYPE_RINGTONE, uri);
                        Toast.makeText(actionListener.itemListener.activity, String.format(
                                actionListener.itemListener.activity.getResources().getString(
                                        R.string.ringtone_set),
                                file.getName()), Toast.LENGTH_LONG).show();

                    } catch (Throwable ignored) {
                    }
                }
            }

            /**
             * This is the positive button of the rename dialog. The target is always built inside
             * ringtoneDir with the typed name, and ".mp3" is appended unless the name already ends
             * with it in any case. For example, "Song" becomes "Song.mp3", "tune.MP3" stays as it
             * is, and "clip.wav" becomes "clip.wav.mp3".
             */
            public class RenameClickListener implements DialogInterface.OnClickListener {
                private final FileActionClickListener actionListener;
                private final EditText text;
                private final File file;

                public RenameClickListener(FileActionClickListener actionListener,
                                           EditText text, File file) {
                    this.actionListener = actionListener;
                    this.text = text;
                    this.file = file;
                }

                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    if (text.getText().toString().length() > 0) {
                        String newName = text.getText().toString().trim();
                        if (!newName.toUpperCase().endsWith(".MP3")) {
                            newName = newName + ".mp3";
                        }
                        File target = new File(AudioEditor.ringtoneDir, newName);

                        // A name that is already taken shows the failure toast. If renameTo
                        // returns false, nothing is shown and the dialog just closes.
                        if (!target.exists()) {
                            if (file.renameTo(target)) {
                                Toast.makeText(actionListener.itemListener.activity, android.R.string.ok, Toast.LENGTH_SHORT).show();
                                // The scan request is built here but sent only after the new
                                // MediaStore row is inserted. The row's title is the trimmed text
                                // as typed, without the appended extension.
                                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                intent.setData(Uri.fromFile(target));
                                long size = target.length();
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                                values.put(MediaStore.Audio.AudioColumns.TITLE, text.getText().toString().trim());
                                values.put(MediaStore.MediaColumns.SIZE, size);
                                values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
                                values.put(MediaStore.Audio.AudioColumns.ARTIST, "MP3 Cutter");

                                Uri uri = MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath());
                                uri = actionListener.itemListener.activity.getContentResolver().insert(uri, values);
                                // The result carries the inserted row's URI. That URI is null if
                                // the insert returned nothing.
                                actionListener.itemListener.activity.setResult(RESULT_OK, (new Intent()).setData(uri));
                                actionListener.itemListener.activity.sendBroadcast(intent);
                                // The list is rescanned so that it shows the new name, and the
                                // positions match the refreshed array.
                                actionListener.itemListener.activity.loadFiles();
                                dialogInterface.dismiss();

                            }
                        } else {
                            Toast.makeText(actionListener.itemListener.activity, R.string.failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                    dialogInterface.dismiss();
                }
            }

            /**
             * This is the OK button of the delete confirm dialog. It deletes the file and asks the
             * media scanner to rescan the now-missing path. It then reloads the list, and shows
             * the failure toast if the delete did not succeed.
             */
            public class DeleteClickListener implements DialogInterface.OnClickListener {

                private final FileActionClickListener actionListener;

                public DeleteClickListener(FileActionClickListener actionListener) {
                    this.actionListener = actionListener;
                }

                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    final File file = actionListener.itemListener.activity.audioFiles[actionListener.position];
                    if (file.delete()) {
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        intent.setData(Uri.fromFile(file));
                        actionListener.itemListener.activity.sendBroadcast(intent);

                        actionListener.itemListener.activity.loadFiles();
                    } else {
                        Toast.makeText(actionListener.itemListener.activity,
                                actionListener.itemListener.activity.getString(R.string.failed), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * This task uses the raw AsyncTask type, so the result travels as an Object. doInBackground
     * returns either a File[] or null, and onPostExecute casts it back.
     */
    public class LoadFilesTask extends AsyncTask
    {
        public LoadFilesTask() {
        }

        // collects the readable audio files of the output folder
        @Override
        public Object doInBackground(Object... objects) {
            // A task cancelled before it starts skips the folder listing.
            if (isCancelled()) {
                return null;
            }
            try {
                File dir = AudioEditor.ringtoneDir;
                // listFiles gives null for a missing or unreadable folder, and an empty array for
                // an empty one. Both lead to a null result and a hidden list.
                File[] files = dir.listFiles();
                if (files != null && files.length != 0) {
                    List<File> tmpFiles = new ArrayList<>();
                    for (File file : files) {
                        if (file.canRead() && !file.isDirectory()) {
                            String fileName = file.getName();

                            if (ActivityHelper.isSupportedFile(fileName)) {
                                tmpFiles.add(file);
                            }
                        }
                    }
                    // Holds only readable, non-directory entries whose names pass isSupportedFile, in
                    // the order listFiles gave them. That order is not guaranteed to be sorted.
                    File[] f = new File[tmpFiles.size()];
                    tmpFiles.toArray(f);
                    return f;
                } else {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public void onPostExecute(Object object) {
            super.onPostExecute(object);
            // A scan cancelled by loadFiles or onDestroy leaves both listView and audioFiles
            // untouched.
            if (isCancelled()) {
                return;
            }

            // With a null result, audioFiles keeps whatever it held before, and only the list
            // visibility changes.
            if (object == null) {
                // nothing loaded: hide the list
                listView.setVisibility(View.INVISIBLE);
            } else {
                // The adapter gets the same array stored in audioFiles, so list positions and
                // array indexes match. It is stored here, with the adapter, so a click on the list
                // still shown never reads a newer or older scan.
                audioFiles = (File[]) object;
                // A new adapter is built for every scan result, so the rows always reflect the
                // array just stored in audioFiles.
                FileListAdapter adapter = new FileListAdapter(Activity_trimmed.this, audioFiles);
                listView.setAdapter(adapter);
            }
        }
    }
}
