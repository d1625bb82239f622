/*
 * Runs the login chain in the activity that StandInTest starts against its server. login() presses
 * Start, skips the intro, fills in account and password and submits. Each test then follows the
 * reply through the server list, the nation choice and the character slots, using until() to poll
 * for asynchronous results. The tests cover creating and deleting a character, a wrong password,
 * taking over an account already logged in on a second KoConnection.Channel, a full channel, and a
 * name already taken.
 */
package org.bellaza.preview;

import static org.bellaza.preview.Screens.click;
import static org.bellaza.preview.Screens.dialogContent;
import static org.bellaza.preview.Screens.find;
import static org.bellaza.preview.Screens.tap;
import static org.bellaza.preview.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.IOException;

import org.junit.Test;

/** The login chain from the launcher against the stand-in server. */
public class LoginTest extends StandInTest {

    View root() {
        return activity.root;
    }

    /** From the launcher's Start, past the intro, to a login attempt with these credentials. */
    void login(String account, String password) {
        activity.launcher.start.performClick();
        click(root(), "İntroyu geç");
        activity.account.setText(account);
        activity.password.setText(password);
        click(root(), "Giriş");
    }

    void enterServer() {
        // The first press of connect leads to the channel list, as fullChannelIsRefused shows by
        // picking a channel between its two presses; the second press enters whichever channel is
        // selected.
        until(() -> activity.servers != null);
        activity.servers.connect.performClick();
        activity.servers.connect.performClick();
    }

    String status() {
        return activity.status.getText().toString();
    }

    @Test
    public void logsInThenCreatesAndDeletesACharacter() {
        login("demo", "demo123");
        enterServer();
        until(() -> activity.characters != null);
        assertEquals(1, activity.characters.nation);
        assertEquals("Kartal", activity.characters.slots.get(0).name);

        // Two presses move the selection from the filled slot 0 to slot 2, which must be empty and
        // is the slot the new character lands in, as activity.slot confirms.
        click(root(), "▶");
        click(root(), "▶");
        assertTrue(activity.characters.slots.get(2).name.isEmpty());
        click(root(), "Oluştur");
        click(root(), "+");
        for (int i = 0; i < 10; i++) click(root(), "+");
        Screens.field(root()).setText("Ayaz");
        // The reference is kept so that until() can detect the reply by identity: the activity
        // replaces its Characters object when the new list arrives.
        KoConnection.Characters before = activity.characters;
        click(root(), "Oluştur");
        until(() -> activity.characters != before);
        assertEquals("Ayaz", activity.characters.slots.get(2).name);
        assertEquals(2, activity.slot);

        click(root(), "Sil");
        View notice = dialogContent();
        ((EditText) ((ViewGroup) notice).getChildAt(1)).setText("1234");
        KoConnection.Characters created = activity.characters;
        // The tap lands at point (97, 122) of a 327 x 156 design space scaled onto that view, the
        // spot that confirms the deletion, after which slot 2 must be empty.
        tap(((ViewGroup) notice).getChildAt(0), 97, 122, 327, 156);
        until(() -> activity.characters != created);
        assertTrue(activity.characters.slots.get(2).name.isEmpty());
    }

    @Test
    public void wrongPasswordIsRefusedOnTheForm() {
        login("demo", "yanlış");
        until(() -> status().equals("Hesap adı veya şifre hatalı."));
        // The refusal keeps the chain on the login form, so no server list is ever built.
        assertEquals(null, activity.servers);
    }

    @Test
    public void accountInUseIsTakenOverAfterConfirm() throws Exception {
        // This channel logs the account in first with false as the last argument, unlike the true
        // used for third below, so the UI's login meets an account already in use.
        try (KoConnection.Channel other = new KoConnection.Channel("127.0.0.1", server.port(), new KoConnection.Operation())) {
            assertEquals(KoConnection.OK, KoConnection.login(other, "demo", "demo123", false));
            login("demo", "demo123");
            until(() -> dialogContent().getClass().getName().startsWith(LoginTakeoverNotice.class.getName()));
            tap(dialogContent(), 97, 120, 327, 156);
            until(() -> activity.servers != null);
            // After the takeover the server has closed the first channel, so next() must throw
            // IOException before its five-second deadline, measured on nanoTime.
            assertThrows(IOException.class, () -> other.next(System.nanoTime() + 5_000_000_000L, false));
        }
        try (KoConnection.Channel third = new KoConnection.Channel("127.0.0.1", server.port(), new KoConnection.Operation())) {
            // Logging in with true takes the account back from the UI, whose connection the server
            // then closes, which ends in the disconnect status.
            assertEquals(KoConnection.OK, KoConnection.login(third, "demo", "demo123", true));
            enterServer();
            until(() -> status().equals("Bağlantı kesildi: sunucu bağlantıyı kapattı."));
        }
    }

    @Test
    public void fullChannelIsRefused() {
        login("demo", "demo123");
        until(() -> activity.servers != null);
        activity.servers.connect.performClick();
        // The full channel is picked between the two presses; the refusal is checked without
        // until(), so it happens on the spot.
        click(root(), "Zeus 2 (Full)");
        activity.servers.connect.performClick();
        assertEquals("Bu kanal dolu. Başka bir kanal seç.", status());
        assertFalse(activity.servers.connect.isEnabled());
    }

    @Test
    public void newAccountPicksANationAndATakenNameIsRefused() {
        login("yeni", "yeni123");
        enterServer();
        until(() -> activity.nations != null);
        activity.nations.elmorad.performClick();
        until(() -> activity.characters != null);
        assertEquals(2, activity.characters.nation);
        click(root(), "Oluştur");
        for (int i = 0; i < 10; i++) click(root(), "+");
        Screens.field(root()).setText("Kartal");
        click(root(), "Oluştur");
        // createError(3) builds the expected taken-name status, and a non-null draft shows the
        // creation form stays open.
        until(() -> status().equals(CharacterDraft.createError(3)));
        assertNotNull(activity.draft);
    }
}
