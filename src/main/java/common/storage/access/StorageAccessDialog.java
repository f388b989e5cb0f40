package common.storage.access;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import obsarix.mp3player.mp3cutter.ringtonemaker.R;

/**
 * Asks the user for write access to the SD card: OK opens the system folder picker from the
 * activity (request 818, handled in its onActivityResult), Cancel closes the helper activity.
 */
public class StorageAccessDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.sd_access_title)
                .setMessage(R.string.sd_access_desc)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Activity activity = getActivity();
                        try {
                            activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 818);
                        } catch (Exception e) {
                            // no folder picker on this device
                            e.printStackTrace();
                            activity.finish();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                    }
                })
                .create();
    }
}
