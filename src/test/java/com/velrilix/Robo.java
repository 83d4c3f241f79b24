/*
 * Shared helpers for the Robolectric tests: reading and writing files under the app's storage
 * root, searching a view tree and rendering it as text, polling the main looper until a condition
 * holds, and laying down a complete game copy and engine library. Tests wait on worker threads
 * through until, and they find controls by their visible text through screen and labelled.
 */
package com.velrilix;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Test helpers: files, views and the main looper. */
final class Robo {
    private Robo() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Goes through Storage each time, so after a move between phone and SD card the next call
     * returns the new root.
     */
    static File root() {
        return Storage.root(app());
    }

    /**
     * A missing path or a directory reads as the empty string instead of throwing, so a test can
     * compare absent output with "".
     */
    static String read(File f) throws IOException {
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), UTF_8) : "";
    }

    /**
     * Parent folders are created first. The file is returned so calls can chain, as in
     * setLastModified or opening a RandomAccessFile on it.
     */
    static File write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(UTF_8));
        return f;
    }

    /** Runs the main looper, where worker threads post back, until the condition holds. */
    static void until(BooleanSupplier done) throws InterruptedException {
        // After 40 seconds the assertion fails with "timed out", so a condition that never holds
        // ends the test instead of hanging the run.
        long end = System.currentTimeMillis() + 40_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs whatever is already posted to the main looper. The short sleep lets
            // background threads post more before the condition is checked again.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Pre-order, depth-first: a view comes before its children, and children come in index order,
     * so find returns the first match in that order.
     */
    static <T extends View> List<T> all(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                out.addAll(all(((ViewGroup) v).getChildAt(i), type));
        return out;
    }

    static <T extends View> T find(View v, Class<T> type) {
        List<T> found = all(v, type);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Every text shown, one per line; check boxes as [x] or [ ]. */
    static String screen(View root) {
        // Only views that are shown and have non-empty text are added, so the dump matches what a
        // user would see.
        StringBuilder s = new StringBuilder();
        for (TextView t : all(root, TextView.class))
            if (t.isShown() && t.getText().length() > 0)
                s.append(t instanceof CheckBox ? (((CheckBox) t).isChecked() ? "[x] " : "[ ] ") : "")
                        .append(t.getText()).append('\n');
        return s.toString();
    }

    /**
     * Needs an exact whole-text match. When nothing matches, the error carries the full screen
     * dump to show what was there instead.
     */
    static TextView labelled(View root, String text) {
        for (TextView t : all(root, TextView.class))
            if (t.getText().toString().equals(text)) return t;
        throw new AssertionError("no \"" + text + "\" on the screen:\n" + screen(root));
    }

    /** A complete game copy laid out in place, as a finished import leaves it. */
    static void layGame() throws IOException {
        // Placeholder contents for the executable and for every path in GameInstall.REQUIRED under
        // game/data.
        write(new File(root(), "game/ff7_en.exe"), "exe");
        for (String rel : GameInstall.REQUIRED) write(new File(root(), "game/data/" + rel), "x");
    }

    /** The engine stand-in where GameActivity.loadGame finds it. */
    static void installEngine() throws IOException {
        // Goes to the app's files folder rather than root(), copied from the path in the
        // velrilix.engine system property. Any earlier copy is overwritten.
        File lib = new File(app().getFilesDir(), "game/libff7.so");
        lib.getParentFile().mkdirs();
        Files.copy(Paths.get(System.getProperty("velrilix.engine")), lib.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
