package com.velrilix;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Drives the launcher and the running game from outside — adb, or anything
 * that can send a broadcast — so a session can be exercised end to end
 * without tapping the screen.
 *
 * <p>Actions arrive as broadcasts {@code com.velrilix.test.}&lt;ACTION&gt;.
 * The broadcast sends a JSON result back.
 *
 * <h3>Actions</h3>
 * <ul>
 *   <li><b>SET</b> — every intent extra is a setting by name, written to the
 *       persisted settings. Each setting is typed by {@link #TYPES} as an
 *       integer, a boolean or a string. Unknown names are refused.
 *   <li><b>GET</b> — every known setting back, as stored.
 *   <li><b>STOP</b> — the game process is killed.
 *   <li><b>REPORT</b> — builds the support bundle and copies it to the storage
 *       root; {@code saves}/{@code state} choose what it includes, and
 *       {@code entries} comes back listed.
 * </ul>
 */
public class TestControl extends BroadcastReceiver {
	static final String EXTRA_PLAY = "test_play";
	static final String EXTRA_START = "test_start";
	static final String EXTRA_STEAM_QR = "test_steam_qr";
	static final String PREFIX = "com.velrilix.test.";

	/** Name to expected extra type; also the whitelist of SET targets. */
	private static final Map<String, Class<?>> TYPES = new HashMap<>();

	static {
		for (String n : new String[]{
		     "fps", "renderer", "aspect", "perf", "speed",
		     "touch_controls", "game_language", "gil", "resolution",
		     "exp", "ap", "rumble"})
			TYPES.put(n, Integer.class);
		for (String n : new String[]{
		     "crt_filter", "show_fps", "no_encounters", "battle_plus",
		     "bottom_screen", "portrait", "menu_sounds", "quiet_build", "turbo",
		     "analog_controls", "save_anywhere", "bottom_buttons", "autofire"})
			TYPES.put(n, Boolean.class);
		TYPES.put("quickboot", String.class);
		TYPES.put("touch_layout", String.class);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action == null || !action.startsWith(PREFIX))
			return;
		SharedPreferences prefs =
				context.getSharedPreferences("launcher", Context.MODE_PRIVATE);
		org.json.JSONObject out = new org.json.JSONObject();
		try {
			switch (action.substring(PREFIX.length())) {
				case "SET":
					Bundle extras = intent.getExtras();
					SharedPreferences.Editor edit = prefs.edit();
					org.json.JSONObject applied = new org.json.JSONObject();
					for (String key : extras != null ? extras.keySet() : new java.util.HashSet<String>()) {
						Class<?> type = TYPES.get(key);
						Object value = extras.get(key);
						if (type == null) {
							out.put("error", "unknown setting " + key);
						} else if (type == Integer.class) {
							int v = value instanceof Number ? ((Number) value).intValue()
									: Integer.parseInt(String.valueOf(value).trim());
							edit.putInt(key, v);
							applied.put(key, v);
						} else if (type == Boolean.class) {
							boolean v = value instanceof Boolean ? (Boolean) value
									: Boolean.parseBoolean(String.valueOf(value).trim());
							edit.putBoolean(key, v);
							applied.put(key, v);
						} else {
							String v = value == null ? "" : String.valueOf(value);
							if (v.equals("normal")) v = "";  // the stored form
							edit.putString(key, v);
							applied.put(key, v);
						}
						// Keep the turbo toggle in step with the speed.
						if (key.equals("speed")) {
							edit.putBoolean("turbo",
									applied.optInt("speed", 1) > 1);
						}
					}
					edit.commit();
					out.put("set", applied);
					break;
				case "STOP":
					int pid = gamePid(context);
					if (pid > 0) android.os.Process.killProcess(pid);
					out.put("stopped", pid > 0);
					break;
				case "REPORT":
					File zip = Reports.build(context,
							intent.getBooleanExtra("saves", false),
							intent.getBooleanExtra("state", false));
					File copy = new File(Storage.root(context), "report-test.zip");
					try (InputStream in = new FileInputStream(zip);
					     OutputStream os = new FileOutputStream(copy)) {
						byte[] b = new byte[65536]; int n;
						while ((n = in.read(b)) > 0) os.write(b, 0, n);
					}
					org.json.JSONArray entries = new org.json.JSONArray();
					try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(copy)) {
						for (Enumeration<? extends java.util.zip.ZipEntry> en = z.entries(); en.hasMoreElements(); ) {
							java.util.zip.ZipEntry e = en.nextElement();
							entries.put(e.getName() + " " + e.getSize());
						}
					}
					out.put("report", copy.getAbsolutePath());
					out.put("entries", entries);
					break;
				case "GET":
					org.json.JSONObject vals = new org.json.JSONObject();
					for (Map.Entry<String, ?>
							en : prefs.getAll().entrySet())
						if (TYPES.containsKey(en.getKey()))
							vals.put(en.getKey(), en.getValue());
					out.put("settings", vals);
					out.put("game_running", gamePid(context) > 0);
					break;
				default:
					out.put("error", "unknown action " + action);
			}
		} catch (Exception e) {
			try { out.put("error", e.toString()); } catch (Exception ignored) {}
		}
		setResultCode(out.has("error") ? 1 : 0);
		setResultData(out.toString());
	}

	private static int gamePid(Context context) {
		ActivityManager am = (ActivityManager)
				context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am.getRunningAppProcesses() == null) return 0;
		for (ActivityManager.RunningAppProcessInfo p : am.getRunningAppProcesses())
			if (p.processName.endsWith(":game")) return p.pid;
		return 0;
	}

	static boolean isSetting(String name) {
		return TYPES.containsKey(name);
	}
}
