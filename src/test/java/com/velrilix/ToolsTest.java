/*
 * Covers the launcher's tools: building a problem report into Downloads and opening the issue
 * page, moving the files between phone and SD card, reporting how the game last ended, and the
 * TestControl broadcasts. CardSlot shadows the context so that setting its card adds an SD card
 * folder to getExternalFilesDirs. Downloads records the values the app inserts and updates, and
 * keeps the file it writes in the cache folder, where entries and entry read the zip back.
 * broadcast sends an ordered broadcast and waits until the app's receiver has set result data.
 */
package com.velrilix;

import static com.velrilix.Robo.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ToolsTest.CardSlot.class)
public class ToolsTest {

    /** An SD card slot: Robolectric's context lists only the phone's external files folder. */
    @Implements(className = "android.app.ContextImpl")
    public static class CardSlot extends ShadowContextImpl {
        /**
         * Root of the inserted card as set by a test; null means no card is in the slot.
         */
        static File card;

        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            // The phone's folder comes first and the card's second, so the card folder is the
            // second element of the result.
            File phone = getExternalFilesDir(type);
            if (card == null) return new File[] {phone};
            // The card's app folder below the card root. It is created so that callers find an
            // existing directory.
            File sd = new File(card, "Android/data/com.velrilix/files");
            sd.mkdirs(); // as Android makes them
            return new File[] {phone, sd};
        }
    }

    /** The media provider's Downloads collection, as Android's would take a file. */
    public static class Downloads extends ContentProvider {
        /**
         * The file the last openFile wrote to, read back by the test as the report zip.
         */
        static File saved;
        /**
         * All values from insert and later updates, merged, so the test can check the final
         * IS_PENDING and RELATIVE_PATH.
         */
        static ContentValues values;
        /**
         * When true, insert returns null instead of a row uri.
         */
        static boolean refuse;

        @Override public Uri insert(Uri uri, ContentValues v) {
            // A copy, so later update calls merge into this provider's own values.
            values = new ContentValues(v);
            return refuse ? null : Uri.withAppendedPath(uri, "1");
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The file name comes from the DISPLAY_NAME given at insert, so insert must come
            // before openFile.
            saved = new File(app().getCacheDir(), values.getAsString(MediaStore.Downloads.DISPLAY_NAME));
            return ParcelFileDescriptor.open(saved, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_WRITE_ONLY);
        }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { values.putAll(v); return 1; }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    }

    static List<String> entries(File zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipFile z = new ZipFile(zip)) {
            // Names are kept in the zip's own order, and the test compares them as an ordered
            // list.
            z.stream().forEach(e -> names.add(e.getName()));
        }
        return names;
    }

    static String entry(File zip, String name) throws Exception {
        try (ZipFile z = new ZipFile(zip)) {
            return new String(z.getInputStream(z.getEntry(name)).readAllBytes());
        }
    }

    @Test
    public void aReportFromTheLauncherGoesToDownloadsAndOpensTheIssuePage() throws Exception {
        // Registered under MediaStore.AUTHORITY, so the app's MediaStore inserts reach this
        // provider.
        Robolectric.buildContentProvider(Downloads.class).create(MediaStore.AUTHORITY);
        // The fps setting must show in the report's Settings section. storage_sd false keeps the
        // files on the phone.
        app().getSharedPreferences("launcher", 0).edit().putInt("fps", 2).putBoolean("storage_sd", false).commit();
        write(new File(root(), "ff7.log"), "engine log");
        write(new File(root(), "game/FFNx.toml"), "toml");
        write(new File(root(), "game/save/save00.ff7"), "save");
        // Two save states with set modification times; only the newer, slot02, goes into the zip.
        write(new File(root(), "savestates/slot01.ff7s"), "old").setLastModified(1000);
        write(new File(root(), "savestates/slot02.ff7s"), "new").setLastModified(2000);
        // build.log grows to 16 MiB plus 10 bytes: 16 << 20 is 16,777,216, so the length is
        // 16,777,226, and TAIL fills the last 4 bytes from offset 16,777,222. The report keeps the
        // last 16 MiB, so the first 10 bytes are dropped, as the marker checked below says.
        try (RandomAccessFile big = new RandomAccessFile(write(new File(root(), "build.log"), "HEAD"), "rw")) {
            big.setLength((16 << 20) + 10);
            big.seek((16 << 20) + 6);
            big.write("TAIL".getBytes());
        }
        Launcher l = LauncherTest.launch(new Intent());
        View v = LauncherTest.view(l);
        labelled(v, "Include the newest save state").performClick();
        labelled(v, "Report a problem").performClick();
        until(() -> screen(v).contains("is in Downloads"));
        assertEquals(0, (int) Downloads.values.getAsInteger(MediaStore.Downloads.IS_PENDING));
        assertEquals("Download", Downloads.values.getAsString(MediaStore.Downloads.RELATIVE_PATH));
        // game/FFNx.toml is stored flattened as logs/game_FFNx.toml. No saves/ entries appear
        // because "Include my saves" is not yet ticked.
        assertEquals(List.of("report.txt", "logs/ff7.log", "logs/build.log", "logs/game_FFNx.toml", "logcat.txt",
                "savestates/slot02.ff7s"), entries(Downloads.saved));
        String report = entry(Downloads.saved, "report.txt");
        assertTrue(report.contains("\nSettings:\n  fps = 2\n\n"));
        String log = entry(Downloads.saved, "logs/build.log");
        assertTrue(log.startsWith("[... the first 10 bytes left out ...]\n"));
        assertTrue(log.endsWith("TAIL"));

        // The issue page opens as a view intent on Reports.ISSUES, labelled bug, with the app
        // version in the body.
        Intent issue = shadowOf(l).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, issue.getAction());
        assertEquals("bug", issue.getData().getQueryParameter("labels"));
        assertTrue(issue.getData().toString().startsWith(Reports.ISSUES + "?"));
        assertTrue(issue.getData().getQueryParameter("body").contains("\n- VelriLix version: 1.0 (1)\n"));
        // Starting an activity that no app handles now fails, so the launcher shows the issue link
        // as text instead.
        shadowOf(app()).checkActivities(true); // no browser
        labelled(v, "Report a problem").performClick();
        until(() -> screen(v).contains("Open " + Reports.ISSUES));
        assertTrue(screen(v).contains("attach it to the issue.\nOpen " + Reports.ISSUES + " to file the issue.\n"));

        // insert now returns null, so the report cannot be stored and the screen names Downloads
        // as the cause.
        Downloads.refuse = true;
        labelled(v, "Include my saves").performClick();
        labelled(v, "Report a problem").performClick();
        until(() -> screen(v).contains("The report could not be made: Downloads is not available"));
        // Building the zip directly does not need Downloads. This call's result includes the phone
        // save under saves/.
        assertTrue(entries(Reports.build(app(), true, false)).contains("saves/save00.ff7"));
    }

    @Test
    public void theFilesMoveToTheSdCardAndBackWithTheSetting() throws Exception {
        // With no card set, moving to the SD card fails at once.
        assertEquals("no SD card is inserted", assertThrows(java.io.IOException.class,
                () -> Storage.move(app(), true, step -> {})).getMessage());
        File phone = root();
        write(new File(phone, "game/save/save00.ff7"), "save");
        // Setting CardSlot.card makes a second external folder appear, and the card is marked as
        // mounted.
        File card = CardSlot.card = ShadowEnvironment.addExternalDir("sdcard1");
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
        Launcher l = LauncherTest.launch(new Intent());
        View v = LauncherTest.view(l);
        labelled(v, "Move files to the SD card").performClick();
        until(() -> screen(v).contains("Your files are now on the SD card."));
        assertTrue(Storage.onSd(app()));
        assertEquals("save", read(new File(root(), "game/save/save00.ff7")));
        // The root now points to the card, and the phone's game folder has been removed.
        assertNotEquals(phone, root());
        assertFalse(new File(phone, "game").exists());
        assertTrue(screen(v).contains("Your files are on the SD card."));

        try (RandomAccessFile huge = new RandomAccessFile(new File(root(), "huge.bin"), "rw")) {
            // A sparse file of 1L << 40 bytes, which is 1 TiB, shown as "1 TB". It makes the move
            // back fail its free-space check; it is deleted before the real move.
            huge.setLength(1L << 40);
        }
        assertTrue(assertThrows(java.io.IOException.class, () -> Storage.move(app(), false, step -> {}))
                .getMessage().startsWith("not enough free space: your files take 1 TB, "));
        new File(root(), "huge.bin").delete();
        labelled(v, "Move files to the phone").performClick();
        until(() -> screen(v).contains("Your files are now on the phone."));
        assertFalse(Storage.onSd(app()));
        assertEquals("save", read(new File(phone, "game/save/save00.ff7")));

        Storage.move(app(), true, step -> {});
        // The files are on the card and the card is then removed. The launcher falls back to the
        // phone for now and offers no move, since the files stay on the card.
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_REMOVED);
        String missing = screen(LauncherTest.view(LauncherTest.launch(new Intent())));
        assertTrue(missing.contains("The SD card chosen for them is missing, so the phone is used until it is back."));
        assertFalse(missing.contains("Move files")); // the files stay on the card
    }

    @Test
    public void theLauncherTellsHowTheGameLastEnded() throws Exception {
        ActivityManager am = app().getSystemService(ActivityManager.class);
        // An exit record for the game's process with the native-crash reason, which the launcher
        // reports as "crashed (native)".
        shadowOf(am).addApplicationExitInfo("com.velrilix:game", 77, ApplicationExitInfo.REASON_CRASH_NATIVE, 6);
        assertTrue(screen(LauncherTest.view(LauncherTest.launch(new Intent()))).contains("\nThe game last ended: crashed (native), "));
    }

    /** Sends a broadcast to the app's receiver and returns its result code and data. */
    static Object[] broadcast(Intent intent) throws Exception {
        // Slot 0 holds the result code and slot 1 the result data. The wait ends only once data is
        // non-null, so a receiver that sets no data makes this time out.
        Object[] result = new Object[2];
        // Limited to this app's package. The anonymous receiver runs last and reads what the app's
        // receiver set.
        app().sendOrderedBroadcast(intent.setPackage(app().getPackageName()), null, new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                result[0] = getResultCode();
                result[1] = getResultData();
            }
        }, null, 0, null, null);
        until(() -> result[1] != null);
        return result;
    }

    @Test
    public void theTestBroadcastsSetGetStopAndReport() throws Exception {
        // The extras mix strings and an int. " 3" comes back as 3, show_fps as true, touch_layout
        // "normal" is stored as "", and speed 2 turns the turbo preference on. Result code 0 means
        // accepted.
        Object[] set = broadcast(new Intent(TestControl.PREFIX + "SET").putExtra("fps", " 3").putExtra("show_fps", "true")
                .putExtra("speed", 2).putExtra("touch_layout", "normal").putExtra("quickboot", "md8_1"));
        assertEquals(0, set[0]);
        JSONObject stored = new JSONObject((String) set[1]).getJSONObject("set");
        assertEquals(3, stored.getInt("fps"));
        assertTrue(stored.getBoolean("show_fps"));
        assertEquals("", stored.getString("touch_layout"));
        assertTrue(app().getSharedPreferences("launcher", 0).getBoolean("turbo", false));
        // An unknown key such as volume gives result code 1 and is not stored, as the GET below
        // confirms.
        assertEquals(1, broadcast(new Intent(TestControl.PREFIX + "SET").putExtra("volume", 9))[0]);

        // Game process with pid 4321. GET reports it as running only after setProcesses lists it,
        // and STOP then kills that pid.
        ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo("com.velrilix:game", 4321, null);
        JSONObject got = new JSONObject((String) broadcast(new Intent(TestControl.PREFIX + "GET"))[1]);
        assertFalse(got.getBoolean("game_running"));
        assertEquals("md8_1", got.getJSONObject("settings").getString("quickboot"));
        assertFalse(got.getJSONObject("settings").has("volume"));
        shadowOf(app().getSystemService(ActivityManager.class)).setProcesses(List.of(game));
        assertTrue(new JSONObject((String) broadcast(new Intent(TestControl.PREFIX + "GET"))[1]).getBoolean("game_running"));
        assertTrue(new JSONObject((String) broadcast(new Intent(TestControl.PREFIX + "STOP"))[1]).getBoolean("stopped"));
        assertTrue(ShadowProcess.wasKilled(4321));

        JSONObject report = new JSONObject((String) broadcast(new Intent(TestControl.PREFIX + "REPORT"))[1]);
        // REPORT writes report-test.zip under the storage root and returns its path. The listed
        // entries start with report.txt.
        assertEquals(new File(root(), "report-test.zip").getAbsolutePath(), report.getString("report"));
        assertTrue(report.getJSONArray("entries").getString(0).startsWith("report.txt "));
    }
}
