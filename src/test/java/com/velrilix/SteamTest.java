/*
 * Exercises SteamLink against a SteamServer that is started before each test: QR sign-in, syncing
 * the pending queue, accounts that do not own the game, Steam going down, rejected and revoked
 * tokens, signing out during a sync, cancelling sign-in, and the game screen's background sync
 * thread. Tests drive the link directly or through the Launcher screen. They then check the screen
 * text, the link's state, pending and sending files, the server's per-account stats and the posted
 * notifications.
 */
package com.velrilix;

import static com.velrilix.Robo.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SteamServer;

@RunWith(RobolectricTestRunner.class)
public class SteamTest {
    /**
     * Reassigned in the test that restarts the server, because that start call's return value is
     * not kept.
     */
    SteamServer steam;
    SteamLink link;

    @Before
    public void steamIsUp() {
        steam = SteamServer.start();
        link = new SteamLink(app());
    }

    /** Signs in by QR, the phone scanning each code for the account; returns the outcome. */
    String signIn(String account) {
        // The one-element array lets the listener hand back its result. The value is read as soon
        // as signInQr returns, so this helper relies on done having been called by then. Null
        // means success.
        String[] done = new String[1];
        link.signInQr(new SteamLink.QrListener() {
            // Each QR url the link offers is scanned at once for the given account.
            @Override public void qr(String url) { steam.scan(url, account); }
            @Override public void done(String error) { done[0] = error; }
        }, null);
        return done[0];
    }

    @Test
    public void theLaunchersQrSignInStoresTheSignInAndTheFirstSyncReadsTheAchievements() throws Exception {
        // The account owns the rerelease, and its stats are preset so the launcher later shows 1
        // of 5 achievements unlocked.
        steam.addAccount("cloud", SteamLink.APP_RERELEASE).stats.put(SteamLink.APP_RERELEASE, Map.of(1, 0b001));
        Launcher l = LauncherTest.launch(new Intent().putExtra(TestControl.EXTRA_STEAM_QR, true));
        View v = LauncherTest.view(l);
        // The launcher is opened with EXTRA_STEAM_QR set; the test waits until a QR url appears in
        // its text.
        until(() -> screen(v).contains("https://s.team/q/1/"));
        ImageView code = find(v, ImageView.class);
        assertNotNull(((android.graphics.drawable.BitmapDrawable) code.getDrawable()).getBitmap());
        // The url is recovered from the image's content description. The same url must also show
        // as text followed by "Scan this code", and scanning it must succeed on the server.
        String url = String.valueOf(code.getContentDescription()).replace("QR code for ", "");
        assertTrue(screen(v).contains(url + "\nScan this code"));
        assertTrue(steam.scan(url, "cloud"));
        until(() -> screen(v).contains("Signed in."));
        assertTrue(screen(v), screen(v).contains("Signed in as cloud\n1 of 5 achievements unlocked\n0 waiting to be sent"));
        // The state file begins with the appid line, followed by one ach line per achievement with
        // its flag and title. Only ACH_LIMIT_BREAK has flag 1, matching the "1 of 5" shown above.
        assertEquals("appid 3837340\nach ACH_LIMIT_BREAK 1 Breaking Point\nach ACH_FIRST_MATERIA 0 Gem of the Planet\n"
                + "ach ACH_CHOCOBO_RIDE 0 Feathered Friend\nach ACH_MASTER_SUMMON 0 Called Down\nach ACH_ALL_LIMITS 0 Pushed Past\n",
                read(link.state));
        assertTrue(link.active());
    }

