/*
 * Handles the message SaveDialog sends. It creates the ringtone folder, asks the editor for an
 * output path built from the typed name and the editor's file extension, then starts a TrimTask on
 * that path and keeps it in editor.saveTask.
 */
package ringtone.audio.app.core.sound;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import obsarix.mp3player.mp3cutter.ringtonemaker.cutter.AudioEditor;

/**
 * Receives the name chosen in SaveDialog and writes the selection under that name in the cutter's
 * folder, never over an existing file.
 */
public class SaveCallback extends Handler {

    private final AudioEditor editor;

    public SaveCallback(AudioEditor editor) {
        // Bound to the main looper, so handleMessage runs on the UI thread wherever this object is
        // built.
        super(Looper.getMainLooper());
        this.editor = editor;
    }

    @Override
    public void handleMessage(Message m) {
        AudioEditor.ringtoneDir.mkdirs();
        // m.obj is the String that SaveDialog puts there before sending.
        String path = editor.getUniqueOutputPath(m.obj.toString(), editor.fileExtension);
        editor.saveTask = editor.new TrimTask(path);
        editor.saveTask.execute();
    }
}
