/*
 * Shows a yes/no alert and reports the answer once to a listener: OK gives true, the cancel button
 * gives false, and closing the dialog any other way also gives false. The short overload uses the
 * platform OK label and the app's cancel string.
 */
package ru.zenrenix.www.utils;

import android.app.AlertDialog;
import android.content.Context;

import androidx.annotation.StringRes;

import ru.zenrenix.www.R;

/**
 * Question dialogs: OK answers true, cancel or dismiss answers false.
 */
public class DialogMsg {
    public interface IDialogQuestionListener {
        void onResult(boolean result);
    }

    private final Context context;

    public DialogMsg(Context context) {
        this.context = context;
    }

    public void showMessageWithOkAndCancel(@StringRes int title, String message, IDialogQuestionListener listener) {
        showMessageWithOkAndCancel(title, message, android.R.string.ok, R.string.s_cancel, listener);
    }

    public void showMessageWithOkAndCancel(@StringRes int title, String message, @StringRes int ok, @StringRes int cancel,
                                           IDialogQuestionListener listener) {
        // Without a context no dialog is shown and the listener is never called.
        if (context == null) return;
        // A one-element array lets the lambdas set the flag. A button click also dismisses the
        // dialog, and this flag stops the dismiss handler from sending a second, false answer.
        final boolean[] answered = {false};
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(ok, (dialog, which) -> {
                    answered[0] = true;
                    listener.onResult(true);
                })
                .setNegativeButton(cancel, (dialog, which) -> {
                    answered[0] = true;
                    listener.onResult(false);
                })
                .setOnDismissListener(dialog -> {
                    if (!answered[0]) listener.onResult(false);
                })
                .show();
    }
}
