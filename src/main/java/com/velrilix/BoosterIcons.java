/*
 * Reads boosters.txt from the storage root once, while the view is built, into trimmed key=value
 * pairs. Each setting in force becomes a badge label, and onDraw lays those labels out left to
 * right as rounded chips. If the file is missing or can't be read, no badges are added and nothing
 * is drawn.
 */
package com.velrilix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** One small labelled badge over the game for each booster in force in boosters.txt. */
final class BoosterIcons extends View {
    /**
     * The constructor fills this in a fixed order, and onDraw keeps that order from left to right.
     */
    final List<String> badges = new ArrayList<>();
    private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);

    BoosterIcons(Context ctx) {
        super(ctx);
        Map<String, String> b = new HashMap<>();
        try {
            for (String line : new String(Files.readAllBytes(
                    new File(Storage.root(ctx), "boosters.txt").toPath()), StandardCharsets.UTF_8).split("\n")) {
                int eq = line.indexOf('=');
                // A line with no '=', or one that starts with '=', is skipped. A later duplicate
                // key overwrites an earlier one, and trimming means "speed = 3" counts as speed 3.
                if (eq > 0) b.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        } catch (Exception none) { /* no boosters */ }
        times(b, "speed", "Speed");
        if ("off".equals(b.get("encounters"))) badges.add("No encounters");
        if ("on".equals(b.get("battle"))) badges.add("Battle+");
        if ("on".equals(b.get("saveanywhere"))) badges.add("Save anywhere");
        times(b, "gil", "Gil");
        times(b, "exp", "EXP");
        times(b, "ap", "AP");
        if ("on".equals(b.get("autofire"))) badges.add("Autofire");
    }

    private void times(Map<String, String> b, String key, String label) {
        try {
            int n = Integer.parseInt(b.get(key));
            // Only multipliers above one show: speed=3 gives "Speed ×3", while 1, 0 or a negative
            // number shows nothing. A missing key passes null to parseInt, which throws the
            // NumberFormatException caught below.
            if (n > 1) badges.add(label + " \u00D7" + n);
        } catch (NumberFormatException none) { /* missing or not a number: not in force */ }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float d = getResources().getDisplayMetrics().density;
        pen.setTextSize(11 * d);
        float x = 6 * d;
        for (String label : badges) {
            // Each chip is the text width plus 5dp of padding on each side, and the next chip
            // starts 4dp after it. Badges that run past the view's width are not wrapped.
            float w = pen.measureText(label) + 10 * d;
            pen.setColor(0xB0202A50);
            canvas.drawRoundRect(x, 6 * d, x + w, 24 * d, 6 * d, 6 * d, pen);
            pen.setColor(0xFFFFE082);
            canvas.drawText(label, x + 5 * d, 19 * d, pen);
            x += w + 4 * d;
        }
    }
}
