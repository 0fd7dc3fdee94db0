// Stands in for the alert dialog's button controller: its buttons, their messages, and a handler that dismisses the dialog on message 1.
package support;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

public class DialogController {
    public View positiveButton;
    public View negativeButton;
    public View neutralButton;
    public Message positiveMessage;
    public Message negativeMessage;
    public Message neutralMessage;
    public DialogInterface dialog;
    public final Handler handler = new Handler(Looper.getMainLooper(), message -> {
        if (message.what == 1) {
            ((DialogInterface) message.obj).dismiss();
        }
        return true;
    });
}
