/*
 * Robolectric tests for Launcher and GameInstall. They cover the status shown for a missing or
 * incomplete game and importing from folders served by FolderDocuments. They also check the
 * case-blind file check and the font-width rewrite of window.bin. The rest covers the files Play
 * writes before starting GameActivity, mod options turned into toml values, adding and enabling
 * mods, and the test extras. launch opens the launcher with a MAIN and LAUNCHER intent, pick
 * answers the picker it opens, and settings edits the launcher's preferences.
 */
package com.velrilix;

import static com.velrilix.Robo.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    static Launcher launch(Intent extras) {
        return Robolectric.buildActivity(Launcher.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClass(app(), Launcher.class).putExtras(extras)).setup().get();
    }

    static View view(Activity a) {
        return a.getWindow().getDecorView();
    }

    /** Answers the picker the launcher opened with the given document. */
    static void pick(Launcher l, String button, Uri picked) {
        labelled(view(l), button).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(l).getNextStartedActivityForResult();
        shadowOf(l).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(picked));
    }

    static SharedPreferences.Editor settings() {
        return app().getSharedPreferences("launcher", 0).edit();
    }

    @Test
    public void theLauncherShowsTheGameStateAndPlayRefusesAnIncompleteGame() throws Exception {
        Launcher l = launch(new Intent());
        assertTrue(screen(view(l)).contains("No game yet. " + GameInstall.WHICH_FOLDER + "\n\nYour files are on the phone."));
        labelled(view(l), "Import the game");
        // After a full layGame, an emptied magic.lgp and a deleted audio.dat are both reported
        // missing, the empty file counting as absent.
        layGame();
        write(new File(root(), "game/data/battle/magic.lgp"), "");
        new File(root(), "game/data/sound/audio.dat").delete();
        l = launch(new Intent());
        labelled(view(l), "Play").performClick();
        String missing = "can't start: data/battle/magic.lgp, data/sound/audio.dat.";
        // split with limit -1 keeps trailing pieces, so the piece count minus one is the number of
        // copies of the message, here two.
        assertEquals(2, screen(view(l)).split(missing, -1).length - 1); // the status and Play's refusal
        assertNull(shadowOf(l).getNextStartedActivity());
        labelled(view(l), "Import again from another folder"); // the button the message names
        layGame();
        assertTrue(screen(view(launch(new Intent()))).startsWith("Ready to play."));
    }

    @Test
    public void theImportRefusesAnExecutableThatIsNotTheRetailOneNamingEachCandidate() throws Exception {
        // Five copies of the same non-retail file. The message names the ones under resources,
        // under backup and five folders deep, but not the one under mods or the one six folders
        // deep.
        File picked = new File(app().getCacheDir(), "pick/FINAL FANTASY VII");
        for (String exe : new String[] {"ff7/resources/ff7_1.02/ff7_en", "backup/ff7_en.exe", "mods/ff7_en.exe",
                "a/b/c/d/e/ff7_en.exe", "a/b/c/d/e/f/ff7_en.exe"})
            write(new File(picked, exe), "not retail");
        write(new File(picked, "ff7/workingdir/data/field/char.lgp"), "x");
        Launcher l = launch(new Intent());
        pick(l, "Import the game", FolderDocuments.tree(picked));
        until(() -> screen(view(l)).contains("The game was not imported"));
        // All candidates have the same content, so the same hash prefix follows each name.
        String sha = " (SHA-1 473c30f9f359…)";
        assertTrue(screen(view(l)), screen(view(l)).contains("The game was not imported: none of the game files found here is the one the game is built from: "
                + "ff7/resources/ff7_1.02/ff7_en" + sha + ", a/b/c/d/e/ff7_en.exe" + sha + ", backup/ff7_en.exe" + sha + ". "));
        // A refused import leaves neither the executable nor a .new copy in the game folder.
        assertFalse(new File(root(), "game/ff7_en.exe").exists());
        assertFalse(new File(root(), "game/ff7_en.exe.new").exists());
    }

    @Test
    public void theImportNamesWhatItCannotFind() throws Exception {
        GameInstall install = new GameInstall(app());
        File picked = new File(app().getCacheDir(), "pick/Games");
        write(new File(picked, "ff7/data/field/char.lgp"), "x");
        // The executable under music is not taken, so the first import reports that none was
        // found.
        write(new File(picked, "music/ff7_en.exe"), "skipped folder");
        assertTrue(install.importGame(FolderDocuments.tree(picked), step -> {}).startsWith("no ff7_en game file was found"));
        write(new File(picked, "ff7/ff7_en"), "x");
        new File(picked, "ff7/data/field/char.lgp").delete();
        new File(picked, "ff7/data/field").delete();
        // With ff7/ff7_en present but data/field removed, the import reports the game's data
        // folder instead.
        assertTrue(install.importGame(FolderDocuments.tree(picked), step -> {}).startsWith("the game's data folder"));
    }

    @Test
    public void theFileCheckIgnoresCaseBelowDataAndCountsEmptyFilesAndFoldersMissing() throws Exception {
        layGame();
        File game = new File(root(), "game");
        // CHAR.LGP and MiniGame differ only in case below data and still count as present. The
        // empty world_us.lgp and the folder in moviecam.lgp's place are listed missing, in that
        // order.
        new File(game, "data/field/char.lgp").renameTo(new File(game, "data/field/CHAR.LGP"));
        new File(game, "data/minigame").renameTo(new File(game, "data/MiniGame"));
        write(new File(game, "data/wm/world_us.lgp"), "");
        new File(game, "data/cd/moviecam.lgp").delete();
        new File(game, "data/cd/moviecam.lgp").mkdirs();
        assertEquals(Arrays.asList("data/wm/world_us.lgp", "data/cd/moviecam.lgp"), new GameInstall(app()).missingFiles());
    }

    private static byte[] gzip(byte[] data) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(b)) { z.write(data); }
        return b.toByteArray();
    }

    /**
     * One section is the compressed length as two little-endian bytes, four filler bytes, then the
     * gzip data, so the length must stay under 65536.
     */
    private static void section(ByteArrayOutputStream out, byte[] gz) {
        out.write(gz.length & 0xff);
        out.write(gz.length >> 8);
        out.write(new byte[] {1, 2, 3, 4}, 0, 4);
        out.write(gz, 0, gz.length);
    }

    @Test
    public void fixFontWidthsWidensOnlyWidth8AndLeavesTheRestVerbatim() throws Exception {
        byte[] font = new byte[100];
        // Four font bytes are nonzero. The font becomes the third section, and a lone T byte
        // follows it.
        font[45] = 0x48; font[55] = 0x08; font[77] = 0x0B; font[87] = 0x29;
        ByteArrayOutputStream bin = new ByteArrayOutputStream();
        section(bin, gzip("first".getBytes()));
        section(bin, gzip("second".getBytes()));
        section(bin, gzip(font));
        bin.write('T');
        File f = write(new File(root(), "game/data/lang-en/kernel/window.bin"), "");
        Files.write(f.toPath(), bin.toByteArray());
        // The French file's third section holds only the first 50 font bytes, and the test expects
        // that file left byte for byte unchanged.
        File shortOne = write(new File(root(), "game/data/lang-fr/kernel/window.bin"), "");
        ByteArrayOutputStream cut = new ByteArrayOutputStream();
        section(cut, gzip("a".getBytes()));
        section(cut, gzip("b".getBytes()));
        section(cut, gzip(Arrays.copyOf(font, 50)));
        Files.write(shortOne.toPath(), cut.toByteArray());

        new GameInstall(app()).fixFontWidths();
        byte[] out = Files.readAllBytes(f.toPath());
        // This is the offset of the third section: two 6-byte headers plus the first two
        // compressed lengths. Everything before it must come through unchanged.
        int third = 2 * 6 + gzip("first".getBytes()).length + gzip("second".getBytes()).length;
        assertArrayEquals(Arrays.copyOf(bin.toByteArray(), third), Arrays.copyOf(out, third));
        assertArrayEquals(new byte[] {1, 2, 3, 4}, Arrays.copyOfRange(out, third + 2, third + 6));
        // The new length is read back little-endian; T must sit right after the recompressed data
        // and end the file.
        int len = out[third] & 0xff | (out[third + 1] & 0xff) << 8;
        assertEquals('T', out[third + 6 + len]);
        assertEquals(out.length, third + 7 + len);
        byte[] text = new GZIPInputStream(new java.io.ByteArrayInputStream(out, third + 6, len)).readAllBytes();
        // Only bytes 45 and 55 change, 0x48 to 0x4B and 0x08 to 0x0B, while bytes 77 and 87 keep
        // their values.
        font[45] = 0x4B; font[55] = 0x0B;
        assertArrayEquals(font, text);
        assertArrayEquals(cut.toByteArray(), Files.readAllBytes(shortOne.toPath()));
        // A second pass over the rewritten file changes nothing.
        GameInstall.fixFontWidths(f);
        assertArrayEquals(out, Files.readAllBytes(f.toPath()));
    }

    @Test
    public void playWritesTheSettingsAndModsForTheEngineAndStartsTheGameScreen() throws Exception {
        layGame();
        new File(root(), "game/data/lang-de").mkdirs();
        // The enabled mod sets internal_resolution_scale to 4 and a mod_path; the expected toml
        // keeps the scale at 2 but takes the path.
        write(new File(root(), "mods/Hd/mod.xml"), "<ModInfo><Name>HD</Name><FFNx key=\"internal_resolution_scale\" value=\"4\"/>"
                + "<FFNx key=\"mod_path\" value=\"mods/hd\"/></ModInfo>");
        write(new File(root(), "mods/profile.xml"), "<Profile><Mod id=\"Hd\" enabled=\"true\"/></Profile>");
        settings().putInt("fps", 4).putBoolean("turbo", true).putInt("aspect", 3).putBoolean("show_fps", true)
                .putInt("perf", 2).putInt("renderer", 1).putInt("game_language", 3).putBoolean("analog_controls", true)
                .putBoolean("crt_filter", true).putInt("speed", 3).putBoolean("no_encounters", true).putInt("gil", 2)
                .putBoolean("autofire", true).putInt("rumble", 80).putBoolean("bottom_screen", false)
                .putString("quickboot", "md1stin").putBoolean("portrait", true).putInt("touch_controls", 1)
                .putString("touch_layout", "mirrored").putBoolean("bottom_buttons", false).commit();
        Launcher l = launch(new Intent());
        labelled(view(l), "Play").performClick();

        String toml = read(new File(root(), "game/FFNx.toml"));
        for (String line : new String[] {"renderer_backend = 1", "ff7_fps_limiter = 3", "speedhack_min = 2.0",
                "show_fps = true", "crt_filter = true", "aspect_ratio = 3", "enable_uncrop = true", "game_language = 3",
                "enable_analogue_controls = true", "enable_auto_run = true", "enable_steam_achievements = false",
                "internal_resolution_scale = 2", "mod_path = \"mods/hd\""})
            assertTrue(line + " in\n" + toml, toml.contains("\n" + line + "\n"));
        // boosters.txt is compared whole, so key order and the trailing newline matter.
        assertEquals("speed=3\nencounters=off\nbattle=off\nframeskip=on\nsaveanywhere=off\ngil=2\nexp=1\nap=1\n"
                + "autofire=on\nrumble=80\n", read(new File(root(), "boosters.txt")));
        assertEquals("battlewindows=off\n", read(new File(root(), "companion.txt")));
        assertEquals("md1stin", read(new File(root(), "quickboot.txt")));
        // The started GameActivity intent carries the portrait, aspect, touch, bottom screen,
        // bottom buttons and CRT settings as extras.
        Intent game = shadowOf(l).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(game.getBooleanExtra("portrait", false));
        assertEquals(3, game.getIntExtra("aspect", 0));
        assertEquals(1, game.getIntExtra("touch_controls", 0));
        assertEquals("mirrored", game.getStringExtra("touch_layout"));
        assertFalse(game.getBooleanExtra("bottom_screen", true));
        assertFalse(game.getBooleanExtra("bottom_buttons", true));
        assertTrue(game.getBooleanExtra("crt_filter", false));
    }

    @Test
    public void modOptionsBecomeTomlValuesUnderTheirConditionsAndAnEarlierModWins() throws Exception {
        layGame();
        // A's values show the conversions. A padded number is trimmed to 1.50, TRUE becomes true,
        // and a bracketed array and a quoted string pass as written. A comma list becomes an array
        // with quoted words, and the backslash and quote are escaped. The when conditions test the
        // option's default, Res=2.
        write(new File(root(), "mods/A/mod.xml"), "<ModInfo><Option id=\"Res\" default=\"2\"/>"
                + "<FFNx key=\"n\" value=\" 1.50 \"/><FFNx key=\"t\" value=\"TRUE\"/><FFNx key=\"arr\" value=\"[1, 2]\"/>"
                + "<FFNx key=\"q\" value='\"as is\"'/><FFNx key=\"list\" value=\"1, yes\"/>"
                + "<FFNx key=\"s\" value='a\\b\"c'/><FFNx key=\"low\" value=\"on\" when=\"Res=2\"/>"
                + "<FFNx key=\"high\" value=\"on\" when=\"Res=4\"/><FFNx key=\"show_fps\" value=\"true\"/></ModInfo>");
        // B sets n too, but A comes first in the profile, so n stays 1.50.
        write(new File(root(), "mods/B/mod.xml"), "<ModInfo><FFNx key=\"n\" value=\"9\"/></ModInfo>");
        // This mod.xml is cut off, so its mod gets an error instead of values.
        write(new File(root(), "mods/Broken/mod.xml"), "<ModInfo><FFNx key=\"n\"");
        write(new File(root(), "mods/profile.xml"), "<Profile><Mod id=\"A\" enabled=\"true\"/><Mod id=\"B\" enabled=\"true\"/>"
                + "<Mod id=\"Broken\" enabled=\"true\"/></Profile>");
        GameInstall install = new GameInstall(app());
        install.installRuntime();
        ModLibrary mods = new ModLibrary(root());
        install.writeFfnxToml(0, false, 0, false, mods.mods, 0);
        String toml = read(new File(root(), "game/FFNx.toml"));
        for (String line : new String[] {"n = 1.50", "t = true", "arr = [1, 2]", "q = \"as is\"", "list = [1, \"yes\"]",
                "s = \"a\\\\b\\\"c\"", "low = \"on\"", "show_fps = true", "internal_resolution_scale = 0"})
            assertTrue(line + " in\n" + toml, toml.contains("\n" + line + "\n"));
        assertFalse(toml.contains("high ="));
        // show_fps appears exactly once, although the mod sets it too.
        assertEquals(1, toml.split("\nshow_fps").length - 1);
        assertNotNull(mods.mods.get(2).error);

        // Saving Res as 4 and reloading the library flips the conditions, so high appears and low
        // is gone.
        mods.mods.get(0).options.put("Res", "4");
        mods.save();
        install.writeFfnxToml(0, false, 0, false, new ModLibrary(root()).mods, 0);
        toml = read(new File(root(), "game/FFNx.toml"));
        assertTrue(toml.contains("\nhigh = \"on\"\n"));
        assertFalse(toml.contains("low ="));
    }

    @Test
    public void modsAreAddedFromAFileOrAFolderAndEnabledWithTheirCheckBox() throws Exception {
        File picked = new File(app().getCacheDir(), "pick/Downloads");
        write(new File(picked, "beta.iro"), "iro");
        write(new File(picked, "Hd/mod.xml"), "<ModInfo><Name>HD Textures</Name></ModInfo>");
        write(new File(picked, "Hd/textures/a.png"), "png");
        write(new File(picked, "Bad/mod.xml"), "<ModInfo>");
        // Registering the provider over picked lets the document and subtree URIs below resolve.
        FolderDocuments.tree(picked);
        Launcher l = launch(new Intent());
        pick(l, "Add a mod file", FolderDocuments.document(new File(picked, "beta.iro")));
        until(() -> screen(view(l)).contains("Added beta.iro"));
        pick(l, "Add a mod folder", FolderDocuments.subtree(new File(picked, "Hd")));
        until(() -> screen(view(l)).contains("Added Hd"));
        pick(l, "Add a mod folder", FolderDocuments.subtree(new File(picked, "Bad")));
        until(() -> screen(view(l)).contains("Added Bad"));
        assertEquals("png", read(new File(root(), "mods/Hd/textures/a.png")));
        // Bad is listed unchecked with its mod.xml error. Hd shows under its mod.xml name, HD
        // Textures, and its files are copied into mods/Hd.
        assertTrue(screen(view(l)).contains("[ ] Bad\nmod.xml can't be read"));
        assertTrue(screen(view(l)).contains("[ ] beta.iro\n[ ] HD Textures\n"));
        labelled(view(l), "HD Textures").performClick();
        // The tick is still there after a new launch, so the click saved it.
        assertTrue(screen(view(launch(new Intent()))).contains("[ ] beta.iro\n[x] HD Textures\n"));
    }

    @Test
    public void theTestExtrasPlayAtOnceWithAQuickbootSpotForThatLaunchOnly() throws Exception {
        layGame();
        settings().putString("quickboot", "saved spot").commit();
        // EXTRA_START plays at once and writes its spot to quickboot.txt for that launch only.
        // EXTRA_PLAY also plays but restores the saved spot, and a plain launch starts nothing.
        Launcher l = launch(new Intent().putExtra(TestControl.EXTRA_START, "fr_e"));
        assertEquals(GameActivity.class.getName(), shadowOf(l).getNextStartedActivity().getComponent().getClassName());
        assertEquals("fr_e", read(new File(root(), "quickboot.txt")));
        l = launch(new Intent().putExtra(TestControl.EXTRA_PLAY, true));
        assertNotNull(shadowOf(l).getNextStartedActivity());
        assertEquals("saved spot", read(new File(root(), "quickboot.txt")));
        assertNull(shadowOf(launch(new Intent())).getNextStartedActivity());
    }
}
