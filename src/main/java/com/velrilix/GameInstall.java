package com.velrilix;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** The game's files: what it needs, importing them from a user folder, checking
 *  them, and writing the tool's options for the native side. */
final class GameInstall {

    /** Tells the user which game and which folder to pick. */
    static final String WHICH_FOLDER = "VelriLix needs FINAL FANTASY VII as sold today (Steam), "
            + "unpatched: pick the game's main folder, \"FINAL FANTASY VII Steam Edition\" on Steam "
            + "(the one that holds \"ff7\"). No patch or older version is needed; patched game files "
            + "and the 2013 release are not supported yet";

    /** The game's files a complete install has, under data/. Checked before
     *  launching and after an import. */
    static final String[] REQUIRED = {
            "field/char.lgp", "field/flevel.lgp",
            "battle/battle.lgp", "battle/magic.lgp",
            "menu/menu_us.lgp",
            "minigame/chocobo.lgp",
            "minigame/condor.lgp",
            "wm/world_us.lgp",
            "cd/moviecam.lgp",
            "sound/audio.fmt", "sound/audio.dat",
    };

    boolean analogControls;
    boolean crtFilter;
    boolean openGl;
    /**
     * Zero or less means no choice by the user; writeFfnxToml then applies maxScale.
     */
    int resolutionScale;
    boolean steamAchievements;
    /**
     * 1 is English in LANGUAGES.
     */
    int gameLanguage = 1;
    final Context ctx;
    final File files;      // the app's file root (see Storage)
    final File game;       // the imported game's folder

    GameInstall(Context ctx) {
        this.ctx = ctx;
        files = Storage.root(ctx);
        game = new File(files, "game");
    }

    boolean hasGame() {
        // Only a quick check for an import; missingFiles is the full check of REQUIRED.
        return new File(game, "ff7_en.exe").isFile() && new File(game, "data/field").isDirectory();
    }

    /** Which of REQUIRED the imported copy lacks ("data/"-prefixed, as shown to the
     *  user). Looks files up case-insensitively. */
    List<String> missingFiles() {
        List<String> missing = new ArrayList<>();
        for (String rel : REQUIRED) {
            File f = new File(game, "data");
            l:
            for (String part : rel.split("/")) {
                // The exact name is tried first; only when it is absent is the folder listed for a
                // name that differs only in case.
                File direct = new File(f, part);
                if (direct.exists()) {
                    f = direct;
                    continue;
                }
                // list() is null when f is not a readable directory; then the direct path is kept,
                // so the isFile check fails.
                String[] kids = f.list();
                if (kids != null) {
                    for (String k : kids)
                        if (k.equalsIgnoreCase(part)) {
                            f = new File(f, k);
                            continue l;
                        }
                }
                f = direct;
            }
            // A directory or an empty file at the path counts as missing.
            if (!f.isFile() || f.length() == 0)
                missing.add("data/" + rel);
        }
        return missing;
    }

    /** Explanation naming the missing files (null when the copy is complete). */
    String missingMessage() {
        List<String> missing = missingFiles();
        if (missing.isEmpty())
            return null;
        return "Some of the game's files are missing from the imported copy, so it can't start: "
                + String.join(", ", missing)
                + ".\n\nThe copy may have been cut short, or the folder picked holds an incomplete install. "
                + "Check that the game is fully installed (in Steam or GameNative: verify the game files), "
                + "then import it again: Game files → Import again from another folder.";
    }

