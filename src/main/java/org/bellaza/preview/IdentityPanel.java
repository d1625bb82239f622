/*
 * Shows the Hemes NPC window: a menu of six identity services, and for each service a small editor
 * whose working values (name, race, face, hair, tag colour) live in this panel's fields. Each draw
 * reloads those values from the player snapshot whenever the shared IdentityState revision moves,
 * so any reply that reopens or finishes a service drops unsaved edits. Pressed button keys
 * starting with "identity-" come to press, which edits the local values or queues work through
 * panel.command. That work calls IdentityState.request to open a service or IdentityState.submit
 * to send the edited values.
 */
package org.bellaza.preview;

import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.text.InputFilter;
import android.widget.EditText;

final class IdentityPanel {
    final NpcPanel panel;
    final IdentityState state;
    /**
     * Index 0 is the menu title. Indexes 1 to 6 are the service numbers used by the menu buttons,
     * by state.service and by IdentityState.submit.
     */
    static final String[] TITLES = {
            "Hemes", "ID Change", "Clan Name Change", "Tag Change",
            "Nation Change", "Gender Change", "Makeup"};
    String name = "";
    int face = 1;
    int hair = 1;
    int race;
    int rgb = 0xFFFFFF;
    /**
     * Starts at -1 so the first draw always syncs, since IdentityState.revision starts at 0.
     */
    int seen = -1;

    IdentityPanel(NpcPanel panel) {
        this.panel = panel;
        state = panel.state.identity;
    }

    /**
     * Lists the races the race button cycles through, chosen by nation and class family. For
     * example, nation 1 with family 3 gives {3, 4}, and any other nation with family 0 gives {14}.
     */
    int[] races(WorldSession.Snapshot snapshot) {
        int family = PlayerClass.family(snapshot.classId);
        if (snapshot.nation == 1) {
            if (family == 1) return new int[]{1};
            if (family == 2) return new int[]{2};
            if (family == 3) return new int[]{3, 4};
            if (family == 4) return new int[]{2, 4};
            return new int[]{6};
        }
        if (family == 1) return new int[]{11, 12, 13};
        if (family == 0) return new int[]{14};
        return new int[]{12, 13};
    }

    void draw(Canvas canvas, WorldSession.Snapshot snapshot) {
        // Face and hair are raised to at least 1 because the cycling formulas in press only
        // produce values from 1 upward.
        if (seen != state.revision) {
            seen = state.revision;
            race = snapshot.race;
            face = Math.max(1, snapshot.face);
            hair = Math.max(1, (int) snapshot.hair);
        }
        CommerceCanvas.panel(panel.live, panel.hud, canvas,
                new RectF(160, 22, 700, 580), TITLES[Math.max(0, Math.min(6, state.service))]);
        panel.button(canvas, "close", "×", new RectF(645, 30, 693, 78));
        if (state.service == 0) {
            for (int i = 1; i <= 6; i++) {
                // Rows are 65 px apart. Row 1 has top 81 and spans 103..153, and row 6 has top 406
                // and spans 428..478.
                int top = 81 + (i - 1) * 65;
                panel.button(canvas, "identity-service" + i, TITLES[i],
                        new RectF(195, top + 22, 662, top + 72));
            }
            return;
        }
        panel.button(canvas, "identity-back", "◀ Hemes", new RectF(183, 32, 330, 72));
        // Services 1 to 3 need a typed name, and service 3 also needs a tag colour.
        if (state.service <= 3) {
            panel.button(canvas, "identity-name", name.isEmpty() ? "Yeni adı gir" : name,
                    new RectF(202, 144, 659, 194));
            panel.label(canvas, "identity-help",
                    "Gerekli değişim eşyası işlem sonunda harcanır.", 202, 232, 13);
            if (state.service == 3)
                panel.button(canvas, "identity-color", "Tag rengi",
                        new RectF(202, 274, 445, 318));
        } else if (state.service == 4) {
            int y = 135;
            for (IdentityState.AccountCharacter character : state.account) {
                panel.label(canvas, "identity-char-" + character.index,
                        character.name + " → " + (character.nation == 1 ? "Karus" : "Human"),
                        205, y, 15);
                y += 47;
            }
            panel.label(canvas, "identity-help",
                    "Hesaptaki karakterlerin tamamı ırk değiştirir.", 205, 369, 13);
        } else {
            if (state.service == 5)
                panel.button(canvas, "identity-race", "Görünüş / ırk: " + race,
                        new RectF(202, 141, 657, 189));
            panel.button(canvas, "identity-face", "Yüz: " + face,
                    new RectF(202, 216, 657, 264));
            panel.button(canvas, "identity-hair", "Saç: " + hair,
                    new RectF(202, 290, 657, 338));
        }
        panel.label(canvas, "identity-notice", state.notice, 188, 465, 12);
        panel.button(canvas, "identity-confirm",
                state.pending ? "Bekleniyor…" : "Confirm", new RectF(337, 495, 653, 548));
    }

