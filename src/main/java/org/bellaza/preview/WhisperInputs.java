/*
 * Binds a recipient field and a message field inside an AlertDialog. The positive button is
 * enabled only when the message is non-blank and the recipient is non-blank or allowed to be
 * empty. The keyboard's Next moves focus to the message, and Done submits. bind reads the dialog's
 * positive button, which AlertDialog provides only once the dialog has been created. checked runs
 * a field's text through GameLog.checked and, on rejection, marks that field.
 */
package org.bellaza.preview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.io.IOException;

final class WhisperInputs {
    static void bind(AlertDialog dialog, EditText recipient, EditText message, boolean allowEmptyRecipient) {
        recipient.setId(View.generateViewId());
        message.setId(View.generateViewId());
        recipient.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        message.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        recipient.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        message.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Runs on every edit. Clearing errors here removes any message set by checked as soon as
        // the user types again.
        Runnable validate = () -> {
            boolean recipientReady = allowEmptyRecipient || !recipient.getText().toString().trim().isEmpty();
            boolean messageReady = !message.getText().toString().trim().isEmpty();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(recipientReady && messageReady);
            recipient.setError(null);
            message.setError(null);
        };
        TextWatcher watcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence source, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence source, int start, int before, int count) { validate.run(); }
            @Override public void afterTextChanged(Editable source) {}
        };
        recipient.addTextChangedListener(watcher);
        message.addTextChangedListener(watcher);
        recipient.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_NEXT) return false;
            message.requestFocus();
            return true;
        });
        message.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_DONE) return false;
            // Done with a required recipient still blank moves focus back to it instead of
            // submitting. Done is consumed either way.
            if (!allowEmptyRecipient && recipient.getText().toString().trim().isEmpty()) {
                recipient.requestFocus();
            } else if (dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled()) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            return true;
        });
        // The initial run sets the button state before any typing, so a dialog opened with empty
        // fields starts with the button disabled.
        validate.run();
    }

    /**
     * Returns GameLog.checked's result. On rejection it shows the reason on the field, focuses it
     * and rethrows so the caller stops.
     */
    static String checked(EditText input, int limit) throws IOException {
        try {
            return GameLog.checked(input.getText().toString(), limit);
        } catch (IOException rejected) {
            input.setError(rejected.getMessage());
            input.requestFocus();
            throw rejected;
        }
    }
}
