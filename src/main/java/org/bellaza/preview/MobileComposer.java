/*
 * The engine's text composer: a dialog that CppShell.openInput hands over whenever the engine
 * describes the prompt in JSON (mail, clan notices, longer messages). The JSON may give "title",
 * "message", "hint" (the text field's placeholder), "recipient" (the recipient field's
 * placeholder), "lines" (more than 1 makes the text field multi-line), "counter" (shows how many
 * of max characters are used), "numeric", and the labels "send" and "cancel". An optional item
 * list and an optional recipient field sit above the text field, as in CppShell's own prompt.
 * Every edit is reported through CppShell.inputChanged. Send asks the engine through
 * CppShell.inputSubmit: null accepts and closes, any other answer is shown as the error, on the
 * recipient field when it starts with "0\n". However the dialog closes, done gets the final text
 * once.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

final class MobileComposer {
    /** Builds the dialog; the caller shows it. */
    static Dialog create(Activity activity, int id, String def, String acctDef, int max, boolean acct,
                         boolean acctLocked, String[] items, int itemSel, String composerJson, Consumer<String> done) {
        JSONObject spec;
        try {
            spec = new JSONObject(composerJson);
        } catch (JSONException unreadable) {
            spec = new JSONObject();
        }
        int pad = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad / 2, pad, 0);
        Spinner spinner = null;
        if (items != null && items.length > 0) {
            spinner = new Spinner(activity);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, items);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            spinner.setSelection(Math.max(0, Math.min(itemSel, items.length - 1)));
            layout.addView(spinner);
        }
        EditText recipient = null;
        if (acct || acctLocked) {
            recipient = new EditText(activity);
            recipient.setSingleLine(true);
            recipient.setText(acctDef);
            recipient.setEnabled(!acctLocked);
            recipient.setHint(spec.optString("recipient", "Alıcı"));
            // The same limit as CppShell's own prompt when no recipient is given.
            if (acctDef.isEmpty()) recipient.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
            layout.addView(recipient);
        }
        EditText field = new EditText(activity);
        int lines = Math.max(1, spec.optInt("lines", 1));
        if (lines > 1) {
            field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            field.setMinLines(lines);
            field.setGravity(Gravity.TOP | Gravity.START);
        } else field.setSingleLine(true);
        if (spec.optBoolean("numeric")) field.setInputType(InputType.TYPE_CLASS_NUMBER);
        field.setHint(spec.optString("hint", ""));
        if (max > 0) field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
        field.setText(def);
        layout.addView(field);
        TextView counter = new TextView(activity);
        counter.setGravity(Gravity.END);
        boolean counting = max > 0 && spec.optBoolean("counter");
        if (counting) {
            counter.setText(field.length() + " / " + max);
            layout.addView(counter);
        }
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                if (counting) counter.setText(s.length() + " / " + max);
                CppShell.inputChanged(id, s.toString());
            }
        });
        String message = spec.optString("message", "");
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(spec.optString("title", ""))
                .setMessage(message.isEmpty() ? null : message)
                .setView(layout)
                .setNegativeButton(spec.optString("cancel", "Vazgeç"), (d, w) -> CppShell.inputCancel(id))
                .setPositiveButton(spec.optString("send", "Gönder"), null)
                .create();
        Spinner selector = spinner;
        EditText to = recipient;
        // The send button gets its listener once shown, so a click closes the dialog only when the
        // engine accepts the text.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String rejection = CppShell.inputSubmit(id, selector == null ? 0 : selector.getSelectedItemPosition(),
                    to == null ? "" : to.getText().toString(), field.getText().toString());
            if (rejection == null) {
                dialog.dismiss();
                return;
            }
            // "<n>\n<text>": 0 puts the text on the recipient field; a first line that is not a
            // number is part of the text.
            int line = rejection.indexOf('\n');
            String head = line < 0 ? "" : rejection.substring(0, line);
            boolean numbered = !head.isEmpty() && head.chars().allMatch(Character::isDigit);
            (numbered && head.equals("0") && to != null ? to : field)
                    .setError(numbered ? rejection.substring(line + 1) : rejection);
        }));
        dialog.setOnDismissListener(d -> done.accept(field.getText().toString()));
        if (dialog.getWindow() != null) {
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        return dialog;
    }
}
