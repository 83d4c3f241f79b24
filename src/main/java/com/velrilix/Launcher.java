/*
 * Builds the whole launcher screen in code, then rebuilds its changing parts in refresh, which
 * onCreate, onResume and every finished background job call. Slow work runs through work on a
 * thread of its own: imports, Steam sync and sign-in, the storage move and problem reports. That
 * thread posts its result text back to a note on the UI thread, and say posts progress steps the
 * same way. Play checks that the game is ready, writes the engine's settings from the "launcher"
 * preferences, then starts GameActivity with the display options as extras.
 */
package com.velrilix;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Future;

/**
 * The start: the game's state, Play, the import of the game, the mods, Steam, where the files
 * live and problem reports. Settings come from the "launcher" preferences (see TestControl).
 */
public class Launcher extends Activity {

    /**
     * Request codes for the system pickers; onActivityResult uses them to send the chosen URI to
     * the game import or to one of the mod imports.
     */
    private static final int PICK_GAME = 1, PICK_MOD_FILE = 2, PICK_MOD_FOLDER = 3;

    private SharedPreferences prefs;
    private GameInstall install;
    private SteamLink steam;
    private ModLibrary mods;
    private TextView status, playNote, importNote, modsNote, steamNote, storageNote, reportNote;
    private LinearLayout modsBox, steamBox, storageBox;
    private CheckBox sendSaves, sendState;
    private Button importButton;
    /**
     * A one-element holder passed to SteamLink.signInQr. The Cancel button cancels whatever Future
     * sits in its slot.
     */
    private final Future<?>[] qrCancel = new Future<?>[1];
    /**
     * Written on the worker thread and read by refresh on the UI thread, hence volatile. It also
     * stops a second sign-in from starting while one runs.
     */
    private volatile boolean signingIn;
    /**
     * The challenge URL to show as a QR code. While it is null, refresh falls back to the other
     * Steam states.
     */
    private volatile String qrUrl;

    /** Work for a worker thread; what it returns is shown to the user. */
    private interface Job {
        String run() throws Exception;
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        prefs = getSharedPreferences("launcher", MODE_PRIVATE);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        // 16dp converted to pixels for this screen's density.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        page.setPadding(pad, pad, pad, pad);

        status = text(page);
        button(page, "Play", v -> play(null));
        playNote = text(page);

        heading(page, "Game files");
        importButton = button(page, "Import the game", v -> pick(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_GAME));
        importNote = text(page);

        heading(page, "Mods");
        button(page, "Add a mod file", v -> pick(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), PICK_MOD_FILE));
        button(page, "Add a mod folder", v -> pick(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_MOD_FOLDER));
        modsNote = text(page);
        modsBox = box(page);

        heading(page, "Steam achievements");
        steamBox = box(page);
        steamNote = text(page);

        heading(page, "Storage");
        storageBox = box(page);
        storageNote = text(page);

        heading(page, "Problems");
        sendSaves = new CheckBox(this);
        sendSaves.setText("Include my saves");
        page.addView(sendSaves);
        sendState = new CheckBox(this);
        sendState.setText("Include the newest save state");
        page.addView(sendState);
        button(page, "Report a problem", v -> report());
        reportNote = text(page);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(page);
        setContentView(scroll);
        // refresh must come after every view above exists, because it fills status, the boxes and
        // importButton.
        refresh();

