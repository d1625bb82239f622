/*
 * The drop page that the shortcut row's Drop Search opens. A search field lists the monsters whose
 * names match it (DropSearchCatalog.find: two letters at least) by Mob.label; a tapped row, or the
 * targeted monster (when the page opens with one, or by its button), shows its drop table below
 * the field as target info pages it:
 * each drop's item name and chance, a group's items under its row, 40 rows a page with the page
 * buttons, and target info's error when there is no table or no answer. Target info sends the
 * request on its next tick; refresh runs each frame and shows new drops once they come.
 */
package org.bellaza.preview;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

final class DropSearchPanel {
    static final int TEXT = 0xffeadbb5, DIM = 0xffb8a98a, GROUP = 0xffd7c488;

    final CombatHud hud;
    final TargetInspection inspection;
    Dialog dialog;
    EditText field;
    TextView title, status;
    Button targeted, previous, next;
    LinearLayout rows;
    /** True while the page shows a drop table, false while it shows the search results. */
    boolean showingDrops;
    /** The drops last shown, to tell when target info has new ones (null while waiting). */
    TargetInspection.Drops shown;

    DropSearchPanel(CombatHud hud) {
        this.hud = hud;
        inspection = hud.combat.inspection;
    }

    /** Opens the page: the targeted monster's drops when a monster is targeted, else the search. */
    void open() {
        if (dialog == null) build();
        if (!target()) search();
        if (!dialog.isShowing()) {
            dialog.show();
            hud.matchGameWindow(dialog);
            Window window = dialog.getWindow();
            int width = hud.context.getWindow().getDecorView().getWidth(), height = hud.context.getWindow().getDecorView().getHeight();
            if (window != null && width > 0) window.setLayout(Math.round(width * .6f), Math.round(height * .9f));
        }
    }

    void close() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    /** Shows the targeted monster's drops; false when no monster is targeted. */
    boolean target() {
        int target = hud.combat.target, proto = proto(target);
        if (proto <= 0 || hud.combat.npcKind(target) != 1) return false;
        drops(target, proto, hud.targetName());
        return true;
    }

    /** An NPC's prototype by its actor id, 0 when it is not in view. */
    int proto(int actor) {
        int[] metadata = hud.combat.state.npcMetadata;
        for (int i = 0; i + 2 < metadata.length; i += 3) if (metadata[i] == actor) return metadata[i + 1];
        return 0;
    }