    boolean press(String key) {
        if (!key.startsWith("identity-")) return false;
        // While a reply is awaited, every identity key is consumed and ignored, including back, so
        // no second request can start.
        if (state.pending) return true;
        WorldSession.Snapshot snapshot = panel.hud.combat.state;
        if (key.startsWith("identity-service")) {
            // "identity-service" is 16 characters, so the rest is the service number, for example
            // "identity-service4" gives 4. The screen only changes later, when the server's reply
            // reaches IdentityState.opened.
            int service = Integer.parseInt(key.substring(16));
            panel.command((activeSnapshot, session) ->
                    session.identity.request(service, WorldCombat.time()));
        } else if (key.equals("identity-back")) {
            state.opened(0);
        } else if (key.equals("identity-name")) {
            // Only one text dialog can be open at a time, and the dismiss listener below clears
            // panel.input again.
            if (panel.input != null) return true;
            EditText input = new EditText(panel.activity);
            input.setSingleLine(true);
            input.setText(name);
            // The 20-character cap matches the limit that IdentityState.submit checks with
            // GameLog.checked.
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
            panel.input = new AlertDialog.Builder(panel.activity)
                    .setTitle(TITLES[state.service]).setView(input)
                    .setPositiveButton("Confirm", (dialog, which) -> {
                        name = input.getText().toString().trim();
                        panel.invalidate();
                    })
                    .setNegativeButton("Cancel", null).create();
            panel.input.setOnDismissListener(dialog -> panel.input = null);
            panel.input.show();
            CommerceDialog.attach(panel.input, input, "current-npc-identity-text");
        } else if (key.equals("identity-race")) {
            int[] values = races(snapshot);
            int index = 0;
            // If the current race is not in the list, index stays 0 and the next choice is the
            // second entry. Example: values {11, 12, 13} with race 13 gives index 2, and (2+1)%3 =
            // 0 selects 11.
            for (int i = 0; i < values.length; i++) if (values[i] == race) index = i;
            race = values[(index + 1) % values.length];
            // Face and hair go back to 1 because their valid ranges depend on the race.
            hair = 1;
            face = 1;
        } else if (key.equals("identity-face")) {
            // Faces cycle 1..3 for race 1 or 2 and 1..7 otherwise. For example, face 3 with race 1
            // gives 3%3+1 = 1.
            face = face % (race == 1 || race == 2 ? 3 : 7) + 1;
        } else if (key.equals("identity-hair")) {
            // Hair cycles 1..3 for race 3 or lower, 1..7 for race 4, and 1..6 otherwise.
            hair = hair % (race <= 3 ? 3 : race == 4 ? 7 : 6) + 1;
        } else if (key.equals("identity-color")) {
            panel.palette.show("Tag rengi", rgb, panel.guarded(color -> {
                rgb = color;
                panel.invalidate();
            }));
        } else if (key.equals("identity-confirm")) {
            if (state.service <= 3 && name.isEmpty()) return true;
            // The values are copied now, so edits made while the confirmation is open do not
            // change what gets sent.
            String capturedName = name;
            int capturedRace = race;
            int capturedFace = face;
            int capturedHair = hair;
            int capturedColor = rgb;
            // The quantity dialog works as a yes/no confirmation fixed at 1, and the chosen
            // quantity is ignored.
            panel.quantity.show(TITLES[state.service] + " işlemi ve gerekli eşyanın kullanımı onaylansın mı?",
                    1, panel.guarded(quantity -> panel.command((activeSnapshot, session) ->
                            session.identity.submit(activeSnapshot, capturedName, capturedRace,
                                    capturedFace, capturedHair, capturedColor, WorldCombat.time()))));
        }
        panel.invalidate();
        return true;
    }
}