        Intent intent = getIntent();
        // Launch extras can start a QR sign-in at once, and can press Play. EXTRA_START gives a
        // start spot that play passes on as the quick-boot spot.
        if (intent.getBooleanExtra(TestControl.EXTRA_STEAM_QR, false))
            signIn();
        String spot = intent.getStringExtra(TestControl.EXTRA_START);
        if (spot != null || intent.getBooleanExtra(TestControl.EXTRA_PLAY, false))
            play(spot);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rereads on every return, for example after a picker or the game, because files may have
        // changed meanwhile.
        refresh();
    }

    /** Rereads everything shown: the game, where the files are, the mods, Steam. */
    private void refresh() {
        // New objects on every pass, so the screen reflects what is on disk now. The checkbox and
        // button lambdas built below hold this pass's instances.
        install = new GameInstall(this);
        steam = new SteamLink(this);
        mods = new ModLibrary(Storage.root(this));

        String notReady = notReady();
        boolean onSd = Storage.onSd(this);
        StringBuilder s = new StringBuilder(notReady != null ? notReady : "Ready to play.");
        s.append("\n\nYour files are on the ").append(onSd ? "SD card" : "phone").append('.');
        if (Storage.sdMissing(this))
            s.append(" The SD card chosen for them is missing, so the phone is used until it is back.");
        String exit = Reports.lastGameExit(this);
        if (exit != null)
            s.append("\nThe game last ended: ").append(exit);
        status.setText(s);
        importButton.setText(install.hasGame() ? "Import again from another folder" : "Import the game");

        modsBox.removeAllViews();
        for (ModLibrary.Mod m : mods.mods) {
            CheckBox c = new CheckBox(this);
            c.setText(m.error == null ? m.name : m.name + "\n" + m.error);
            c.setChecked(m.enabled);
            // Each toggle writes profile.xml straight away on the UI thread. If the write fails,
            // its message goes to the mods note and the checkbox keeps its new state.
            c.setOnCheckedChangeListener((b, on) -> {
                m.enabled = on;
                try {
                    mods.save();
                } catch (IOException e) {
                    modsNote.setText(e.getMessage());
                }
            });
            modsBox.addView(c);
        }

        steamBox.removeAllViews();
        // Read once into a local, because the worker thread may change qrUrl meanwhile. The checks
        // run in order: QR code first, then connecting, then signed out, then signed in.
        String url = qrUrl;
        if (url != null) {
            ImageView code = new ImageView(this);
            // qrCode returns null if encoding fails, which leaves the image empty.
            code.setImageBitmap(qrCode(url));
            // The description carries the URL, which RunLauncher reads back to act as the scanning
            // phone.
            code.setContentDescription("QR code for " + url);
            steamBox.addView(code);
            text(steamBox).setText(url + "\nScan this code with the Steam app on your phone.");
            button(steamBox, "Cancel", v -> {
                // cancel(true) also interrupts the polling. If no polling has started yet, the tap
                // does nothing.
                Future<?> polling = qrCancel[0];
                if (polling != null) polling.cancel(true);
            });
        } else if (signingIn) {
            text(steamBox).setText("Connecting to Steam…");
        } else if (!steam.signedIn()) {
            button(steamBox, "Sign in with Steam", v -> signIn());
        } else {
            // null until the achievements have been read; otherwise the unlocked count followed by
            // the total.
            int[] counts = steam.counts();
            text(steamBox).setText("Signed in as " + steam.account() + "\n"
                    + (counts == null ? "Achievements not read yet" : counts[0] + " of " + counts[1] + " achievements unlocked")
                    + "\n" + steam.waiting() + " waiting to be sent");
            button(steamBox, "Sync now", v -> work(steamNote, "Syncing…", "", () -> {
                List<String> sent = steam.sync();
                return sent.isEmpty() ? "Up to date." : "Sent to Steam: " + String.join(", ", sent);
            }));
            // Off the screen's thread: signOut waits for a running sync to end.
            button(steamBox, "Sign out", v -> work(steamNote, "Signing out…", "", () -> {
                steam.signOut();
                return "Signed out.";
            }));
        }

        storageBox.removeAllViews();
        if (Storage.sdRoot(this) != null) // either way the card must be in
            button(storageBox, onSd ? "Move files to the phone" : "Move files to the SD card",
                    v -> work(storageNote, "Moving your files…", "The files stay where they were: ", () -> {
                        // Progress steps reach the note through say, because this runs on the
                        // worker thread.
                        Storage.move(this, !onSd, step -> say(storageNote, step));
                        return "Your files are now on the " + (onSd ? "phone." : "SD card.");
                    }));
    }

    /** Why the game can't start: no game, or the files missing from it; null when it can. */
    private String notReady() {
        // null only when the game exists and missingMessage reports nothing missing.
        return !install.hasGame() ? "No game yet. " + GameInstall.WHICH_FOLDER : install.missingMessage();
    }

    /** Play: refused while the game is missing or incomplete; otherwise the settings are
     *  written for the engine and the game screen starts. */
    private void play(String startSpot) {
        String notReady = notReady();
        if (notReady != null) {
            playNote.setText(notReady);
            return;
        }
        // Defaults apply to keys never set: aspect 2 and bottom screen on. The remaining flags are
        // off, and the numbers are 0 or 1.
        int aspect = prefs.getInt("aspect", 2);
        boolean turbo = prefs.getBoolean("turbo", false);
        boolean bottomScreen = prefs.getBoolean("bottom_screen", true);
        boolean crt = prefs.getBoolean("crt_filter", false);
        try {
            // The runtime is installed and the install fields are set before the write calls. Any
            // IOException stops Play before GameActivity starts.
            install.installRuntime();
            install.analogControls = prefs.getBoolean("analog_controls", false);
            install.crtFilter = crt;
            install.openGl = prefs.getInt("renderer", 0) == 1;
            install.resolutionScale = prefs.getInt("resolution", 0);
            install.gameLanguage = prefs.getInt("game_language", 1);
            // Achievements reach the engine only while the Steam link reports itself active.
            install.steamAchievements = steam.active();
            install.writeFfnxToml(prefs.getInt("fps", 0), turbo, aspect, prefs.getBoolean("show_fps", false),
                    mods.mods, prefs.getInt("perf", 0));
            install.writeBoosters(prefs.getInt("speed", 1), prefs.getBoolean("no_encounters", false),
                    prefs.getBoolean("battle_plus", false), turbo, prefs.getBoolean("save_anywhere", false),
                    prefs.getInt("gil", 1), prefs.getInt("exp", 1), prefs.getInt("ap", 1),
                    prefs.getBoolean("autofire", false), prefs.getInt("rumble", 0));
            install.writeCompanion(bottomScreen ? "on" : "off");
            // A spot given by the launch intent wins over the saved quick-boot spot; it is empty
            // when neither is set.
            install.writeQuickboot(startSpot != null ? startSpot : prefs.getString("quickboot", ""));
        } catch (IOException e) {
            playNote.setText("The game can't start: " + e.getMessage());
            return;
        }
        playNote.setText("");
        // These display options travel to the game screen as intent extras rather than through the
        // files written above.
        startActivity(new Intent(this, GameActivity.class)
                .putExtra("portrait", prefs.getBoolean("portrait", false))
                .putExtra("aspect", aspect)
                .putExtra("touch_controls", prefs.getInt("touch_controls", 0))
                .putExtra("touch_layout", prefs.getString("touch_layout", ""))
                .putExtra("bottom_screen", bottomScreen)
                .putExtra("bottom_buttons", prefs.getBoolean("bottom_buttons", true))
                .putExtra("crt_filter", crt));
    }

    private void pick(Intent intent, int request) {
        try {
            // If no app handles the picker intent, the game picker reports it in the import note
            // and both mod pickers in the mods note.
            startActivityForResult(intent, request);
        } catch (ActivityNotFoundException e) {
            (request == PICK_GAME ? importNote : modsNote).setText("This phone has no file picker.");
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled picker, or one that returns no URI, leaves everything as it was.
        if (result != RESULT_OK || data == null || data.getData() == null)
            return;
        Uri picked = data.getData();
        File modsDir = new File(Storage.root(this), "mods");
        // Created before any import so importFile and importFolder have a target.
        modsDir.mkdirs();
        if (request == PICK_GAME)
            work(importNote, "Importing the game…", "The import stopped: ", () -> {
                // importGame returns a refusal reason, or null on success. An exception ends as
                // "The import stopped: …" through work.
                String refused = install.importGame(picked, step -> say(importNote, step));
                return refused == null ? "The game is imported." : "The game was not imported: " + refused;
            });
        else if (request == PICK_MOD_FILE)
            work(modsNote, "Adding the mod…", "The mod was not added: ",
                    () -> "Added " + install.importFile(picked, modsDir).getName());
        else if (request == PICK_MOD_FOLDER)
            work(modsNote, "Adding the mod…", "The mod was not added: ",
                    () -> "Added " + install.importFolder(picked, modsDir, step -> say(modsNote, step)).getName());
    }

    /** QR sign-in on a worker thread: each challenge URL is shown as a QR code until it is
     *  scanned or cancelled. */
    private void signIn() {
        // A second tap, or the intent extra arriving during a running sign-in, does nothing.
        if (signingIn)
            return;
        signingIn = true;
        // Cleared so that Cancel can't reach the polling of an earlier sign-in.
        qrCancel[0] = null;
        // Unlocks are announced in notifications, which need the user's leave from Android 13.
        if (android.os.Build.VERSION.SDK_INT >= 33)
            requestPermissions(new String[] {android.Manifest.permission.POST_NOTIFICATIONS}, 0);
        // Captured now, because refresh replaces steam with a new object while the worker runs,
        // and the sign-in must stay on this one.
        SteamLink link = steam;
        work(steamNote, "", "", () -> {
            String[] error = new String[1];
            // The job reads error[0] after signInQr returns, so the reason given to done by then
            // is the outcome. Each qr call shows a new code by redrawing on the UI thread.
            link.signInQr(new SteamLink.QrListener() {
                @Override
                public void qr(String url) {
                    qrUrl = url;
                    runOnUiThread(Launcher.this::refresh);
                }

                @Override
                public void done(String why) {
                    error[0] = why;
                }
            }, qrCancel);
            // Reset before returning, so the refresh posted by work shows the signed-in or
            // signed-out state instead of the old code.
            qrUrl = null;
            signingIn = false;
            // No reason from done means success.
            return error[0] == null ? "Signed in." : error[0];
        });
        // Shows "Connecting to Steam…" at once, because signingIn is already true.
        refresh();
    }

    /** Report a problem: the zip, its copy in Downloads, then the issue page. */
    private void report() {
        // The checkboxes are read on the UI thread before the worker starts.
        boolean saves = sendSaves.isChecked(), state = sendState.isChecked();
        work(reportNote, "Building the report…", "The report could not be made: ", () -> {
            File zip = Reports.build(this, saves, state);
            Reports.toDownloads(this, zip);
            String done = "The report " + zip.getName() + " is in Downloads: attach it to the issue.";
            try {
                // Opens the issue page from the worker thread. When no app can view the URL, the
                // issues address is added to the message instead.
                startActivity(new Intent(Intent.ACTION_VIEW, Reports.issueUrl(this)));
            } catch (ActivityNotFoundException e) {
                done += "\nOpen " + Reports.ISSUES + " to file the issue.";
            }
            return done;
        });
    }

    /** Runs a job on a worker thread, then shows its result, or the failure after the prefix. */
    private void work(TextView note, String first, String failed, Job job) {
        note.setText(first);
        // Each call gets a thread of its own, so two jobs can run at the same time.
        new Thread(() -> {
            String said;
            try {
                said = job.run();
            } catch (Exception e) {
                // SteamLink.message turns any exception into text, which follows the failed
                // prefix.
                said = failed + SteamLink.message(e);
            }
            // Copied into an effectively final local so the lambda can use it.
            String text = said;
            runOnUiThread(() -> {
                note.setText(text);
                // Every finished job rereads the whole screen, so changes it made on disk appear.
                refresh();
            });
        }, "launcher-work").start();
    }

    private void say(TextView note, String text) {
        runOnUiThread(() -> note.setText(text));
    }

    private static Bitmap qrCode(String text) {
        try {
            // The matrix is scaled to at least the 480 by 480 asked for. Each set cell becomes a
            // black pixel and each clear one a white pixel, row by row.
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 480, 480);
            int[] px = new int[m.getWidth() * m.getHeight()];
            for (int y = 0; y < m.getHeight(); y++)
                for (int x = 0; x < m.getWidth(); x++)
                    px[y * m.getWidth() + x] = m.get(x, y) ? Color.BLACK : Color.WHITE;
            return Bitmap.createBitmap(px, m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            // A null bitmap leaves the ImageView blank.
            return null;
        }
    }

    private TextView text(LinearLayout parent) {
        TextView t = new TextView(this);
        parent.addView(t);
        return t;
    }

    private void heading(LinearLayout parent, String title) {
        TextView t = text(parent);
        t.setText(title);
        t.setTextSize(20);
        // 20dp of space above each heading, in pixels.
        t.setPadding(0, (int) (20 * getResources().getDisplayMetrics().density), 0, 0);
    }

    private Button button(LinearLayout parent, String label, View.OnClickListener click) {
        Button b = new Button(this);
        b.setText(label);
        b.setOnClickListener(click);
        parent.addView(b);
        return b;
    }

    private LinearLayout box(LinearLayout parent) {
        LinearLayout b = new LinearLayout(this);
        b.setOrientation(LinearLayout.VERTICAL);
        parent.addView(b);
        return b;
    }
}
