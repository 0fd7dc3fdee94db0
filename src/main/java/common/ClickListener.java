package common;

import android.content.DialogInterface;

/** The plan-download dialogs' button: closes the dialog. */
public final class ClickListener implements DialogInterface.OnClickListener {
    public ClickListener(int mode) {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
