package com.velrilix;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Decides where a game's files live — the phone or the SD card — and moves them
 * between the two.
 *
 * <p>One game's files sit under one parent directory; everything resolves
 * relative to it, so a move is a copy and a delete.
 */
final class Storage {
	private static final String PREFS = "launcher";

	/** True when the game's files live on the SD card. Phone by default. */
	private static final String KEY = "storage_sd";

	private Storage() {}

	// ---------------- locations ----------------

	/**
	 * The SD card's data directory, or null when no card is inserted. The
	 * card shows up as a later, mounted entry of `getExternalFilesDirs`.
	 */
	static File sdRoot(Context context) {
		File[] dirs = context.getExternalFilesDirs(null);
		for (int i = 1; i < dirs.length; i++) {
			if (dirs[i] != null
					&& Environment.MEDIA_MOUNTED.equals(
					Environment.getExternalStorageState(dirs[i])))
				return dirs[i];
		}
		return null;
	}

	/** The phone-internal data directory. */
	static File internalRoot(Context context) {
		return context.getExternalFilesDir(null);
	}

	/** True when the game is kept on the SD card. */
	static boolean onSd(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
				.getBoolean(KEY, false);
	}

	/** True when SD storage is chosen but the card is not in the phone. */
	static boolean sdMissing(Context context) {
		return onSd(context) && sdRoot(context) == null;
	}

	/**
	 * The parent directory of everything a game keeps. Falls back to the
	 * phone when the card is chosen but absent.
	 */
	static File root(Context context) {
		if (onSd(context)) {
			File sd = sdRoot(context);
			if (sd != null)
				return sd;
		}
		return internalRoot(context);
	}

	// ---------------- moving ----------------

	interface Progress {
		/** Called during the move with the current step or byte position. */
		void update(String message);
	}

	/**
	 * Moves everything to the other storage. Nothing is removed from the old
	 * place until the whole copy has been checked; the source only goes away
	 * in the last step.
	 */
	static void move(Context context, boolean toSd, Progress progress)
			throws IOException {
		File from = root(context);
		File to = toSd ? sdRoot(context) : internalRoot(context);
		if (to == null)
			throw new IOException("no SD card is inserted");
		if (from.getAbsolutePath().equals(to.getAbsolutePath())) {
			remember(context, toSd);
			return;
		}

		long needed = size(from);
		final long reserve = 64L << 20;
		if (to.getUsableSpace() < needed + reserve)
			throw new IOException("not enough free space: your files take "
					+ ModDownloader.human(needed) + ", "
					+ ModDownloader.human(to.getUsableSpace()) + " free there");

		long[] copied = {0, 0};
		try {
			copyTree(from, to, needed, copied, progress);
		} catch (IOException e) {
			// Remove the half-copied destination.
			File[] mine = from.listFiles();
			if (mine != null)
				for (File f : mine)
					ModDownloader.deleteTree(new File(to, f.getName()));
			throw e;
		}

		// The copy is checked; switch the setting before the source goes.
		remember(context, toSd);
		progress.update("Removing the old copy");
		File[] mine = from.listFiles();
		if (mine != null)
			for (File f : mine)
				ModDownloader.deleteTree(f);
	}

	private static void remember(Context context, boolean onSd) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
				.edit().putBoolean(KEY, onSd).commit();
	}

	/** Total bytes under a directory. */
	static long size(File dir) {
		if (dir.isFile())
			return dir.length();
		long total = 0;
		File[] files = dir.listFiles();
		if (files != null)
			for (File f : files)
				total += size(f);
		return total;
	}

	private static void copyTree(File from, File to, long total,
	                             long[] copied, Progress progress)
			throws IOException {
		if (from.isDirectory()) {
			if (!to.isDirectory() && !to.mkdirs())
				throw new IOException("cannot create " + to);
			File[] children = from.listFiles();
			if (children != null)
				for (File child : children)
					copyTree(child, new File(to, child.getName()),
							total, copied, progress);
			return;
		}
		byte[] buf = new byte[1 << 20];
		try (InputStream in = new FileInputStream(from);
		     OutputStream out = new FileOutputStream(to)) {
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
				copied[0] += n;
				if (copied[0] - copied[1] >= 64L << 20) {
					copied[1] = copied[0];
					progress.update(String.format(Locale.US,
							"Moving your files: %s of %s",
							ModDownloader.human(copied[0]),
							ModDownloader.human(total)));
				}
			}
		}
		if (to.length() != from.length())
			throw new IOException("copy of " + from.getName() + " is incomplete");
		to.setLastModified(from.lastModified());
	}
}
