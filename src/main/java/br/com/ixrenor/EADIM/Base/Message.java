/*
 * Shows an alert dialog as soon as it is constructed and reports the button tap through
 * MessageListener, together with the caller's tag. Constructing an instance is the whole call;
 * nothing else needs to be called on it.
 */
package br.com.ixrenor.EADIM.Base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import br.com.ixrenor.EADIM.R;

@SuppressWarnings("all")
public class Message {

    public interface MessageListener {
        /**
         * tag is echoed back unchanged so one listener can tell several dialogs apart; buttonIndex
         * is 0 for the positive button and 1 for the negative one.
         */
        void onMessageReturn(int tag, int buttonIndex);
    }

    public Message(final MessageListener listener, Context context, final int tag, String message, String title, String btnPositive_title,
                   String btnNegative_title) {
        AlertDialog.Builder alertDialogBuilder;
        // Before Lollipop the builder uses the default theme; from Lollipop on it applies the
        // ThemeDialogCustom style.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            alertDialogBuilder = new AlertDialog.Builder(context);
        else
            alertDialogBuilder = new AlertDialog.Builder(context, R.style.ThemeDialogCustom);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        // An empty title leaves that button out. Both titles must be non-null, because equals is
        // called on them.
        if (!btnPositive_title.equals("")) {
            alertDialogBuilder.setPositiveButton(btnPositive_title, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A null listener is allowed; the tap then only closes the dialog.
                    if (listener != null)
                        listener.onMessageReturn(tag, 0);
                }
            });
        }
        if (!btnNegative_title.equals("")) {
            alertDialogBuilder.setNegativeButton(btnNegative_title, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null)
                        listener.onMessageReturn(tag, 1);
                }
            });
        }
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