    /** Copies a stream to a file through a ".part" file that replaces it at the end. */
    private static void copy(InputStream in, File dest) throws IOException {
        // dest is touched only after the whole stream has been written to the .part file, so a
        // read error leaves the previous dest in place.
        File tmp = new File(dest.getPath() + ".part");
        dest.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(tmp)) {
            byte[] buf = new byte[1 << 20];
            while (true) {
                int n = in.read(buf);
                if (n <= 0)
                    break;
                out.write(buf, 0, n);
            }
        }
        // File.renameTo is not guaranteed to replace an existing file, so dest is removed first.
        // Between the two steps neither file exists.
        if (dest.exists() && !dest.delete())
            throw new IOException("cannot replace " + dest);
        if (!tmp.renameTo(dest))
            throw new IOException("cannot write " + dest);
    }

    interface Progress {
        void update(String step);
    }

    /** SHA-1 of the ff7_en.exe the game is built from. */
    static final String RETAIL_SHA1 = "ac306ae92615af75ff36bba6347c67ca1284151d";
    /** SHA-1 of that file after a text-mode transfer changed its line endings. */
    static final String TEXT_MODE_SHA1 = "31fe8ea66cc70fe01b75b07cce0060bfd0d6347b";

    /** Game language number, name and folder code (data/lang-<code>). */
    static final String[][] LANGUAGES = {{"1", "English", "en"}, {"2", "Fran\u00e7ais", "fr"},
            {"3", "Deutsch", "de"}, {"4", "Espa\u00f1ol", "es"}};

    /** Folder names the scan for the game files does not descend into. */
    private static final Set<String> SKIP = new HashSet<>(Arrays.asList(
            "data", "movies", "music", "music_ogg",
            "shaders", "mods", "direct", "textures",
            "voice", "sfx", "ambient",
            "redist", "__support", "_commonredist",
            "lang-en", "lang-fr", "lang-de", "lang-es", "lang-ja"));

    /** Imports the game from a SAF tree: finds ff7_en and the data folder, checks
     *  the executable's SHA-1 and copies both into {@link #game}. Returns a message
     *  explaining why the import failed, or null on success. */
    String importGame(Uri tree, Progress progress) throws IOException {
        String rootId = DocumentsContract.getTreeDocumentId(tree);
        List<Doc> exes = new ArrayList<>();
        List<String> exeNames = new ArrayList<>();
        // The known paths are tried before the scan, so their hits come first, and the first
        // candidate with the retail SHA-1 wins. exes and exeNames are always appended together, so
        // index i names the same file in both.
        for (String[] p : new String[][]{
                {"ff7", "resources", "ff7_1.02", "ff7_en"},
                {"resources", "ff7_1.02", "ff7_en"},
                {"ff7_en.exe"},
                {"ff7_en"}}) {
            Doc d = path(tree, rootId, p);
            if (d != null) {
                exes.add(d);
                exeNames.add(String.join("/", p));
            }
        }
        List<Doc> datas = new ArrayList<>();
        for (String[] p : new String[][]{
                {"ff7", "workingdir", "data"},
                {"workingdir", "data"},
                {"data"}}) {
            Doc d = path(tree, rootId, p);
            if (d != null)
                datas.add(d);
        }
        progress.update("Looking for the game files");
        // also search the whole folder, not only the known paths
        scan(tree, rootId, "", 0, exes, exeNames, datas);
        if (exes.isEmpty())
            return "no ff7_en game file was found in this folder (Steam keeps it in ff7/resources/ff7_1.02). " + WHICH_FOLDER;
        if (datas.isEmpty())
            return "the game's data folder (with field, menu, ...) was not found in this folder. " + WHICH_FOLDER;
        // The first data folder found is used: known paths in their order, then scan order. Any
        // others are ignored.
        Doc data = datas.get(0);
        game.mkdirs();
        // Take the first executable with the expected SHA-1; the others are named
        // in the error message when none matches.
        progress.update("Checking ff7_en");
        // Each candidate is copied over the same ".new" file, so an ff7_en.exe already imported
        // survives a failed check.
        File exe = new File(game, "ff7_en.exe.new");
        StringBuilder found = new StringBuilder();
        Set<String> copied = new HashSet<>();
        boolean ok = false;
        boolean textMode = false;
        for (int i = 0; i < exes.size() && !ok; i++) {
            // The known paths and the scan can report the same document; its document id is used
            // to copy and hash it only once.
            if (!copied.add(exes.get(i).id))
                continue;                   // the same document found twice
            copyDoc(tree, exes.get(i).id, exe);
            String h = GameBuild.sha1(exe);
            ok = RETAIL_SHA1.equals(h);
            // Recorded even if a later candidate matches; it is only read when none does.
            if (TEXT_MODE_SHA1.equals(h))
                textMode = true;
            if (!ok)
                found.append(found.length() > 0 ? ", " : "")
                        .append(exeNames.get(i)).append(" (SHA-1 ").append(h, 0, 12).append("…)");
        }
        if (!ok) {
            exe.delete();
            if (textMode)
                return "ff7_en here is the right file, but it was damaged while being copied: it was sent "
                        + "as text, which changes its line endings (FTP programs such as FileZilla do this "
                        + "to files without an extension). Copy the game folder again in binary mode "
                        + "(FileZilla: Transfer > Transfer type > Binary), or over USB, then import again";
            return "none of the game files found here is the one the game is built from: "
                    + found + ". " + WHICH_FOLDER
                    + " (If you have the game from another store, please report these names and numbers.)";
        }
        File dest = new File(game, "ff7_en.exe");
        dest.delete();
        if (!exe.renameTo(dest))
            throw new IOException("cannot write " + dest);
        // The executable is already in place when data is copied; an exception during this copy
        // leaves it there.
        copyTree(tree, data.id, new File(game, "data"), progress, "data");
        // Runs on the freshly copied window.bin files, before the completeness check.
        fixFontWidths();
        List<String> missing = missingFiles();
        if (!missing.isEmpty())
            return "the game's data folder here is incomplete, these files are missing: "
                    + String.join(", ", missing)
                    + ". Check that the game is fully installed (in Steam or GameNative: verify the game files), then import again";
        return null;
    }

    /** Recursive scan for the game anywhere under the picked folder: ff7_en(.exe)
     *  files and data/ folders. Folders named in SKIP are not walked, nor anything
     *  deeper than 5 levels. */
    private void scan(Uri tree, String id, String rel, int depth,
                      List<Doc> exes, List<String> exeNames, List<Doc> datas) {
        // depth is 0 at the picked folder, so folders at depth 6 are never listed.
        if (depth > 5)
            return;
        for (Doc d : children(tree, id)) {
            String n = d.name.toLowerCase(Locale.ROOT);
            String path = rel.isEmpty() ? d.name : rel + "/" + d.name;
            if (d.dir) {
                // A folder named data is never descended into, whether or not it holds field or
                // lang-en.
                if (n.equals("data")) {
                    // the game's data folder holds field/ or lang-en/
                    for (Doc k : children(tree, d.id))
                        if (k.dir && (k.name.toLowerCase(Locale.ROOT).equals("field")
                                || k.name.toLowerCase(Locale.ROOT).equals("lang-en"))) {
                            datas.add(d);
                            break;
                        }
                } else if (!SKIP.contains(n))
                    scan(tree, d.id, path, depth + 1, exes, exeNames, datas);
            } else if (n.equals("ff7_en") || n.equals("ff7_en.exe")) {
                exes.add(d);
                exeNames.add(path);
            }
        }
    }

    private void copyTree(Uri tree, String id, File dest, Progress progress, String where) throws IOException {
        dest.mkdirs();
        for (Doc d : children(tree, id)) {
            String n = d.name.toLowerCase(Locale.ROOT);
            // of the data/lang-* folders, only en, fr, de and es are copied
            if (where.equals("data") && d.dir && n.startsWith("lang-")
                    && !Arrays.asList("lang-en", "lang-fr", "lang-de", "lang-es").contains(n))
                continue;
            File f = new File(dest, d.name);
            if (d.dir)
                copyTree(tree, d.id, f, progress, where + "/" + d.name);
            else {
                progress.update("Copying " + where + "/" + d.name);
                copyDoc(tree, d.id, f);
            }
        }
    }

    /** One document of the tree to a plain file. */
    private void copyDoc(Uri tree, String id, File dest) throws IOException {
        Uri self = DocumentsContract.buildDocumentUriUsingTree(tree, id);
        try (InputStream in = ctx.getContentResolver().openInputStream(self)) {
            if (in == null)
                throw new IOException("cannot read " + id);
            copy(in, dest);
        }
    }

    private static final class Doc {
        String id, name;
        boolean dir;
    }

    private List<Doc> children(Uri tree, String id) {
        List<Doc> out = new ArrayList<>();
        Uri cu = DocumentsContract.buildChildDocumentsUriUsingTree(tree, id);
        String[] cols = {DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE};
        try (Cursor c = ctx.getContentResolver().query(cu, cols, null, null, null)) {
            // A null cursor gives an empty list, so a folder that can't be queried looks empty.
            while (c != null && c.moveToNext()) {
                Doc d = new Doc();
                d.id = c.getString(0);
                d.name = c.getString(1);
                // A document counts as a folder only by its MIME type.
                d.dir = DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(2));
                out.add(d);
            }
        }
        return out;
    }

    /**
     * If two names differ only in case, the first one in the provider's listing is returned.
     */
    private Doc child(Uri tree, String id, String name) {
        for (Doc d : children(tree, id))
            if (d.name.equalsIgnoreCase(name))
                return d;
        return null;
    }

    private Doc path(Uri tree, String id, String... parts) {
        Doc d = null;
        for (String p : parts) {
            d = child(tree, id, p);
            if (d == null)
                return null;
            id = d.id;
        }
        return d;
    }

    /** A mod file picked in a file dialog: copied into {@code dir}. */
    File importFile(Uri uri, File dir) throws IOException {
        ContentResolver cr = ctx.getContentResolver();
        // Used when the provider gives no display name.
        String name = "mod.iro";
        try (Cursor c = cr.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null)
                name = c.getString(0);
        }
        File dest = new File(dir, new File(name).getName()); // strip any path components
        try (InputStream in = cr.openInputStream(uri)) {
            if (in == null)
                throw new IOException("cannot read " + uri);
            copy(in, dest);
        }
        return dest;
    }

    /** A folder picked in SAF: copied into {@code dir} (a mod folder). */
    File importFolder(Uri tree, File dir, Progress progress) throws IOException {
        String rootId = DocumentsContract.getTreeDocumentId(tree);
        String name = "mod";
        try (Cursor c = ctx.getContentResolver()
                .query(DocumentsContract.buildDocumentUriUsingTree(tree, rootId),
                        new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null)
                name = c.getString(0);
        }
        File dest = new File(dir, name);
        copyTree(tree, rootId, dest, progress, name);
        return dest;
    }

    /** Copies the bundled FFNx runtime into the game folder, once per app
     *  install or update (the .ffnx-runtime marker holds the package's update
     *  time), and the mods' 7thHeaven.var. */
    void installRuntime() throws IOException {
        // If the package lookup fails the stamp is 0, and the marker still records it, so the copy
        // is skipped until the lookup gives another value.
        long stamp = 0;
        try {
            stamp = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).lastUpdateTime;
        } catch (Exception ignore) {
        }
        File marker = new File(game, ".ffnx-runtime");
        String expect = Long.toString(stamp);
        if (marker.isFile() && expect.equals(new String(readAll(new FileInputStream(marker)),
                StandardCharsets.UTF_8)))
            return;
        game.mkdirs();
        copyAssets(ctx.getAssets(), "ffnx", game);
        File mods = new File(files, "mods");
        mods.mkdirs();
        try (InputStream in = ctx.getAssets().open("modsdata/7thHeaven.var")) {
            copy(in, new File(mods, "7thHeaven.var"));
        }
        // The marker is written last, so an interrupted copy is repeated on the next call.
        try (OutputStream o = new FileOutputStream(marker)) {
            o.write(expect.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The tree as shipped: every file, recursively. */
    private static void copyAssets(AssetManager am, String src, File dest) throws IOException {
        String[] kids = am.list(src);
        // A leaf with no listed children is treated as a file and opened.
        if (kids == null || kids.length == 0) {
            // FFNx.toml is installed as FFNx.template.toml, the base writeFfnxToml reads
            dest = src.endsWith("FFNx.toml") ? new File(dest.getParentFile(), "FFNx.template.toml") : dest;
            try (InputStream in = am.open(src)) {
                copy(in, dest);
            }
            return;
        }
        dest.mkdirs();
        for (String k : kids)
            copyAssets(am, src + "/" + k, new File(dest, k));
    }

    /** In each language's kernel/window.bin, sets the width kept in the low five
     *  bits of the font bytes at {@link #WIDE} from 8 to 11. */
    void fixFontWidths() {
        for (String l : new String[]{"en", "fr", "de", "es"}) {
            File bin = new File(game, "data/lang-" + l + "/kernel/window.bin");
            if (!bin.isFile())
                continue;
            try {
                fixFontWidths(bin);
            } catch (IOException e) {
                Log.w("FF7Launcher", "window.bin " + l + ": " + e);
            }
        }
    }

    /**
     * The file is read as sections, each with a 6-byte header whose first two bytes are the
     * little-endian length of the gzip data that follows. Only the third section is unpacked and
     * changed. Any length that runs past the end of the file stops the method with window.bin left
     * untouched.
     */
    static void fixFontWidths(File bin) throws IOException {
        byte[] whole = readAll(new FileInputStream(bin));
        int pos = 0;                                    // skip the first two sections
        for (int sec = 0; sec < 2; sec++) {
            if (pos + 6 > whole.length)
                return;
            // Skips a section: header bytes 0x34 0x12 give length 0x1234 = 4660, so the next
            // section starts 4666 bytes further on.
            pos += (whole[pos] & 0xff | (whole[pos + 1] & 0xff) << 8) + 6;
        }
        if (pos + 6 > whole.length)
            return;
        int inLen = whole[pos] & 0xff | (whole[pos + 1] & 0xff) << 8;
        if (pos + 6 + inLen > whole.length)
            return;
        byte[] text;
        try (GZIPInputStream z = new GZIPInputStream(new ByteArrayInputStream(whole, pos + 6, inLen))) {
            text = readAll(z);
        }
        boolean changed = false;
        for (int o : WIDE) {
            // A section too short for any offset aborts the whole change, including offsets
            // already edited in memory.
            if (o >= text.length)
                return;
            byte b = text[o];
            // Only a width of exactly 8 is changed. A second run finds 11, leaves changed false
            // and does not rewrite the file.
            if ((b & 31) == 8) {
                // Keeps the top three bits and replaces the low five: 0x48 becomes 0x4B.
                text[o] = (byte) ((b & 0xe0) | 11);
                changed = true;
            }
        }
        if (!changed)
            return;
        ByteArrayOutputStream zb = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(zb)) {
            z.write(text);
        }
        byte[] out = zb.toByteArray();
        // The new length has to fit the two-byte header field; if it doesn't, the file is left as
        // it was.
        if (out.length > 0xffff)
            return;
        ByteArrayOutputStream nw = new ByteArrayOutputStream();
        nw.write(whole, 0, pos);
        nw.write(out.length & 0xff);
        nw.write(out.length >> 8);
        nw.write(whole, pos + 2, 4);                   // the rest of the section header verbatim
        nw.write(out, 0, out.length);
        nw.write(whole, pos + 6 + inLen, whole.length - (pos + 6 + inLen)); // following sections verbatim
        File tmp = new File(bin.getPath() + ".new");
        try (OutputStream o = new FileOutputStream(tmp)) {
            o.write(nw.toByteArray());
        }
        // window.bin is only replaced once the whole new file is on disk; on failure the .new file
        // is removed and the old one stays.
        if (!tmp.renameTo(bin)) {
            tmp.delete();
            throw new IOException("cannot replace " + bin);
        }
    }

    /** Offsets of the font bytes fixFontWidths widens. */
    private static final int[] WIDE = {45, 55, 77, 87};


    static String languageCode(int language) {
        for (String[] l : LANGUAGES)
            if (Integer.parseInt(l[0]) == language)
                return l[2];
        // An unknown language number falls back to the English folder code.
        return "en";
    }

    /** Whether the imported game has the data/lang-<code> folder of this language. */
    boolean hasLanguage(int language) {
        for (String[] l : LANGUAGES)
            if (Integer.parseInt(l[0]) == language)
                return new File(game, "data/lang-" + l[2]).isDirectory();
        return false;
    }

    /** FFNx.toml: the template with the user's options set, then the FFNx options
     *  of the enabled mods (applied from the last mod to the first, so an earlier
     *  mod wins), then the resolution scale, capped by {@code maxScale}. */
    void writeFfnxToml(int fpsLimiter, boolean speedhack, int aspect, boolean fps,
                       List<ModLibrary.Mod> mods, int maxScale) throws IOException {
        File src = new File(game, "FFNx.template.toml");
        String toml = new String(readAll(new FileInputStream(src)), StandardCharsets.UTF_8);
        toml = set(toml, "renderer_backend", openGl ? "1" : "5");
        toml = set(toml, "fullscreen", "true");
        // with the speedhack on, the FPS limiter goes no higher than 3
        toml = set(toml, "ff7_fps_limiter", Integer.toString(speedhack && fpsLimiter > 3 ? 3 : fpsLimiter));
        toml = set(toml, "speedhack_min", speedhack ? "2.0" : "1.0");
        toml = set(toml, "show_fps", fps ? "true" : "false");
        toml = set(toml, "crt_filter", crtFilter ? "true" : "false");
        toml = set(toml, "show_version", "false");
        toml = set(toml, "show_renderer_backend", "false");
        toml = set(toml, "enable_steam_achievements", steamAchievements ? "true" : "false");
        toml = set(toml, "trace_achievement", steamAchievements ? "true" : "false");
        // a language whose folder this install lacks falls back to English
        toml = set(toml, "game_language", Integer.toString(hasLanguage(gameLanguage) ? gameLanguage : 1));
        toml = set(toml, "aspect_ratio", Integer.toString(aspect));
        toml = set(toml, "enable_uncrop", aspect != 0 ? "true" : "false");
        if (analogControls) {
            toml = set(toml, "enable_analogue_controls", "true");
            toml = set(toml, "enable_auto_run", "true");
        }
        // Mod options are applied after the user's options, so a mod can override any key set
        // above, except the resolution scale handled below.
        for (int i = mods.size() - 1; i >= 0; i--) {
            ModLibrary.Mod m = mods.get(i);
            if (!m.enabled || m.error != null)
                continue;
            for (String[] kv : m.ffnx)
                if (m.optionsMatch(kv.length > 2 ? kv[2] : null))
                    toml = set(toml, kv[0], tomlValue(kv[1]));
        }
        // The user's scale wins; otherwise the scale set so far is capped by maxScale
        // (and set to it when there is none).
        if (resolutionScale > 0)
            toml = set(toml, "internal_resolution_scale", Integer.toString(resolutionScale));
        else if (maxScale > 0) {
            // Only an integer value is read. With no match, c is 0 and maxScale is written. For
            // example, 4 with maxScale 2 becomes 2, while 1 stays 1.
            Matcher cur = Pattern.compile("(?m)^internal_resolution_scale\\s*=\\s*(\\d+)").matcher(toml);
            int c = cur.find() ? Integer.parseInt(cur.group(1)) : 0;
            if (c == 0 || c > maxScale)
                toml = set(toml, "internal_resolution_scale", Integer.toString(maxScale));
        }
        // Rebuilt from the template each time, so an earlier FFNx.toml never affects the next one.
        File out = new File(game, "FFNx.toml");
        try (OutputStream o = new FileOutputStream(out)) {
            o.write(toml.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Writes the battle window mode to companion.txt. */
    void writeCompanion(String mode) throws IOException {
        try (OutputStream o = new FileOutputStream(new File(files, "companion.txt"))) {
            o.write(("battlewindows=" + mode + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The boosters file, one assignment per line. */
    void writeBoosters(int speed, boolean encountersOff, boolean battle, boolean motion,
                       boolean anywhere, int gil, int exp, int ap, boolean autofire, int rumble) throws IOException {
        StringBuilder s = new StringBuilder();
        s.append("speed=").append(speed).append('\n');
        s.append("encounters=").append(encountersOff ? "off" : "on").append('\n');
        s.append("battle=").append(battle ? "on" : "off").append('\n');
        s.append("frameskip=").append(motion ? "on" : "off").append('\n');
        s.append("saveanywhere=").append(anywhere ? "on" : "off").append('\n');
        s.append("gil=").append(gil).append('\n');
        s.append("exp=").append(exp).append('\n');
        s.append("ap=").append(ap).append('\n');
        s.append("autofire=").append(autofire ? "on" : "off").append('\n');
        s.append("rumble=").append(rumble).append('\n');
        try (OutputStream o = new FileOutputStream(new File(files, "boosters.txt"))) {
            o.write(s.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Writes quickboot.txt; an empty or null spot deletes the file. */
    void writeQuickboot(String spot) throws IOException {
        File f = new File(files, "quickboot.txt");
        if (spot == null || spot.isEmpty()) {
            if (f.exists() && !f.delete())
                throw new IOException("cannot remove " + f);
            return;
        }
        try (OutputStream o = new FileOutputStream(f)) {
            o.write(spot.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** An integer or decimal number, optionally negative. */
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

    /** A mod option written as text -> the TOML value it stands for: numbers,
     *  booleans, arrays and quoted strings pass through, a comma list becomes a
     *  TOML array, anything else a quoted string. */
    private static String tomlValue(String v) {
        String t = v.trim();
        // Numbers and booleans are lowercased, so "TRUE" becomes true; numbers are unchanged.
        if (NUMBER.matcher(t).matches() || t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false"))
            return t.toLowerCase(Locale.ROOT);
        // Passed on as written, with no check that the text is valid TOML.
        if (t.startsWith("[") || t.startsWith("\""))
            return t;
        if (t.contains(",")) {
            StringBuilder arr = new StringBuilder("[");
            // Each part is trimmed and converted on its own: "1, yes" gives [1, "yes"].
            for (String p : t.split(","))
                arr.append(arr.length() > 1 ? ", " : "").append(tomlValue(p));
            return arr.append("]").toString();
        }
        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // doubled.
        return "\"" + t.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** Set key = value in the TOML text, replacing the key's first line;
     *  keys not in it are appended. */
    private static String set(String toml, String key, String value) {
        // Pattern.quote makes dots in keys literal, and (?m) anchors ^ and $ at each line. The
        // whole line is replaced, so a trailing comment on it is lost.
        Matcher m = Pattern.compile("(?m)^" + Pattern.quote(key) + "\\s*=.*$").matcher(toml);
        if (m.find())
            return m.replaceFirst(Matcher.quoteReplacement(key + " = " + value));
        // Appended at the end of the text; in TOML an appended key belongs to the last table
        // header above it.
        return toml + "\n" + key + " = " + value + "\n";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // Closes the stream it is given, so callers pass a freshly opened one.
        try (InputStream s = in) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            int n;
            while ((n = s.read(buf)) > 0)
                o.write(buf, 0, n);
            return o.toByteArray();
        }
    }

}
