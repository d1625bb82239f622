/*
 * The program's start: the launcher screen, then the login chain. LauncherArt fills the window and
 * ClassicLauncher sits over it in a centred box of its 1280x780 design aspect, so the drawn
 * scenery shows at the sides of a wider screen. Option opens the options dialog and × closes the
 * app. Start runs the intro (a tap skips it), then the login form, the server list, the nation
 * choice when the account has none, and character select with create, delete and entering the
 * world: the loading screen covers the data preparation and the entry, and then WorldActivity takes
 * the session with what resumes it after a drop. Leaving the world signs in again and returns to
 * the character list; a kick returns to the login form and Exit to the launcher. Start is
 * enabled once LauncherUpdate finds the installed build current. Each network
 * request runs on one background thread over the connection that login opened; its answer comes
 * back to the UI thread, and a refusal is shown on the screen where it happened. A lost
 * connection returns to the login form with the reason. Back leaves each screen for the one
 * before it. Beside this chain runs the engine's login shell (CppShell from loginCreate) in a
 * layer of its own beneath the screens, so its panes never cover them: it runs frames while the
 * launcher is resumed, hears the lifecycle, starts CppWorldActivity when the engine asks and
 * gets the world's "worldExit" back.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Holds one login chain at a time. The fields below are replaced as the screens change, and the
 * callbacks check them (operation, channel) to tell whether an answer still belongs to the screen
 * showing now. back and status always point at the newest screen, so Back and messages follow it.
 */
public final class LauncherActivity extends Activity {
    /**
     * A single thread runs every request one after another, in the order sent. This keeps a select
     * and the characters request that follows it from interleaving on the same channel. onDestroy
     * shuts it down.
     */
    final ExecutorService network = Executors.newSingleThreadExecutor();
    FrameLayout root;
    ClassicSkin skin;
    SourceLoginSkin source;
    ClassicLauncher launcher;
    LauncherUpdate update;
    GameAudio audio;
    /**
     * The cancel handle of the connection being opened or used. Closing it closes the socket it
     * holds, so a read blocked on the network thread ends at once.
     */
    KoConnection.Operation operation;
    /**
     * Written on the network thread once a login is accepted and read on the UI thread by call,
     * hence volatile. It stays null until a login succeeds and is nulled again by closeConnection.
     */
    volatile KoConnection.Channel channel;
    /** The current screen's message line, and what back does there. */
    TextView status;
    /**
     * Reassigned by every show method; onBackPressed only runs it.
     */
    Runnable back = this::finish;
    /** The login form's fields, kept for tests and for the remembered account. */
    EditText account, password;
    SourceServerPanel servers;
    SourceNationPanel nations;
    ThroneView throne;
    KoConnection.Characters characters;
    /**
     * The index, 0 to 2, of the slot shown in character select. create and delete copy it before
     * their request, so the answer goes back to the same slot.
     */
    int slot;
    CharacterDraft draft;
    /** The signed-in account, its password and server, kept to sign in again after the world. */
    String signedIn = "";
    /**
     * Filled with a char copy of the password after a successful login and zeroed by showLauncher
     * and onDestroy. onActivityResult turns it back into a String to sign in again.
     */
    char[] secret = new char[0];
    int serverIndex;
    /** The chosen channel's name, shown in the world's right-top info. */
    String serverName;
    /**
     * Request code for WorldActivity; onActivityResult only runs the sign-in-again path for this
     * code.
     */
    static final int WORLD = 9;
    /** The engine's login shell, and the request its startWorld opens CppWorldActivity with. */
    CppShell shell;
    static final int SHELL_WORLD = 8;