    void build() {
        dialog = new Dialog(hud.context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout page = new LinearLayout(hud.context);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(16, 12, 16, 12);
        page.setBackgroundColor(0xf0181410);
        LinearLayout head = new LinearLayout(hud.context);
        head.setGravity(Gravity.CENTER_VERTICAL);
        title = text("Drop Arama", 17, 0xffffe7a0);
        head.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        head.addView(button("×", v -> close()));
        page.addView(head);
        field = new EditText(hud.context);
        field.setSingleLine(true);
        field.setHint("Canavar adı (en az 2 harf)");
        field.setTextColor(TEXT);
        field.setHintTextColor(DIM);
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable text) { search(); }
        });
        page.addView(field, new LinearLayout.LayoutParams(-1, -2));
        status = text("", 13, DIM);
        page.addView(status);
        LinearLayout buttons = new LinearLayout(hud.context);
        targeted = button("Hedefin dropları", v -> target());
        previous = button("◀ Önceki", v -> turn(-TargetInspection.PAGE));
        next = button("Sonraki ▶", v -> turn(TargetInspection.PAGE));
        buttons.addView(targeted);
        buttons.addView(previous);
        buttons.addView(next);
        page.addView(buttons);
        ScrollView scroll = new ScrollView(hud.context);
        rows = new LinearLayout(hud.context);
        rows.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(rows, new ViewGroup.LayoutParams(-1, -2));
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        dialog.setContentView(page);
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setOnDismissListener(closed -> {
            showingDrops = false;
            inspection.closeDrops();
        });
    }

    TextView text(String value, float size, int color) {
        TextView view = new TextView(hud.context);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        view.setTextColor(color);
        view.setPadding(4, 4, 4, 4);
        return view;
    }

    Button button(String label, View.OnClickListener action) {
        Button button = new Button(hud.context);
        button.setText(label);
        button.setAllCaps(false);
        button.setOnClickListener(action);
        return button;
    }

    /** The search results for the field's text: a row per matching monster, nothing under two letters. */
    void search() {
        if (showingDrops) inspection.closeDrops();
        showingDrops = false;
        shown = null;
        title.setText("Drop Arama");
        targeted.setVisibility(hud.combat.npcKind(hud.combat.target) == 1 ? View.VISIBLE : View.GONE);
        previous.setVisibility(View.GONE);
        next.setVisibility(View.GONE);
        rows.removeAllViews();
        String query = field.getText().toString();
        List<DropSearchCatalog.Mob> found = DropSearchCatalog.get(hud.context).find(query);
        status.setText(query.trim().length() < 2 ? "Aramak için en az iki harf yaz."
                : found.isEmpty() ? "Bu adla bir canavar bulunamadı." : found.size() + " canavar bulundu.");
        for (DropSearchCatalog.Mob mob : found) {
            TextView row = text(mob.label(), 15, TEXT);
            row.setOnClickListener(v -> drops(TargetInspection.SEARCH, mob.proto, mob.label()));
            rows.addView(row, new LinearLayout.LayoutParams(-1, -2));
        }
    }

    /** Asks target info for the drops of an actor in view, or of a prototype for SEARCH. */
    void drops(int target, int proto, String name) {
        showingDrops = true;
        shown = null;
        title.setText(name);
        targeted.setVisibility(View.GONE);
        previous.setVisibility(View.GONE);
        next.setVisibility(View.GONE);
        rows.removeAllViews();
        status.setText("Drop bilgisi yükleniyor…");
        inspection.openDrops(target, proto, 0);
    }

    /** Another page of the same table, from target info's cache. */
    void turn(int by) {
        TargetInspection.Drops drops = shown;
        if (drops == null) return;
        shown = null;
        inspection.openDrops(inspection.dropTarget, inspection.dropProto, Math.max(0, drops.offset + by));
    }

    /** Each frame: shows target info's drops once they are new; a closed table goes back to the search. */
    void refresh() {
        if (dialog == null || !dialog.isShowing() || !showingDrops) return;
        TargetInspection.Drops drops;
        boolean open;
        synchronized (inspection) {
            drops = inspection.drops;
            open = inspection.dropTarget != -1;
        }
        if (!open) {
            search();
            return;
        }
        if (drops == null || drops == shown) return;
        shown = drops;
        rows.removeAllViews();
        if (!drops.error.isEmpty()) {
            status.setText(drops.error);
            previous.setVisibility(View.GONE);
            next.setVisibility(View.GONE);
            return;
        }
        status.setText(drops.total == 0 ? "Bu canavarın drop listesi boş."
                : (drops.offset + 1) + "–" + (drops.offset + drops.rows.size()) + " / " + drops.total);
        previous.setVisibility(drops.offset > 0 ? View.VISIBLE : View.GONE);
        next.setVisibility(drops.offset + drops.rows.size() < drops.total ? View.VISIBLE : View.GONE);
        ItemCatalog items = hud.combat.catalog.items;
        for (TargetInspection.Drop drop : drops.rows) {
            String name = drop.group() ? "Grup " + drop.id : items.name(drop.id);
            rows.addView(text(name + "  " + percent(drop.percent), 15, drop.group() ? GROUP : TEXT));
            for (long member : drop.members) rows.addView(text("      · " + items.name(member), 13, DIM));
        }
    }

    /** A chance as the page shows it: %30, %25,5, %0,01. */
    static String percent(double value) {
        String text = String.format(Locale.ROOT, "%.2f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
        return "%" + text.replace('.', ',');
    }
}