    @Test
    public void syncSendsTheQueueSkippingUnknownAndHeldNamesThenConfirmsAndNotifies() throws Exception {
        steam.addAccount("tifa", SteamLink.APP_RERELEASE, SteamLink.APP_2013).stats.put(SteamLink.APP_RERELEASE, Map.of(1, 0b001));
        assertNull(signIn("tifa"));
        // The queue holds a tab-separated extra field, a name Steam does not know, a blank line,
        // an already unlocked name and a duplicate. Counting its non-blank lines gives the "5
        // waiting" checked next. Only Gem of the Planet and Called Down are newly sent, which
        // takes the count from 1 to 3 of 5.
        write(link.pending, "ACH_FIRST_MATERIA\tfield\nACH_LIMIT_BREAK\nACH_NOT_THERE\n\nACH_MASTER_SUMMON\nACH_FIRST_MATERIA\n");
        Launcher l = LauncherTest.launch(new Intent());
        assertTrue(screen(LauncherTest.view(l)).contains("1 of 5 achievements unlocked\n5 waiting to be sent"));
        labelled(LauncherTest.view(l), "Sync now").performClick();
        until(() -> screen(LauncherTest.view(l)).contains("Sent to Steam: Gem of the Planet, Called Down"));
        assertTrue(screen(LauncherTest.view(l)).contains("3 of 5 achievements unlocked\n0 waiting to be sent"));
        assertEquals(Map.of(1, 0b011, 2, 0b01), steam.account("tifa").stats.get(SteamLink.APP_RERELEASE));
        assertTrue(read(link.state).contains("ach ACH_FIRST_MATERIA 1 Gem of the Planet\n"));
        // Once Steam confirms, both the pending and the sending file are gone.
        assertFalse(link.pending.exists() || link.sending.exists());
        List<Notification> shown = shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications();
        // The title counts only the two newly sent achievements, not the five queued lines.
        assertEquals("2 Steam achievements unlocked", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        // With nothing queued, a second sync sends nothing.
        assertEquals(List.of(), link.sync());
    }

    @Test
    public void anAccountWithoutTheGameStaysSignedInWithTheReasonAndThe2013ReleaseIsFound() throws Exception {
        steam.addAccount("zack");
        // Sign-in reports the ownership reason, yet the account stays signed in while the link is
        // inactive.
        assertTrue(signIn("zack").contains("this Steam account does not own FINAL FANTASY VII on Steam"));
        assertTrue(link.signedIn());
        assertFalse(link.active());
        link.signOut();
        steam.addAccount("aerith", SteamLink.APP_2013);
        assertNull(signIn("aerith"));
        // With only the 2013 release owned, the state file starts with that release's appid
        // instead.
        assertTrue(read(link.state).startsWith("appid 39140\n"));
        assertArrayEquals(new int[] {0, 3}, link.counts());
    }

    @Test
    public void steamDownARejectedTokenAndSigningOutKeepTheQueue() throws Exception {
        steam.addAccount("barret", SteamLink.APP_RERELEASE);
        assertNull(signIn("barret"));
        write(link.pending, "ACH_CHOCOBO_RIDE\n");
        // While the server is down, the sync shows "disconnected from Steam" and the queued line
        // stays waiting.
        SteamServer.stop();
        Launcher l = LauncherTest.launch(new Intent());
        labelled(LauncherTest.view(l), "Sync now").performClick();
        until(() -> screen(LauncherTest.view(l)).contains("disconnected from Steam"));
        assertEquals(1, link.waiting());
        SteamServer.start();
        try {
            // The restarted server no longer accepts the old token. The sync throws TokenRejected
            // with the AccessDenied reason, and the link ends up signed out.
            link.sync();
            fail();
        } catch (SteamLink.TokenRejected e) {
            assertEquals("Steam asks you to sign in again (AccessDenied)", e.getMessage());
        }
        assertFalse(link.signedIn());
        // The restarted server is fetched, and the account is added again because the new server
        // does not have it.
        steam = SteamServer.running();
        steam.addAccount("barret", SteamLink.APP_RERELEASE);
        assertNull(signIn("barret"));
        assertEquals(0, link.waiting());
        write(link.pending, "ACH_ALL_LIMITS\n");
        // The token is read from the "steam" preferences and revoked on the server.
        // SteamLink.message turns the thrown error into the "(Revoked)" text, and the queued line
        // stays waiting.
        steam.revoke(app().getSharedPreferences("steam", 0).getString("token", ""));
        assertEquals("Steam asks you to sign in again (Revoked)", SteamLink.message(assertThrows(Exception.class, link::sync)));
        assertEquals(1, link.waiting());
        link.signOut();
        // Signing out removes the sign-in and the state file but leaves the pending queue as
        // written.
        assertFalse(link.signedIn() || link.state.exists());
        assertEquals("ACH_ALL_LIMITS\n", read(link.pending));
        assertTrue(screen(LauncherTest.view(LauncherTest.launch(new Intent()))).contains("Sign in with Steam"));
    }

    @Test
    public void signingOutWhileASyncRunsLeavesTheScreenFree() throws Exception {
        steam.addAccount("yuffie", SteamLink.APP_RERELEASE);
        assertNull(signIn("yuffie"));
        write(link.pending, "ACH_CHOCOBO_RIDE\n");
        Launcher l = LauncherTest.launch(new Intent());
        labelled(LauncherTest.view(l), "Sync now").performClick();
        // Waits until the server holds stats for the app, that is, until the sync has reached
        // Steam. Sign out must then return within a second rather than blocking on that sync.
        until(() -> steam.account("yuffie").stats.containsKey(SteamLink.APP_RERELEASE));
        long clicked = System.currentTimeMillis();
        labelled(LauncherTest.view(l), "Sign out").performClick();
        assertTrue(System.currentTimeMillis() - clicked < 1000);
        until(() -> screen(LauncherTest.view(l)).contains("Signed out.\n") && !link.signedIn());
        assertTrue(screen(LauncherTest.view(l)).contains("Sign in with Steam"));
    }

    @Test
    public void cancellingTheQrSignInEndsIt() throws Exception {
        Launcher l = LauncherTest.launch(new Intent());
        labelled(LauncherTest.view(l), "Sign in with Steam").performClick();
        until(() -> screen(LauncherTest.view(l)).contains("Cancel"));
        // Cancel is clicked on every poll until the screen reports "cancelled", rather than only
        // once.
        until(() -> {
            if (!screen(LauncherTest.view(l)).contains("cancelled"))
                labelled(LauncherTest.view(l), "Cancel").performClick();
            return screen(LauncherTest.view(l)).contains("cancelled");
        });
        assertFalse(link.signedIn());
    }

    @Test
    public void theGameScreenSyncsInTheBackgroundOnlyWhileSignedIn() throws Exception {
        // The engine library is put in place so the game screen can start.
        installEngine();
        // Thread counts are compared with this baseline because live steam-sync threads from
        // earlier work are counted too. Starting while signed out adds none; starting after
        // sign-in adds exactly one, which then empties the queue.
        long before = syncThreads();
        GameScreenTest.start(new Intent());
        assertEquals(before, syncThreads());
        steam.addAccount("vincent", SteamLink.APP_RERELEASE);
        assertNull(signIn("vincent"));
        write(link.pending, "ACH_ALL_LIMITS\n");
        GameScreenTest.start(new Intent());
        assertEquals(before + 1, syncThreads());
        until(() -> link.waiting() == 0);
        assertEquals(Map.of(2, 0b10), steam.account("vincent").stats.get(SteamLink.APP_RERELEASE));
    }

    static long syncThreads() {
        // Counts every live thread in the JVM named "steam-sync".
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("steam-sync") && t.isAlive()).count();
    }
}