    @Override
    protected void onCreate(Bundle state) {
        // The order matters: the engine layer is added before root, and a FrameLayout draws later
        // children on top, so the Java screens always cover the shell's panes.
        super.onCreate(state);
        skin = new ClassicSkin(this);
        source = new SourceLoginSkin(skin);
        audio = new GameAudio(this);
        // The window holds the login shell's layer first and the Java screens over it.
        FrameLayout window = new FrameLayout(this), engine = new FrameLayout(this);
        window.addView(engine, new FrameLayout.LayoutParams(-1, -1));
        root = new FrameLayout(this);
        window.addView(root, new FrameLayout.LayoutParams(-1, -1));
        setContentView(window);
        // loginCreate gets the rootInfo array whole plus its first two entries, and its handle is
        // kept on the shell. A handle of 0 turns off the SHELL_WORLD result path in
        // onActivityResult.
        shell = new CppShell(this, engine, false);
        int[] info = shell.rootInfo();
        shell.handle = CppShell.loginCreate(shell, info, getResources().getDisplayMetrics().density, info[0], info[1]);
        showLauncher();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each lifecycle step is passed to the engine with CppWorldActivity.send.
        CppWorldActivity.send(shell, CppWorldActivity.STARTED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CppWorldActivity.send(shell, CppWorldActivity.RESUMED);
        // Frames start only after RESUMED is sent, and onPause stops them before PAUSED, so the
        // shell renders only between those two messages.
        shell.startFrames();
    }

    @Override
    protected void onPause() {
        super.onPause();
        shell.stopFrames();
        PartyVoiceAudio.pause();
        CppWorldActivity.send(shell, CppWorldActivity.PAUSED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        PartyVoiceAudio.background();
        CppWorldActivity.send(shell, CppWorldActivity.STOPPED);
    }

    /**
     * Returns the largest scale at which a width x height design fits the screen. For example, on
     * 1920x1080 with 1280x780 the scales are 1.5 and about 1.385; the smaller one wins, giving a
     * 1772x1080 box with about 74 px of art on each side.
     */
    float scale(float width, float height) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels / width, metrics.heightPixels / height);
    }

    /**
     * Every screen starts from an empty root with a new LauncherArt as its bottom child, so the
     * given views always sit over the art. showCreate does not call this; it adds its form over
     * the screen already there.
     */
    void screen(View... views) {
        root.removeAllViews();
        root.addView(new LauncherArt(this), new FrameLayout.LayoutParams(-1, -1));
        for (View view : views) root.addView(view);
    }

    /**
     * Drops any connection and zeroes the kept password, but signedIn keeps its value. An earlier
     * LauncherUpdate is closed before the new one starts, so only one runs at a time.
     */
    void showLauncher() {
        closeConnection();
        java.util.Arrays.fill(secret, '\0');
        launcher = new ClassicLauncher(this, skin);
        float scale = scale(1280, 780);
        launcher.setLayoutParams(new FrameLayout.LayoutParams(Math.round(1280 * scale), Math.round(780 * scale), Gravity.CENTER));
        screen(launcher);
        if (update != null) update.close();
        update = new LauncherUpdate(this, launcher);
        update.start();
        launcher.start.setOnClickListener(view -> showIntro());
        launcher.home.setOnClickListener(view -> openHomePage());
        launcher.option.setOnClickListener(view -> GameSettings.show(this, audio));
        launcher.close.setOnClickListener(view -> finishAndRemoveTask());
        back = this::finish;
    }

    /** Opens the game's home page, the "server" settings' home address, in the browser. */
    void openHomePage() {
        try {
            // KoConnection.server throws IOException when the shipped settings cannot be read.
            // That ends up in the status line here.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(KoConnection.server(this).getString("home", ""))));
        } catch (IOException problem) {
            launcher.status.setText("Ana sayfa açılamadı.");
        }
    }

    void showIntro() {
        // Nothing is done when the intro reports ready; only the skip view or Back moves on to
        // login.
        IntroView intro = new IntroView(this, audio, ready -> { });
        // Added without layout params, so FrameLayout gives it match_parent both ways. Since it
        // comes after the intro, it covers the whole screen and catches the tap that skips.
        View skip = new View(this);
        skip.setContentDescription("İntroyu geç");
        skip.setOnClickListener(view -> showLogin(""));
        screen(intro, skip);
        audio.intro();
        back = () -> showLogin("");
    }

