package com.velrilix;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.system.OsConstants;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Problem reports: a zip with a summary of the app and device, the logs, logcat,
 * the last native crash trace and, if asked for, the saves and newest save state.
 */
final class Reports
{
	private Reports() {}

	/**
	 * Base address of the new-issue page; issueUrl appends the label and body to it as query
	 * parameters.
	 */
	static final String ISSUES = "https://github.com/example-dev/ff7-recomp-android/issues/new";

	// Logs larger than this keep only their end.
	private static final long MAX_LOG = 16 << 20;

	/** The game's .ff7 save files, sorted by name. */
	static List<File> saves(Context ctx)
	{
		List<File> out = new ArrayList<>();
		// listFiles gives null when the folder is missing or is not a folder, so the result is
		// then an empty list.
		File[] kids = new File(Storage.root(ctx), "game/save").listFiles();

		if (kids != null)
			for (File f : kids)
				if (f.isFile() && f.getName().toLowerCase(Locale.ROOT).endsWith(".ff7"))
					out.add(f);

		// Plain String ordering is case-sensitive, so uppercase names sort before lowercase ones,
		// while the suffix test above ignores case.
		out.sort((a, b) -> a.getName().compareTo(b.getName()));

		return out;
	}

	/** The most recently modified save state, or null if there is none. */
	static File latestState(Context ctx)
	{
		File[] kids = new File(Storage.root(ctx), "savestates").listFiles();
		File best = null;

		// The suffix test here is case-sensitive, unlike in saves. The comparison is strict, so on
		// equal modification times the file listed first is kept.
		if (kids != null)
			for (File f : kids)
				if (f.isFile() && f.getName().endsWith(".ff7s")
					&& (best == null || f.lastModified() > best.lastModified()))
					best = f;
		return best;
	}

	/**
	 * How the game process last ended, with the time; null before API 30 or
	 * when the system recorded no exit of the game process.
	 */
	static String lastGameExit(Context ctx)
	{
		// ApplicationExitInfo exists only from API 30.
		if (Build.VERSION.SDK_INT < 30)
			return null;

		// exits lists newest first, so the first entry whose process name ends in ":game" is that
		// process's latest exit, and other processes of the app are skipped. The result joins the
		// reason text from reason with the day, month and time.
		for (ApplicationExitInfo e : exits(ctx))
			if (e.getProcessName().endsWith(":game"))
				return reason(e) + ", "
					+ new SimpleDateFormat("d MMM HH:mm", Locale.US).format(new Date(e.getTimestamp()));
		return null;
	}

