/*
 * Opens a studio message panel filled from the layout's "message" text with args and fitted to the
 * game window. Either button closes it, and only the second (index 1) runs confirm.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.app.Dialog;

/** Shows a studio message panel that runs the action when the second button is chosen. */
final class OriginalConfirmDialog {
    static Dialog show(CombatHud hud, String layout, Runnable confirm, String... args) {
        // A one-slot array lets the callback reach the dialog, which exists only after the panel
        // is built.
        final Dialog[] dialog = new Dialog[1];
        StudioMessagePanel panel = new StudioMessagePanel((Activity) hud.context, layout,
                which -> {
                    if (dialog[0] != null) dialog[0].dismiss();
                    if (which == 1) confirm.run();
                });
        panel.value("message", panel.design.text("message", "", args));
        dialog[0] = StudioMessagePanel.show((Activity) hud.context, panel, true);
        hud.matchGameWindow(dialog[0]);
        return dialog[0];
    }
}
