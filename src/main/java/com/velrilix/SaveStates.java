/*
 * Maps slot numbers to files in a savestates folder under a given root. read decodes a slot's
 * fixed 216-byte header into a Slot for display, and current.txt remembers the chosen slot. read
 * and delete both treat quick.ff7s as slot 1's older file. Nothing is cached: every call goes to
 * the disk.
 */
package com.velrilix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/** The save state slots in the savestates folder and the headers of their files. */
final class SaveStates
{
	/** Slots are numbered 1 to SLOTS. */
	static final int SLOTS = 10;

	final File dir;

	SaveStates(File root)
	{
		// The folder need not exist; only setCurrent creates it.
		dir = new File(root, "savestates");
	}

	/** The file of a slot, slotNN.ff7s. */
	File file(int slot)
	{
		// For example, slot 3 gives slot03.ff7s and slot 10 gives slot10.ff7s. No range check is
		// made.
		return new File(dir, String.format(Locale.ROOT, "slot%02d.ff7s", slot));
	}

	static final class Slot
	{
		int number;
		boolean exists;
		/** Set when the header is valid; otherwise location, when and playSeconds stay blank. */
		boolean readable;

		String location = "";
		String when = "";
		long playSeconds;
		long sizeBytes;

		String playTime()
		{
			// For example, 3725 seconds gives "1:02:05". Hours are not wrapped.
			return String.format(Locale.ROOT, "%d:%02d:%02d",
				playSeconds / 3600, playSeconds / 60 % 60, playSeconds % 60);
		}
	}

	/** Reads the 216-byte header of a slot's file. */
	Slot read(int slot)
	{
		Slot s = new Slot();
		s.number = slot;

		// Slot 1 falls back to the older quick.ff7s
		File f = file(slot);

		// quick.ff7s is used only when slot01.ff7s is missing.
		if (slot == 1 && !f.isFile())
			f = new File(dir, "quick.ff7s");
		s.exists = f.isFile();

		if (!s.exists)
			return s;

		s.sizeBytes = f.length();

		byte[] h = new byte[216];

		try (InputStream in = new FileInputStream(f))
		{
			// A single read must fill all 216 bytes. A shorter file leaves the slot as existing
			// but not readable.
			if (in.read(h) != h.length)
				return s;
		}
		catch (IOException ignored)
		{
			return s;
		}

		// Little-endian header: magic "FF7", version 3 at 8, header size 216 at 12.
		ByteBuffer b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);

		if (h[0] != 'F' || h[1] != 'F' || h[2] != '7' || b.getInt(8) != 3 || b.getInt(12) != 216)
			return s;

		s.readable = true;
		// The value at offset 80 is seconds since the epoch, multiplied by 1000 for Date. It is
		// shown in the default locale and time zone.
		s.when = DateFormat
			.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
			.format(new Date(b.getLong(80) * 1000L));
		s.location = cstr(h, 160, 48);
		// The mask reads the 32-bit value as unsigned, so counts above 2^31 stay positive.
		s.playSeconds = b.getInt(208) & 0xffffffffL;

		return s;
	}

	/** A zero-terminated UTF-8 string of at most cap bytes. */
	private static String cstr(byte[] h, int off, int cap)
	{
		int n = off;

		// The scan stops at the first zero byte or after cap bytes. At offset 160 with a cap of
		// 48, it never reaches the play time at 208.
		while (n < off + cap && h[n] != 0)
			n++;
		return new String(h, off, n - off, StandardCharsets.UTF_8);
	}

	/** The current slot, remembered in current.txt; 1 when missing or out of range. */
	int current()
	{
		File marker = new File(dir, "current.txt");

		try (InputStream in = new FileInputStream(marker))
		{
			byte[] b = new byte[8];
			int n = in.read(b);
			// An empty file gives n = -1, which becomes an empty string. parseInt then throws, and
			// the result falls back to 1.
			int s = Integer.parseInt(new String(b, 0, Math.max(n, 0), StandardCharsets.US_ASCII).trim());

			return s >= 1 && s <= SLOTS ? s : 1;
		}
		catch (Exception none)
		{
			return 1;
		}
	}

	void setCurrent(int slot) throws IOException
	{
		dir.mkdirs();

		try (OutputStream out = new FileOutputStream(new File(dir, "current.txt")))
		{
			// No range check is made here; current maps a bad value back to 1.
			out.write(Integer.toString(slot).getBytes(StandardCharsets.US_ASCII));
		}
	}

	/**
	 * Removes the slot's file and its .bak, and for slot 1 also quick.ff7s;
	 * false only when the slot's file could not be deleted.
	 */
	boolean delete(int slot)
	{
		File f = file(slot);

		if (slot == 1)
			new File(dir, "quick.ff7s").delete();
		new File(f.getPath() + ".bak").delete();
		// A file that is already missing counts as success. Failures to delete quick.ff7s or the
		// .bak do not affect the result.
		return !f.exists() || f.delete();
	}
}
