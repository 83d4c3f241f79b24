package com.velrilix;

import static com.velrilix.Robo.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.SteamServer;

/**
 * Starts the app under Robolectric as a user would (README: "Start the app"): the launcher
 * opened as the home screen opens it, its screen printed as text, and after Play the game
 * screen with the engine stand-in's ff7.log. Options, as -D properties:
 * game=placeholder lays out a game copy in place (behind the SHA-1 check); settings=k=v,...
 * goes through TestControl's SET broadcast; extras=k=v,... reach the launcher's intent;
 * steam=NAME brings up the Steam stand-in with that account, whose phone scans the QR code;
 * queue=NAME,... queues achievements as the game does, then presses Sync now.
 */
@RunWith(RobolectricTestRunner.class)
public class RunLauncher {

    private static String[] list(String property) {
        String v = System.getProperty(property, "");
        return v.isEmpty() ? new String[0] : v.split(",");
    }

    private static void show(String title, View screen) {
        System.out.println("\n===== " + title + " =====\n" + screen(screen));
    }

    @Test
    public void run() throws Exception {
        installEngine();
        if ("placeholder".equals(System.getProperty("game"))) layGame();
        String account = System.getProperty("steam", "");
        if (!account.isEmpty()) SteamServer.start().addAccount(account, SteamLink.APP_RERELEASE);

        Intent set = new Intent(TestControl.PREFIX + "SET").setPackage(app().getPackageName());
        for (String kv : list("settings")) set.putExtra(kv.split("=", 2)[0], kv.split("=", 2)[1]);
        if (set.getExtras() != null)
            app().sendOrderedBroadcast(set, null, new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent i) {
                    System.out.println("SET answered " + getResultCode() + ": " + getResultData());
                }
            }, null, 0, null, null);

        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app(), Launcher.class);
        for (String kv : list("extras")) {
            String[] p = kv.split("=", 2);
            if (p[1].equals("true") || p[1].equals("false")) home.putExtra(p[0], Boolean.parseBoolean(p[1]));
            else home.putExtra(p[0], p[1]);
        }
        Launcher launcher = Robolectric.buildActivity(Launcher.class, home).setup().get();
        View screen = launcher.getWindow().getDecorView();
        show("Launcher", screen);

        if (home.getBooleanExtra(TestControl.EXTRA_STEAM_QR, false) && !account.isEmpty()) {
            until(() -> find(screen, ImageView.class) != null);
            show("Sign in with Steam", screen);
            String url = String.valueOf(find(screen, ImageView.class).getContentDescription()).replace("QR code for ", "");
            System.out.println("(the phone of " + account + " scans " + url + ")");
            SteamServer.running().scan(url, account);
            until(() -> find(screen, ImageView.class) == null && screen(screen).contains("Sign out"));
            show("Signed in", screen);
        }
        if (list("queue").length > 0) {
            write(new SteamLink(launcher).pending, String.join("\n", list("queue")) + "\n");
            labelled(screen, "Sync now").performClick();
            until(() -> !screen(screen).contains("Syncing…"));
            show("After Sync now", screen);
        }

        Intent game = shadowOf(launcher).getNextStartedActivity();
        while (game != null && !new ComponentName(app(), GameActivity.class).equals(game.getComponent()))
            game = shadowOf(launcher).getNextStartedActivity(); // e.g. the notification-permission request
        if (game == null) return;
        System.out.println("\n===== Game screen started with " + game.getExtras() + " =====");
        GameActivity g = Robolectric.buildActivity(GameActivity.class, game).setup().get();
        shadowOf(find(g.getWindow().getDecorView(), SurfaceView.class)).getFakeSurfaceHolder().emitSurfaceChanged(0, 1280, 720);
        System.out.println("\n===== ff7.log =====\n" + read(new File(root(), "ff7.log")));
    }
}
