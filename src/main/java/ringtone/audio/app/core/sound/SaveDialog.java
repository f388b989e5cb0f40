/*
 * Dialog that shows an editable name and posts it to the caller's Message on save. Cancel only
 * closes the dialog and never sends the Message, so the caller gets no reply.
 */
package ringtone.audio.app.core.sound;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;

/**
 * Asks for the name of the cut file, pre-filled with the song's title. On save the name goes to
 * the caller as response.obj.
 */
public class SaveDialog extends Dialog {

    private final Message response;
    private final String name;

    public SaveDialog(Context context, Resources resources, String title, Message response) {
        super(context, R.style.TitledDialog);
        this.response = response;
        // A null title becomes an empty field, not the text "null".
        this.name = title == null ? "" : title;
        setTitle(resources.getString(R.string.cut_save_title));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diag_save_cut);
        final EditText nameText = findViewById(R.id.cut_name);
        nameText.setText(name);
        findViewById(R.id.cut_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // obj must be set before sendToTarget, since the receiver reads it as the chosen
                // name; the text is sent as typed, even if empty.
                response.obj = nameText.getText().toString();
                // The Message is delivered at most once, because the dialog closes right after.
                response.sendToTarget();
                dismiss();
            }
        });
        findViewById(R.id.cut_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