	/**
	 * Write the report zip into cacheDir/reports, which is emptied first, and
	 * return it. Saves and the newest save state are added only when asked for.
	 */
	static File build(Context ctx, boolean sendSaves, boolean sendStates) throws IOException
	{
		// Old reports are deleted so that the cache holds only the zip being built. mkdirs comes
		// after this step so that it also covers the first run, when the folder does not exist
		// yet.
		File dir = new File(ctx.getCacheDir(), "reports");
		File[] leftovers = dir.listFiles();

		if (leftovers != null)
			for (File old : leftovers)
				old.delete();
		dir.mkdirs();

		// The stamp has minute resolution, so two builds in the same minute share one name; the
		// folder has just been emptied, so they do not collide.
		String stamp = new SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(new Date());
		File zip = new File(dir, "VelriLix-report-" + stamp + ".zip");
		File root = Storage.root(ctx);

		// Closing the stream writes the zip's central directory, so the file is complete only
		// after this block. An IOException from any entry propagates out of build.
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip)))
		{
			put(z, "report.txt", summary(ctx).getBytes(StandardCharsets.UTF_8));

			// Each listed file is added only if it exists. Slashes become underscores so that
			// nested files sit flat in logs/: for example, game/FFNx.log becomes
			// logs/game_FFNx.log. Each file keeps at most its last MAX_LOG (16 MB) of bytes.
			for (String name : new String[] {"ff7.log", "ff7.prev.log", "build.log", "boosters.txt",
											 "env.txt", "quickboot.txt", "companion.txt",
											 "mods/profile.xml",
											 "game/FFNx.log", "game/APP.LOG", "game/FFNx.toml"})
			{
				File f = new File(root, name);

				if (f.isFile())
					putFile(z, "logs/" + name.replace('/', '_'), f, MAX_LOG);
			}

			// logcat never throws; when it fails, this entry holds the error text instead of the
			// log.
			put(z, "logcat.txt", logcat());

			// Trace of the newest native crash, when the system kept one.
			byte[] trace = lastTombstone(ctx);

			// trace is null before API 31 and when no native crash was recorded.
			if (trace != null)
				put(z, "tombstone.pb", trace);

			// Saves are copied whole, because Long.MAX_VALUE is never exceeded as a cap.
			if (sendSaves)
				for (File f : saves(ctx))
					putFile(z, "saves/" + f.getName(), f, Long.MAX_VALUE);

			// Only the single newest state by modification time is added, not every slot.
			File keep = sendStates ? latestState(ctx) : null;

			if (keep != null)
				putFile(z, "savestates/" + keep.getName(), keep, Long.MAX_VALUE);
		}
		return zip;
	}

	/**
	 * Copy the finished zip into the public Downloads folder; IS_PENDING keeps
	 * it hidden until it is written whole.
	 */
	static Uri toDownloads(Context ctx, File zip) throws IOException
	{
		// MediaStore.Downloads and RELATIVE_PATH are available from API 29.
		ContentValues v = new ContentValues();

		v.put(MediaStore.Downloads.DISPLAY_NAME, zip.getName());
		v.put(MediaStore.Downloads.MIME_TYPE, "application/zip");
		v.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
		// IS_PENDING 1 keeps the entry hidden from other apps until it is cleared after the copy.
		v.put(MediaStore.Downloads.IS_PENDING, 1);

		Uri uri = ctx.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);

		// insert gives null when the provider could not create the entry.
		if (uri == null)
			throw new IOException("Downloads is not available");

		// Both streams are closed at the end of this block, which flushes the copy before
		// IS_PENDING is cleared.
		try (OutputStream out = ctx.getContentResolver().openOutputStream(uri);
			 InputStream in = new FileInputStream(zip))
		{
			if (out == null)
				throw new IOException("Downloads is not available");
			copy(in, out, Long.MAX_VALUE);
		}

		// The values are cleared so that the update changes IS_PENDING alone.
		v.clear();
		v.put(MediaStore.Downloads.IS_PENDING, 0);
		ctx.getContentResolver().update(uri, v, null, null);

		return uri;
	}

	/** Link to a new issue, labelled as a bug, with the device details filled in. */
	static Uri issueUrl(Context ctx)
	{
		// The body is Markdown. The HTML comments are hints that stay hidden in the rendered
		// issue.
		String body = "**What happened**\n<!-- What you did, what you expected, what you saw instead. -->\n\n\n"
			+ "**Device**\n- Device and chip: " + device()
			+ "\n- Android version: " + Build.VERSION.RELEASE
			+ "\n- VelriLix version: " + version(ctx)
			+ "\n\n**Report**\n"
			+ "<!-- Drag the VelriLix-report zip from your Downloads folder here. -->\n\n";

		// appendQueryParameter percent-encodes the body, including its newlines and spaces.
		return Uri.parse(ISSUES).buildUpon()
			.appendQueryParameter("labels", "bug")
			.appendQueryParameter("body", body)
			.build();
	}

	/** Plain-text overview of the app, device, storage, settings and recent process exits. */
	static String summary(Context ctx)
	{
		StringBuilder s = new StringBuilder();

		s.append("VelriLix problem report, ")
			.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(new Date())).append("\n\n");

		s.append("App: ").append(version(ctx)).append("\n");
		s.append("Device: ").append(device()).append(" (").append(Build.DEVICE).append(")\n");
		s.append("Android: ").append(Build.VERSION.RELEASE)
			.append(" (API ").append(Build.VERSION.SDK_INT).append("), ")
			.append(Build.FINGERPRINT).append("\n");
		s.append("ABIs: ").append(String.join(", ", Build.SUPPORTED_ABIS)).append("\n");

		s.append("RAM: ");
		{
			// getMemoryInfo fills totalMem and availMem in bytes, and ">> 20" turns them into MB:
			// for example, 8589934592 >> 20 = 8192. The two memory classes are already in MB.
			ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(memInfo);

			s.append(memInfo.totalMem >> 20).append(" MB, ")
				.append(memInfo.availMem >> 20).append(" MB free; Java heap ")
				.append(am.getMemoryClass()).append("/").append(am.getLargeMemoryClass()).append(" MB\n");
		}

		s.append("Screen: ");
		{
			DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();

			s.append(metrics.widthPixels).append("x").append(metrics.heightPixels)
				.append(", ").append(metrics.densityDpi).append(" dpi\n");
		}

		File root = Storage.root(ctx);

		// getUsableSpace is in bytes, so ">> 20" gives MB here too.
		s.append("Files: ").append(root.getAbsolutePath())
			.append(Storage.onSd(ctx) ? " (SD card)" : "").append(", ")
			.append(root.getUsableSpace() >> 20).append(" MB free\n");
		{
			// Only the number of entries is reported, as a quick sign that the game folder is in
			// place. A null listing is shown as "missing".
			File[] all = new File(root, "game").listFiles();

			s.append("Game folder: ").append(all == null ? "missing" : all.length + " entries").append("\n");
		}

		// Only the launcher preferences that count as settings, sorted by key.
		{
			// The TreeMap copy sorts the preferences by key. TestControl.isSetting decides which
			// keys are printed, so other launcher keys stay out of the report.
			SharedPreferences prefs = ctx.getSharedPreferences("launcher", Context.MODE_PRIVATE);
			TreeMap<String, Object> settings = new TreeMap<>(prefs.getAll());

			s.append("\nSettings:\n");
			for (String key : settings.keySet())
				if (TestControl.isSetting(key))
					s.append("  ").append(key).append(" = ").append(settings.get(key)).append("\n");
		}

		s.append("\nHow this app's processes ended (newest first):\n");

		if (Build.VERSION.SDK_INT >= 30)
		{
			List<ApplicationExitInfo> all = exits(ctx);

			// When the list is empty the loop below adds nothing, so this line is the section's
			// only content.
			if (all.isEmpty())
				s.append("  none recorded\n");

			// One formatter is reused for every line of the loop.
			SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US);

			for (ApplicationExitInfo e : all)
			{
				s.append("  ").append(df.format(new Date(e.getTimestamp()))).append("  ")
					.append(e.getProcessName()).append(": ")
					.append(reason(e)).append(", status ").append(e.getStatus());

				if (e.getDescription() != null)
					s.append(" (").append(e.getDescription()).append(")");
				// getPss is in KB, so ">> 10" gives MB: for example, 524288 KB becomes 512 MB.
				s.append(", ").append(e.getPss() >> 10).append(" MB\n");
			}
		}
		else
			s.append("  (Android 11 and later only)\n");

		return s.toString();
	}

	static String version(Context ctx)
	{
		try
		{
			// Any failure yields "?", so the summary and the issue text can still be built.
			PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);

			return info.versionName + " (" + info.getLongVersionCode() + ")";
		}
		catch (Exception unused)
		{
			return "?";
		}
	}

	static String device()
	{
		String s = Build.MANUFACTURER + " " + Build.MODEL;

		// The SoC fields exist from API 31; older versions fall back to Build.HARDWARE.
		if (Build.VERSION.SDK_INT >= 31)
			return s + ", " + Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL;
		else
			return s + ", " + Build.HARDWARE;
	}

	/** The system's record of how this app's processes ended, newest first, at most 12. */
	private static List<ApplicationExitInfo> exits(Context ctx)
	{
		// Returning an empty list lets callers loop over the result without their own version
		// check.
		if (Build.VERSION.SDK_INT < 30)
			return new ArrayList<>();

		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);

		try
		{
			// A pid of 0 asks for every process of the package, and 12 caps the list. Any
			// exception gives an empty list instead.
			return am.getHistoricalProcessExitReasons(ctx.getPackageName(), 0, 12);
		}
		catch (Exception ignored)
		{
			return new ArrayList<>();
		}
	}

	private static String reason(ApplicationExitInfo e)
	{
		// The reason codes become short phrases. The default branch prints the raw code, so
		// reasons not listed here still show.
		switch (e.getReason())
		{
			case ApplicationExitInfo.REASON_EXIT_SELF:
				return "closed itself";
			case ApplicationExitInfo.REASON_SIGNALED:
				// For REASON_SIGNALED the status holds the signal number. SIGKILL gets its own
				// wording; any other signal shows its number.
				return e.getStatus() == OsConstants.SIGKILL
					? "stopped from outside (signal 9)" : "stopped by signal " + e.getStatus();
			case ApplicationExitInfo.REASON_LOW_MEMORY:
				return "closed for low memory";
			case ApplicationExitInfo.REASON_CRASH:
				return "crashed (Java)";
			case ApplicationExitInfo.REASON_CRASH_NATIVE:
				return "crashed (native)";
			case ApplicationExitInfo.REASON_ANR:
				return "stopped responding";
			case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
				return "failed to start";
			case ApplicationExitInfo.REASON_PERMISSION_CHANGE:
				return "closed for a permission change";
			case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
				return "closed for using too much";
			case ApplicationExitInfo.REASON_USER_REQUESTED:
				return "closed by the user";
			case ApplicationExitInfo.REASON_USER_STOPPED:
				return "force-stopped";
			case ApplicationExitInfo.REASON_DEPENDENCY_DIED:
				return "closed with another process";
			default:
				return "ended (reason " + e.getReason() + ")";
		}
	}

	/** The trace of the newest native crash, up to 8 MB; null if it cannot be had. */
	private static byte[] lastTombstone(Context ctx)
	{
		// Native crash traces are read only from API 31.
		if (Build.VERSION.SDK_INT < 31)
			return null;

		for (ApplicationExitInfo e : exits(ctx))
		{
			// Only the newest native crash is tried: the loop returns at that entry whether or not
			// its trace opens.
			if (e.getReason() != ApplicationExitInfo.REASON_CRASH_NATIVE)
				continue;

			try (InputStream in = e.getTraceInputStream())
			{
				if (in == null)
					return null;

				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// 8 << 20 is 8 MB. copy checks the limit before each read, so the result can
				// exceed it by less than one 64 KB buffer.
				copy(in, out, 8 << 20);
				return out.toByteArray();
			}
			catch (IOException ignored)
			{
				return null;
			}
		}
		return null;
	}

	private static byte[] logcat()
	{
		try
		{
			// "-d" dumps the log and exits instead of following it. "-t 20000" keeps the last
			// 20000 lines, and "-b" picks the main, system and crash buffers. Standard error is
			// merged into the output, so logcat's own errors land in the entry.
			Process p = new ProcessBuilder("logcat", "-d", "-v", "threadtime",
										   "-t", "20000", "-b", "main,system,crash")
				.redirectErrorStream(true).start();

			ByteArrayOutputStream out = new ByteArrayOutputStream();

			try (InputStream in = p.getInputStream())
			{
				// The output is drained, up to 24 MB, before waitFor.
				copy(in, out, 24 << 20);
			}

			// The exit status is not checked; whatever was read is returned.
			p.waitFor();
			return out.toByteArray();
		}
		catch (Exception e)
		{
			// Any exception, including an interruption while waiting, becomes the text of the
			// entry.
			return ("logcat failed: " + e).getBytes(StandardCharsets.UTF_8);
		}
	}

	private static void put(ZipOutputStream z, String name, byte[] data) throws IOException
	{
		// The whole array goes into one entry.
		z.putNextEntry(new ZipEntry(name));
		z.write(data);
		z.closeEntry();
	}

	/** The tail survives, and says what it cut: log lines age from the beginning. */
	private static void putFile(ZipOutputStream z, String name, File f, long cap) throws IOException
	{
		ZipEntry e = new ZipEntry(name);
		// The entry keeps the file's modification time.
		e.setTime(f.lastModified());
		z.putNextEntry(e);

		try (RandomAccessFile in = new RandomAccessFile(f, "r"))
		{
			long len = in.length();

			// For example, a 20 MB file with a 16 MB cap seeks to 4194304 and notes that the first
			// 4194304 bytes were left out. The cut can fall in the middle of a line.
			if (len > cap)
			{
				in.seek(len - cap);
				z.write(("[... the first " + (len - cap) + " bytes left out ...]\n")
					.getBytes(StandardCharsets.UTF_8));
			}

			byte[] b = new byte[1 << 16];

			// read returns -1 at end of file, which ends the loop.
			for (int n; (n = in.read(b)) > 0; )
				z.write(b, 0, n);
		}
		z.closeEntry();
	}

	/** Copies until end of stream, stopping once at least limit bytes went through. */
	private static void copy(InputStream in, OutputStream out, long limit) throws IOException
	{
		byte[] b = new byte[1 << 16];
		long done = 0;

		// done counts the bytes written and is tested before each read. For example, with a limit
		// of 100 and 64 KB reads, one full buffer goes through and the loop then stops.
		for (int n; done < limit && (n = in.read(b)) > 0; done += n)
			out.write(b, 0, n);
	}
}
