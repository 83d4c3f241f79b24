/*
 * Draws round buttons over the game and turns touches on them into one button mask. The
 * constructor builds the keys. place() positions them from the view size and the mirrored flag,
 * and runs again on each size change and each setLayout call. Each touch event rebuilds the mask
 * from every finger still down and keeps it in held. The listener is called only when that mask
 * changed, and onDraw lights the keys whose bits are held.
 */
package com.velrilix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** The on-screen pad: d-pad, A B X Y, L1 R1, L2 R2 (as triggers), Start and Select, with
 *  the button bits of GameActivity.xinputBit. Multi-touch: every finger down counts, and
 *  the listener hears each change. */
final class TouchControls extends View {

    /**
     * Receives the 16 button bits and each trigger as 0 or 255, and only when the pressed set
     * differs from the last one reported.
     */
    interface Listener {
        void changed(int buttons, int leftTrigger, int rightTrigger);
    }

    /** Trigger pseudo-bits, outside the 16 button bits, turned into 0/255 triggers. */
    static final int L2 = 1 << 16, R2 = 1 << 17;

    static final class Key {
        final int bit;
        final String label;
        float x, y, r;
        Key(int bit, String label) { this.bit = bit; this.label = label; }
    }

    final List<Key> keys = new ArrayList<>();
    private final Listener listener;
    private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mirrored;
    /**
     * Last mask reported, pseudo-bits included; because it starts at 0, the first touch on any key
     * is reported.
     */
    private int held;

    TouchControls(Context ctx, Listener listener) {
        super(ctx);
        this.listener = listener;
        // A label's index is its bit number, so START gets bit 16 and SELECT bit 32; the empty
        // entries at 6, 7, 10 and 11 add no key.
        String[] labels = {"\u25B2", "\u25BC", "\u25C0", "\u25B6", "START", "SELECT", "", "", "L1", "R1",
                "", "", "B", "A", "X", "Y"};
        for (int b = 0; b < labels.length; b++)
            if (!labels[b].isEmpty())
                keys.add(new Key(1 << b, labels[b]));
        keys.add(new Key(L2, "L2"));
        keys.add(new Key(R2, "R2"));
    }

    /** "" or null: d-pad left, buttons right; "mirrored": the two swapped. */
    void setLayout(String layout) {
        mirrored = "mirrored".equals(layout);
        // Before the first layout the size is 0 by 0, which gives every key radius 0 until
        // onSizeChanged places them again.
        place(getWidth(), getHeight());
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        place(w, h);
    }

    private void place(float w, float h) {
        // s is a ninth of the shorter side: a 900 by 450 view gives radius 50, the d-pad at x 175,
        // the face buttons at x 725, both centred at y 260.
        float s = Math.min(w, h) / 9f;
        float pad = mirrored ? w - 3.5f * s : 3.5f * s;
        float face = mirrored ? 3.5f * s : w - 3.5f * s;
        float cy = h - 3.8f * s;
        for (Key k : keys) {
            k.r = s;
            // Start alone has no case here, so default places it; a new key added without its own
            // case would land on Start's spot too.
            switch (k.bit) {
                case 1: set(k, pad, cy - 1.8f * s); break;
                case 2: set(k, pad, cy + 1.8f * s); break;
                case 4: set(k, pad - 1.8f * s, cy); break;
                case 8: set(k, pad + 1.8f * s, cy); break;
                case 1 << 15: set(k, face, cy - 1.8f * s); break;   // Y
                case 1 << 13: set(k, face, cy + 1.8f * s); break;   // A
                case 1 << 14: set(k, face - 1.8f * s, cy); break;   // X
                case 1 << 12: set(k, face + 1.8f * s, cy); break;   // B
                case L2: set(k, 1.2f * s, 1.2f * s); break;
                case 1 << 8: set(k, 3.6f * s, 1.2f * s); break;     // L1
                case 1 << 9: set(k, w - 3.6f * s, 1.2f * s); break; // R1
                case R2: set(k, w - 1.2f * s, 1.2f * s); break;
                case 1 << 5: set(k, w / 2 - 1.4f * s, h - 1.2f * s); break; // Select
                default: set(k, w / 2 + 1.4f * s, h - 1.2f * s); break;      // Start
            }
        }
    }

    private static void set(Key k, float x, float y) {
        k.x = x;
        k.y = y;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        // ACTION_POINTER_UP still carries the lifting finger, so its index is skipped; any other
        // action uses -1, which skips no pointer.
        int lifted = action == MotionEvent.ACTION_POINTER_UP ? e.getActionIndex() : -1;
        int now = 0;
        // UP ends the last finger and CANCEL ends the gesture, so both leave now at 0 and release
        // every key.
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL)
            for (int i = 0; i < e.getPointerCount(); i++)
                if (i != lifted)
                    for (Key k : keys)
                        if (Math.hypot(e.getX(i) - k.x, e.getY(i) - k.y) <= k.r * 1.2f)
                            now |= k.bit;
        if (now != held) {
            held = now;
            // The 0xFFFF mask strips L2 and R2 from the buttons, and they become trigger values
            // instead: A held with L2 gives changed(8192, 255, 0).
            listener.changed(now & 0xFFFF, (now & L2) != 0 ? 255 : 0, (now & R2) != 0 ? 255 : 0);
            invalidate();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        pen.setTextAlign(Paint.Align.CENTER);
        for (Key k : keys) {
            boolean down = (held & k.bit) != 0;
            pen.setStyle(Paint.Style.FILL);
            pen.setColor(down ? 0xC0FFD54F : 0x60303030);
            canvas.drawCircle(k.x, k.y, k.r, pen);
            pen.setStyle(Paint.Style.STROKE);
            pen.setStrokeWidth(k.r / 12);
            pen.setColor(0xB0FFFFFF);
            canvas.drawCircle(k.x, k.y, k.r, pen);
            pen.setStyle(Paint.Style.FILL);
            pen.setColor(down ? Color.BLACK : Color.WHITE);
            // START and SELECT, being longer than two characters, get half the text size of the
            // other labels.
            pen.setTextSize(k.r * (k.label.length() > 2 ? 0.4f : 0.8f));
            canvas.drawText(k.label, k.x, k.y + pen.getTextSize() / 3, pen);
        }
    }
}
