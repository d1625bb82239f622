/*
 * Builds a server picker that sorts the server list into families, shows one row per family, and
 * pops up a channel list beside the chosen row. Servers are grouped by groupId when it is
 * positive, otherwise by name without its trailing channel number. Selection lives in
 * selectedGroup, selected and openGroup, and every change is reported through Select as an index
 * into servers. A first confirm opens the channel list and a second succeeds only for a channel
 * that isn't full, while setBusy locks the buttons and recomputes whether Connect is usable.
 */
package org.bellaza.preview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class SourceServerPanel extends CurrentNativeCanvas {
    /**
     * Receives the servers index of the current choice each time it changes, including the initial
     * default.
     */
    interface Select { void set(int index); }
    /**
     * groups holds, per family, indices into servers in list order, and rows shares its indices;
     * channels is rebuilt by open. selected indexes servers, selectedGroup and openGroup index
     * groups, and -1 means none; openGroup records which family the visible channel box belongs
     * to.
     */
    final List<KoConnection.Server> servers; final List<Button> rows = new ArrayList<>(); final List<Button> channels = new ArrayList<>(); final List<List<Integer>> groups = new ArrayList<>(); final SourceLoginSkin source; final ScrollView channelBox; final Button connect; final Select select; final float scale; int selected = -1; int selectedGroup = -1; int openGroup = -1; boolean busy;

    /**
     * scale fits a 1024 by 480 layout inside the screen, so a 2400 by 1080 screen gives
     * min(2.34375, 2.25) = 2.25. LinkedHashMap keeps families in the order their first server
     * appears, and each row is labeled with its first member's base name. The rail height is 23
     * per row with at least one row, so an empty list still has a nonzero size.
     */
    SourceServerPanel(Context context, ClassicSkin skin, SourceLoginSkin source, List<KoConnection.Server> servers, int initial, Select select) { super(context, "current-server", 376, 452, 4); this.servers = servers; this.source = source; this.select = select; setLayerType(View.LAYER_TYPE_SOFTWARE, null); DisplayMetrics metrics = context.getResources().getDisplayMetrics(); scale = Math.min(metrics.widthPixels / 1024f, metrics.heightPixels / 480f); View back = new View(context); back.setBackground(new LoginChrome(skin, true)); put(back, 0, 0, 205, 452); TextView title = new TextView(context); title.setText("Server"); title.setGravity(Gravity.CENTER); title.setTextColor(0xffd5d5d5); title.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * scale); title.setTypeface(Typeface.create("sans-serif", Typeface.BOLD)); title.setShadowLayer(scale, scale, scale, Color.BLACK); put(title, 30, 15, 145, 25); ScrollView groupScroll = new ScrollView(context); groupScroll.setVerticalScrollBarEnabled(true); CurrentNativeTree rails = new CurrentNativeTree(context, "current-server-groups", 149, 23); rails.setOrientation(LinearLayout.VERTICAL); groupScroll.addView(rails); put(groupScroll, 28, 54, 149, 340); Map<String, List<Integer>> grouped = new LinkedHashMap<>(); for (int i = 0; i < servers.size(); i++) { KoConnection.Server server = servers.get(i); String family = server.groupId > 0 ? "id:" + server.groupId : "name:" + baseName(server); List<Integer> members = grouped.get(family); if (members == null) grouped.put(family, members = new ArrayList<>()); members.add(i); } groups.addAll(grouped.values()); rails.designHeight = Math.max(1, groups.size()) * 23; for (int g = 0; g < groups.size(); g++) { Button group = button("row", baseName(servers.get(groups.get(g).get(0))), 10); group.setTag("server-group-" + g); group.setTextColor(Color.WHITE); group.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL); group.setPadding(Math.round(3 * scale), 0, Math.round(3 * scale), 0); group.setSingleLine(true); group.setEllipsize(TextUtils.TruncateAt.END); rails.addView(group, new LinearLayout.LayoutParams(-1, Math.round(23 * scale))); rails.register(group, "row"); rows.add(group); final int index = g; group.setOnClickListener(view -> { if (!busy) open(index); }); }
        // The channel box starts hidden and open sets its position and height. The initial family
        // is the first whose first server has groupId 1, or else the first family; its default
        // channel is reported and its row lit. With no servers nothing is selected and Connect
        // stays disabled.
        channelBox = new ScrollView(context); GradientDrawable box = new GradientDrawable(); box.setColor(0xff080909); box.setStroke(Math.max(1, Math.round(scale)), 0xffa3987f); channelBox.setBackground(box); channelBox.setPadding(Math.round(4 * scale), Math.round(4 * scale), Math.round(4 * scale), Math.round(4 * scale)); channelBox.setVisibility(View.GONE); put(channelBox, 197, 54, 177, 60); connect = button("connect", "Connect", 11); connect.setTag("connect-server"); put(connect, 55, 409, 97, 29); if (!groups.isEmpty()) { selectedGroup = 0; for (int i = 0; i < groups.size(); i++) if (servers.get(groups.get(i).get(0)).groupId == 1) { selectedGroup = i; break; } selected = defaultChannel(selectedGroup); select.set(selected); rows.get(selectedGroup).setActivated(true); }
        // Runs after connect exists so its enabled state reflects the initial selection.
        setBusy(false);
    }
    // Name without a trailing channel number such as "-2" or " 3".
    static String baseName(KoConnection.Server server) { return server.name.replaceFirst("[- _]+[0-9]+$", ""); }
    /**
     * Appends the server id only when the name has no channel number of its own: "Ares" with
     * serverId 2 becomes "Ares 2", while "Ares-2" stays as it is. Ids of zero or less never
     * append.
     */
    static String channelName(KoConnection.Server server) { return server.serverId > 0 && baseName(server).equals(server.name) ? server.name + " " + server.serverId : server.name; }
    /**
     * Prefers the member whose serverId is 1, otherwise the family's first server; a family is
     * never empty because it is created with its first member.
     */
    int defaultChannel(int group) { for (int index : groups.get(group)) if (servers.get(index).serverId == 1) return index; return groups.get(group).get(0); }
    /**
     * Returns true only when the visible channel box belongs to the selected family and the chosen
     * channel isn't full (users below 0 marks full). Otherwise it opens that family's list and
     * returns false, so the caller must call again to proceed; busy or no family also gives false.
     */
    boolean advance() { if (busy || selectedGroup < 0) return false; if (channelBox.getVisibility() == View.VISIBLE && openGroup == selectedGroup) return selected >= 0 && servers.get(selected).users >= 0; open(selectedGroup); return false; }

    /**
     * Reopening the same family keeps the chosen channel, while switching families resets it to
     * that family's default. The box top is 54 plus 23 per row, clamped to 320, and its height is
     * 27 per channel plus 8, capped at 300: family 2 with 3 channels spans 100 to 189. A channel
     * click calls setBusy(false) only to refresh Connect.
     */
    void open(int group) { if (group != selectedGroup || selected < 0) selected = defaultChannel(group); openGroup = group; selectedGroup = group; select.set(selected); for (int i = 0; i < rows.size(); i++) rows.get(i).setActivated(i == group); channels.clear(); channelBox.removeAllViews(); CurrentNativeTree channelRail = new CurrentNativeTree(getContext(), "current-server-channels", 169, Math.max(1, groups.get(group).size()) * 27); channelRail.setOrientation(LinearLayout.VERTICAL); channelBox.addView(channelRail); for (int index : groups.get(group)) { KoConnection.Server server = servers.get(index); Button channel = button("row", channelName(server) + (server.users < 0 ? " (Full)" : ""), 10); channel.setTextColor(Color.WHITE); channel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL); channel.setPadding(Math.round(3 * scale), 0, Math.round(3 * scale), 0); channel.setSingleLine(true); channel.setEllipsize(TextUtils.TruncateAt.END); channel.setTag("server-channel-" + index); channelRail.addView(channel, new LinearLayout.LayoutParams(-1, Math.round(27 * scale))); channelRail.register(channel, "row"); channels.add(channel); channel.setActivated(index == selected); channel.setOnClickListener(view -> { if (busy) return; selected = index; select.set(index); for (Button item : channels) item.setActivated(item == channel); setBusy(false); }); } FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) channelBox.getLayoutParams(); int top = 54 + group * 23; params.topMargin = Math.round(Math.min(320, top) * scale); params.height = Math.round(Math.min(300, groups.get(group).size() * 27 + 8) * scale); baseline(channelBox, new RectF(197, Math.min(320, top), 374, Math.min(320, top) + Math.min(300, groups.get(group).size() * 27 + 8))); channelBox.setLayoutParams(params); channelBox.setVisibility(View.VISIBLE); setBusy(false); invalidate(); }
    /**
     * Connect is enabled when not busy, a family is chosen, and either the channel list is hidden
     * or its chosen channel isn't full; the null check covers any call made before connect is
     * assigned.
     */
    void setBusy(boolean value) { busy = value; for (Button row : rows) row.setEnabled(!value); for (Button channel : channels) channel.setEnabled(!value); if (connect != null) connect.setEnabled(!value && selectedGroup >= 0 && (channelBox.getVisibility() != View.VISIBLE || selected >= 0 && servers.get(selected).users >= 0)); }
    /**
     * The design position becomes the uid, so two controls placed at the same x and y would share
     * one.
     */
    private void put(View view, int x, int y, int width, int height) { put(view, "control-" + x + "-" + y, x, y, width, height); }
    /**
     * Clears the Button defaults (caps, minimum size, padding, font padding, press animation) so
     * text and background fit the scaled design box exactly.
     */
    private Button button(String id, String text, int size) { Button out = new Button(getContext()); out.setText(text); out.setAllCaps(false); out.setMinHeight(0); out.setMinWidth(0); out.setPadding(0, 0, 0, 0); out.setIncludeFontPadding(false); out.setStateListAnimator(null); out.setTextColor(Color.BLACK); out.setTypeface(Typeface.create("sans-serif", Typeface.BOLD)); out.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * scale); out.setBackground(source.button(id, scale)); return out; }
}