    /**
     * Sizes are in raw pixels because every caller has already multiplied by the screen scale.
     */
    TextView text(String value, float size, int color, int gravity) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        view.setTextColor(color);
        view.setGravity(gravity);
        view.setShadowLayer(2f, 1f, 1f, 0xff000000);
        return view;
    }

    Button button(String label, android.graphics.drawable.Drawable background, float size, View.OnClickListener click) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setPadding(0, 0, 0, 0);
        button.setMinWidth(0);
        button.setMinHeight(0);
        button.setTextColor(0xffffffff);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        button.setBackground(background);
        button.setOnClickListener(click);
        return button;
    }

    /** A design-space panel of the given size, fitted into the screen width and height fractions. */
    CurrentNativeCanvas panel(String id, float width, float height, float widthShare, float heightShare, int gravity) {
        // Returns a panel sized so that it takes at most widthShare of the screen width and
        // heightShare of the height. For example, the login form (978x120, .94, .3) on 1920x1080
        // compares 1920/1040.4 = 1.845 with 1080/400 = 2.7 and uses 1.845, giving about 1805x221
        // pixels.
        CurrentNativeCanvas panel = new CurrentNativeCanvas(this, id, width, height, 2);
        float scale = scale(width / widthShare, height / heightShare);
        panel.setLayoutParams(new FrameLayout.LayoutParams(Math.round(width * scale), Math.round(height * scale), gravity));
        return panel;
    }

    void showLogin(String message) {
        closeConnection();
        SharedPreferences remembered = getSharedPreferences("login", MODE_PRIVATE);
        CurrentNativeCanvas form = panel("current-login", 978, 120, .94f, .3f, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        form.setBackground(new LoginChrome(skin, false));
        // Uses the same arguments as the panel call above, so the font sizes scale with the form.
        float s = scale(978 / .94f, 120 / .3f);
        form.put(text("Hesap", 15 * s, 0xffeee5cf, Gravity.CENTER), "account-label", 67, 12, 149, 31);
        form.put(text("Şifre", 15 * s, 0xffeee5cf, Gravity.CENTER), "password-label", 297, 12, 149, 31);
        account = field(16 * s, InputType.TYPE_CLASS_TEXT);
        // Only the account name is remembered; the password field always starts empty.
        account.setText(remembered.getString("account", ""));
        form.put(account, "account", 67, 52, 149, 34);
        password = field(16 * s, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        form.put(password, "password", 297, 52, 149, 34);
        CheckBox remember = new CheckBox(this);
        remember.setButtonDrawable(source.button("remember", s));
        remember.setChecked(remembered.getBoolean("remember", false));
        remember.setText("Hesabı hatırla");
        remember.setTextColor(0xffeee5cf);
        remember.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13 * s);
        form.put(remember, "remember", 470, 14, 200, 30);
        TextView shown = text(message, 13 * s, 0xffffd784, Gravity.START | Gravity.CENTER_VERTICAL);
        form.put(shown, "status", 470, 50, 310, 60);
        form.put(button("Giriş", source.button("connect", s), 15 * s, view -> {
            // Saved before the login is tried. With the box unchecked, an empty account is stored,
            // so the name is forgotten next time.
            remembered.edit().putBoolean("remember", remember.isChecked())
                    .putString("account", remember.isChecked() ? account.getText().toString().trim() : "").apply();
            login(false);
        }), "login", 800, 14, 150, 42);
        form.put(button("Çıkış", source.button("connect", s), 15 * s, view -> showLauncher()), "exit", 800, 64, 150, 42);
        screen(form);
        status = shown;
        back = this::showLauncher;
    }

    EditText field(float size, int type) {
        EditText field = new EditText(this);
        field.setSingleLine(true);
        field.setInputType(type);
        field.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        field.setTextColor(0xffffffff);
        field.setBackgroundColor(0xaa000000);
        field.setPadding(6, 0, 6, 0);
        // Turning off view state saving keeps Android from restoring the fields' text when the
        // activity is recreated.
        field.setSaveEnabled(false);
        return field;
    }

    void login(boolean takeover) {
        // The name is trimmed but the password is sent exactly as typed.
        String name = account.getText().toString().trim(), secret = password.getText().toString();
        if (name.isEmpty() || secret.isEmpty()) {
            status.setText("Hesap adı ve şifre gir.");
            return;
        }
        // The lambda reads the field when it is tapped, so it cancels the Operation that signIn
        // creates just below.
        Dialog notice = ConnectionNotice.show(this, () -> operation.close());
        // After an accepted login, the server list is fetched on the same connection. The answer
        // type picks the branch: a List is success, a String is a connection failure, WRONG is bad
        // credentials, and any other Integer (IN_USE) offers a takeover, which logs in again with
        // takeover set.
        signIn(name, secret, takeover, KoConnection::servers, result -> {
            notice.dismiss();
            if (result instanceof List) {
                this.signedIn = name;
                // The local secret hides the field, so this stores the new password's characters
                // into the field.
                this.secret = secret.toCharArray();
                showServers(cast(result));
            } else if (result instanceof String) status.setText((String) result);
            else if ((Integer) result == KoConnection.WRONG) status.setText("Hesap adı veya şifre hatalı.");
            else new LoginTakeoverNotice(this, name, confirm -> {
                if (confirm) login(true);
                else status.setText("Hesap başka bir cihazda açık.");
            });
        });
    }

    /**
     * Opens a new connection and logs in; when the login is accepted, runs then on it and keeps
     * the connection. done gets then's answer, the login result (Integer) when refused, or the
     * reason (String) when the connection failed.
     */
    void signIn(String name, String secret, boolean takeover, Request then, Consumer<Object> done) {
        // An earlier connection is closed first, so two logins never share state.
        closeConnection();
        // current is captured so that a late answer from a cancelled or replaced attempt fails the
        // operation == current check and is dropped.
        KoConnection.Operation current = operation = new KoConnection.Operation();
        network.execute(() -> {
            Object answer;
            try {
                // The socket is held by current from here on, so closing current (notice cancel,
                // closeConnection) ends a blocked connect or read.
                KoConnection.Channel opened = KoConnection.Channel.open(this, current);
                int result = KoConnection.login(opened, name, secret, takeover);
                answer = result == KoConnection.OK ? then.run(opened) : result;
                // Only an accepted login publishes the channel. A refused one is closed here and
                // its result code goes to done.
                if (result == KoConnection.OK) channel = opened;
                else opened.close();
            } catch (IOException problem) {
                // After a cancel, the IOException's own message is replaced with a plain
                // "cancelled" text.
                answer = current.closed() ? "Bağlantı iptal edildi." : "Sunucuya bağlanılamadı: " + reason(problem);
            }
            Object result = answer;
            runOnUiThread(() -> { if (operation == current) done.accept(result); });
        });
    }

    /** The problem's message, or that the server closed the connection when it has none (end of stream). */
    static String reason(IOException problem) {
        // DataInputStream's end-of-stream EOFException carries no message, so that case gets the
        // fixed text.
        return problem.getMessage() != null ? problem.getMessage() : "sunucu bağlantıyı kapattı.";
    }

    @SuppressWarnings("unchecked")
    static <T> T cast(Object value) {
        return (T) value;
    }

    /**
     * Like a Function, but run may throw IOException, which call and signIn turn into a message.
     */
    interface Request {
        Object run(KoConnection.Channel channel) throws IOException;
    }

    /** Runs a request on the network thread and hands its answer to done on the UI thread. */
    void call(Request request, Consumer<Object> done) {
        // The channel is captured when the request is made. The answer is dropped once channel has
        // changed, for example after Back to login nulled it. Any IOException from the request
        // returns to the login form.
        KoConnection.Channel current = channel;
        network.execute(() -> {
            try {
                Object answer = request.run(current);
                runOnUiThread(() -> { if (channel == current) done.accept(answer); });
            } catch (IOException problem) {
                runOnUiThread(() -> { if (channel == current) showLogin("Bağlantı kesildi: " + reason(problem)); });
            }
        });
    }

    void showServers(List<KoConnection.Server> list) {
        // A one-element array, so the panel's lambda can record the chosen row; -1 means none
        // chosen yet.
        int[] chosen = {-1};
        float s = scale(1024, 480);
        servers = new SourceServerPanel(this, skin, source, list, 0, index -> chosen[0] = index);
        servers.setLayoutParams(new FrameLayout.LayoutParams(Math.round(376 * s), Math.round(452 * s), Gravity.CENTER));
        TextView shown = text("", 14 * s, 0xffffd784, Gravity.CENTER);
        shown.setLayoutParams(new FrameLayout.LayoutParams(-1, Math.round(30 * s), Gravity.BOTTOM));
        servers.connect.setOnClickListener(view -> {
            shown.setText("");
            if (!servers.advance()) {
                // users is read from the wire as a signed short, so a value above 32767 arrives
                // negative. That is taken here as a full channel, and only when something was
                // chosen and the panel lists channels.
                if (chosen[0] >= 0 && servers.channels.size() > 0 && list.get(chosen[0]).users < 0) shown.setText("Bu kanal dolu. Başka bir kanal seç.");
                return;
            }
            // Set busy for the length of the request and cleared in the answer.
            servers.setBusy(true);
            // The index is kept so that the sign-in after the world selects the same server.
            int index = serverIndex = chosen[0];
            serverName = list.get(index).name;
            // select and characters run in one request on the network thread. null means select
            // was refused.
            call(channel -> KoConnection.select(channel, index) ? KoConnection.characters(channel) : null, answer -> {
                servers.setBusy(false);
                // A nation of 0 means the account has none yet, so the nation choice comes before
                // the list.
                if (answer == null) shown.setText("Bu kanal dolu. Başka bir kanal seç.");
                else if (((KoConnection.Characters) answer).nation == 0) showNation();
                else showCharacters((KoConnection.Characters) answer, 0);
            });
        });
        screen(servers, shown);
        status = shown;
        back = () -> showLogin("");
    }

    void showNation() {
        // The first callback saves the chosen nation; the second returns to login.
        nations = new SourceNationPanel(this, skin, nation -> {
            nations.status.setText("Ulus kaydediliyor…");
            // Same chaining as the server select: the list is fetched only when the nation is
            // accepted, and null means refused.
            call(channel -> KoConnection.nation(channel, nation) ? KoConnection.characters(channel) : null, answer -> {
                if (answer == null) nations.status.setText("Ulus seçimi sunucu tarafından reddedildi.");
                else showCharacters((KoConnection.Characters) answer, 0);
            });
        }, () -> showLogin(""));
        nations.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        screen(nations);
        status = nations.status;
        back = () -> showLogin("");
    }

    /**
     * The whole screen is rebuilt for every slot change and the draft is dropped. list.slots must
     * hold the selected index, or get throws.
     */
    void showCharacters(KoConnection.Characters list, int selected) {
        characters = list;
        slot = selected;
        draft = null;
        audio.selection();
        throne = new ThroneView(this, error -> { if (error != null && status != null) status.setText(error); });
        throne.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        SourceLoginSkin controls = new SourceLoginSkin(skin, "live/character-controls.json");
        CurrentNativeCanvas bar = panel("current-character-select", 1024, 120, 1f, .28f, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        bar.setBackground(source.characterPanel());
        // The same scale that panel used for the bar (1024 / 1f, 120 / .28f), so the text matches.
        float s = scale(1024, 120 / .28f);
        KoConnection.CharacterInfo info = list.slots.get(selected);
        // An empty name marks a free slot. Create is enabled only there; delete and enter only on
        // a filled slot.
        boolean empty = info.name.isEmpty();
        // Adding 2 and taking mod 3 steps back without going negative: slot 0 goes to 2, slot 1 to
        // 0.
        bar.put(button("◀", controls.button("button", s), 18 * s, view -> showCharacters(list, (selected + 2) % 3)), "previous", 20, 24, 50, 44);
        bar.put(text(empty ? "Boş yuva " + (selected + 1) : info.name + " · " + CharacterDraft.raceName(info.race) + " "
                + CharacterDraft.job(info.classId), 18 * s, 0xffeee5cf, Gravity.CENTER), "name", 80, 24, 330, 44);
        bar.put(button("▶", controls.button("button", s), 18 * s, view -> showCharacters(list, (selected + 1) % 3)), "next", 420, 24, 50, 44);
        Button create = button("Oluştur", controls.button("button", s), 15 * s, view -> showCreate());
        create.setEnabled(empty);
        bar.put(create, "create", 490, 24, 100, 44);
        Button delete = button("Sil", controls.button("button", s), 15 * s, view -> delete(info.name));
        delete.setEnabled(!empty);
        bar.put(delete, "delete", 600, 24, 100, 44);
        bar.put(button("Geri", controls.button("button", s), 15 * s, view -> showLogin("")), "back", 710, 24, 100, 44);
        Button enter = button("Başla", controls.button("button", s), 15 * s, view -> enter(info.name));
        enter.setEnabled(!empty);
        bar.put(enter, "enter", 830, 24, 150, 44);
        TextView shown = text("", 14 * s, 0xffffd784, Gravity.CENTER);
        bar.put(shown, "status", 20, 76, 960, 32);
        screen(throne, bar);
        status = shown;
        // Shows the list with no draft; showCreate's refresh passes the draft instead.
        throne.show(list, selected, null);
        back = () -> showLogin("");
    }

    /**
     * The form goes over the character screen without screen(), so the throne stays beneath it and
     * refresh redraws it with the draft. Cancel or a successful create rebuilds the character
     * screen, which removes the form.
     */
    void showCreate() {
        KoConnection.Characters list = characters;
        draft = new CharacterDraft(list.nation);
        SourceLoginSkin controls = new SourceLoginSkin(skin, "live/character-controls.json");
        CurrentNativeCanvas form = panel("current-character-create", 330, 500, .4f, .94f, Gravity.END | Gravity.CENTER_VERTICAL);
        form.setBackground(source.characterPanel());
        float s = scale(330 / .4f, 500 / .94f);
        // Ten labels: the four choice rows, the five stats, then the points left.
        TextView[] values = new TextView[4 + 5 + 1];
        Runnable refresh = () -> {
            // Every label is read again from the draft. Each stat shows base plus the points spent
            // on it.
            int[] base = draft.base();
            values[0].setText(CharacterDraft.raceName(draft.race));
            values[1].setText(CharacterDraft.job(draft.classId) + " (" + draft.classId + ")");
            values[2].setText("Yüz " + (draft.face + 1));
            values[3].setText("Saç " + (draft.hair + 1));
            String[] stats = {"STR", "STA", "DEX", "INT", "MAG"};
            for (int i = 0; i < 5; i++) values[4 + i].setText(stats[i] + "  " + (base[i] + draft.bonus[i]));
            values[9].setText("Kalan puan: " + draft.left());
            throne.show(list, 0, draft);
        };
        form.put(text("Karakter oluştur", 17 * s, 0xffffd784, Gravity.CENTER), "title", 0, 10, 330, 28);
        String[] uids = {"race", "class", "face", "hair"};
        for (int row = 0; row < 4; row++) {
            // A copy the lambdas can capture, since row changes as the loop runs.
            int kind = row;
            // The four choice rows are 36 units apart: 50, 86, 122, 158.
            float y = 50 + row * 36;
            values[row] = text("", 14 * s, 0xffeee5cf, Gravity.CENTER);
            form.put(button("◀", controls.button("button", s), 15 * s, view -> { choose(kind, -1); refresh.run(); }), uids[row] + "-previous", 20, y, 36, 30);
            form.put(values[row], uids[row], 60, y, 210, 30);
            form.put(button("▶", controls.button("button", s), 15 * s, view -> { choose(kind, 1); refresh.run(); }), uids[row] + "-next", 274, y, 36, 30);
        }
        for (int stat = 0; stat < 5; stat++) {
            int index = stat;
            // The stat rows start under them and are 30 units apart, from 196 to 316.
            float y = 196 + stat * 30;
            values[4 + stat] = text("", 14 * s, 0xffeee5cf, Gravity.START | Gravity.CENTER_VERTICAL);
            form.put(values[4 + stat], "stat-" + stat, 30, y, 190, 26);
            form.put(button("−", controls.button("button", s), 15 * s, view -> { draft.adjust(index, -1); refresh.run(); }), "stat-" + stat + "-less", 230, y, 36, 26);
            form.put(button("+", controls.button("button", s), 15 * s, view -> { draft.adjust(index, 1); refresh.run(); }), "stat-" + stat + "-more", 274, y, 36, 26);
        }
        values[9] = text("", 14 * s, 0xffedcf88, Gravity.CENTER);
        form.put(values[9], "points", 20, 348, 290, 24);
        form.put(text("İsim", 14 * s, 0xffeee5cf, Gravity.START | Gravity.CENTER_VERTICAL), "name-label", 20, 380, 60, 30);
        EditText name = field(15 * s, InputType.TYPE_CLASS_TEXT);
        form.put(name, "name", 84, 380, 226, 30);
        TextView shown = text("", 13 * s, 0xffffd784, Gravity.CENTER);
        form.put(shown, "status", 20, 414, 290, 38);
        form.put(button("Oluştur", controls.button("button", s), 15 * s, view -> {
            // The draft builds the packet itself and may refuse it with an IOException. Its
            // message is shown, and no request is sent.
            draft.name = name.getText().toString().trim();
            // The slot is copied now, so the reply goes to the slot the form was opened for.
            int target = slot;
            byte[] packet;
            try {
                packet = draft.packet(target, list.nation);
            } catch (IOException refused) {
                shown.setText(refused.getMessage());
                return;
            }
            call(channel -> {
                int code = KoConnection.create(channel, packet);
                // Code 0 fetches the fresh list; any other code comes back as an Integer for
                // createError.
                return code == 0 ? KoConnection.characters(channel) : code;
            }, answer -> {
                if (answer instanceof KoConnection.Characters) showCharacters((KoConnection.Characters) answer, target);
                else shown.setText(CharacterDraft.createError((Integer) answer));
            });
        }), "confirm", 20, 458, 140, 34);
        form.put(button("İptal", controls.button("button", s), 15 * s, view -> showCharacters(list, slot)), "cancel", 170, 458, 140, 34);
        root.addView(form);
        status = shown;
        // Runs once so the labels and the throne show the starting draft.
        refresh.run();
        back = () -> showCharacters(list, slot);
    }

    /** Steps race, class, face or hair; race and class keep to the pairs CharacterDraft allows. */
    void choose(int kind, int step) {
        if (kind == 0) {
            int[] races = CharacterDraft.races(characters.nation);
            int next = races[(indexOf(races, draft.race) + step + races.length) % races.length];
            draft.select(next, CharacterDraft.classes(next)[0]);
        } else if (kind == 1) {
            int[] classes = CharacterDraft.classes(draft.race);
            draft.select(draft.race, classes[(indexOf(classes, draft.classId) + step + classes.length) % classes.length]);
        } else if (kind == 2) {
            // Races 1 and 2 have 4 faces, others 8; hair counts are 4 up to race 3, 8 for race 4
            // and 7 above that.
            int faces = draft.race == 1 || draft.race == 2 ? 4 : 8;
            draft.face = (draft.face + step + faces) % faces;
        } else {
            int hairs = draft.race <= 3 ? 4 : draft.race == 4 ? 8 : 7;
            draft.hair = (draft.hair + step + hairs) % hairs;
        }
    }

    /**
     * Returns 0 when the value is missing, so stepping starts from the first entry.
     */
    static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) if (values[i] == value) return i;
        return 0;
    }

    void delete(String name) {
        // Copied before the dialog opens, so a later slot change does not move the target.
        int target = slot;
        new LoginDeleteNotice(this, name, code -> call(channel -> {
            int result = KoConnection.delete(channel, target, name, code);
            return result == 0 ? KoConnection.characters(channel) : result;
        }, answer -> {
            if (answer instanceof KoConnection.Characters) showCharacters((KoConnection.Characters) answer, target);
            else status.setText((Integer) answer == 1 ? "Silme kodu hatalı." : "Karakter bulunamadı.");
        }));
    }

    /**
     * Prepares the game data and enters the world under the loading screen, then hands the session
     * to WorldActivity. A failure shows on the loading screen; a tap there returns to the list.
     */
    void enter(String name) {
        // The operation and channel are captured on the UI thread, before the work starts.
        // Cancelling the cover closes that operation, which closes the socket; the check passed to
        // prepare then throws.
        LoadingScreen loading = new LoadingScreen(this);
        KoConnection.Operation current = operation;
        KoConnection.Channel opened = channel;
        Dialog cover = LoadingScreen.cover(this, loading, current::close);
        network.execute(() -> {
            try {
                // Progress is scaled to 0–90, leaving the last 10 for entry. For example, step 3
                // of 6 gives 3 * 90 / 6 = 45, using integer division.
                GameDataPreload.prepare(this, (step, total, label) -> runOnUiThread(() -> loading.progress(step * 90 / total, label)),
                        current::check);
                WorldSession session = WorldSession.enter(opened, name);
                session.rightTop.server(serverName);
                session.rightTop.seed(session.state);
                // The address and port are read from the connected socket, not from the settings,
                // with the kept account and password.
                session.resume = new ReconnectContext(opened.socket.getInetAddress().getHostAddress(), opened.socket.getPort(),
                        signedIn, secret);
                runOnUiThread(() -> {
                    loading.progress(100, "Hazır");
                    // The world now owns the connection.
                    operation = null;
                    channel = null;
                    SessionTransfer.put(new SessionTransfer(session, current, session.state, loading.state));
                    startActivityForResult(new Intent(this, WorldActivity.class), WORLD);
                    cover.dismiss();
                });
            } catch (IOException problem) {
                // The failure stays on the loading screen until tapped; the tap then rebuilds the
                // list from the kept characters and slot.
                runOnUiThread(() -> loading.failed(problem.getMessage(), () -> {
                    cover.dismiss();
                    showCharacters(characters, slot);
                }));
            }
        });
    }

    /**
     * After the world: signs in again with the kept account and shows the character list. The
     * engine's world and clan symbol pick answer to the login shell.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The engine's own world gets its exit reason only while the shell still has a handle. A
        // missing extra is sent as an empty string.
        if (request == SHELL_WORLD && shell.handle != 0) {
            String exit = data == null ? null : data.getStringExtra("worldExit");
            CppShell.worldResult(shell.handle, result == RESULT_OK, exit == null ? "" : exit);
        }
        if (request == CppShell.CLAN_SYMBOL_REQUEST) shell.onClanSymbol(result, data);
        if (request != WORLD) return;
        // With no data, the target is the character list. A missing "to" extra also falls through
        // to signing in again.
        String message = data == null ? "" : data.getStringExtra("message"), to = data == null ? "list" : data.getStringExtra("to");
        if ("login".equals(to)) {
            showLogin(message);
            return;
        }
        if ("launcher".equals(to)) {
            showLauncher();
            return;
        }
        // Takeover is set so that a session left open by the world is closed first. The same
        // serverIndex is selected again; null or a refused login is not a list.
        signIn(signedIn, new String(secret), true, channel -> KoConnection.select(channel, serverIndex) ? KoConnection.characters(channel) : null,
                answer -> {
                    if (!(answer instanceof KoConnection.Characters)) {
                        // A String is a connection failure and is shown. A refused login or a full
                        // server asks the player to sign in again.
                        showLogin(answer instanceof String ? (String) answer : "Tekrar giriş yap.");
                        return;
                    }
                    // Returns to the slot chosen before the world and shows the world's message
                    // there.
                    showCharacters((KoConnection.Characters) answer, slot);
                    status.setText(message);
                });
    }

    void closeConnection() {
        // Closing the operation closes its socket and ends a blocked read. Nulling both fields
        // makes pending answers fail their operation and channel checks.
        if (operation != null) operation.close();
        operation = null;
        channel = null;
    }

    @Override
    public void onBackPressed() {
        // back always holds the action of the newest screen.
        back.run();
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // Permission answers are passed to PartyVoiceAudio along with the request code.
        PartyVoiceAudio.permissionResult(request, results);
    }

    @Override
    protected void onDestroy() {
        // The connection is closed before shutdownNow interrupts the network thread, so a read
        // blocked on the socket ends as well.
        super.onDestroy();
        shell.destroy();
        closeConnection();
        java.util.Arrays.fill(secret, '\0');
        if (update != null) update.close();
        network.shutdownNow();
        skin.close();
        audio.close();
    }
}
