package com.velrilix;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/** The panel on the second screen (and below the game in portrait): the save-state slots,
 *  and the deck, a row of L2, SELECT, START and R2 keys. Transparent, so the engine's
 *  drawing on the second screen shows through. */
final class CompanionView extends LinearLayout {

    private final SaveStates states;
    private final LinearLayout slots;
    private final LinearLayout deck;

    CompanionView(Context ctx) {
        super(ctx);
        setOrientation(VERTICAL);
        states = new SaveStates(Storage.root(ctx));
        ScrollView scroll = new ScrollView(ctx);
        slots = new LinearLayout(ctx);
        slots.setOrientation(VERTICAL);
        scroll.addView(slots);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        deck = new LinearLayout(ctx);
        String[] names = {"L2", "SELECT", "START", "R2"};
        int[] codes = {KeyEvent.KEYCODE_BUTTON_L2, KeyEvent.KEYCODE_BUTTON_SELECT,
                KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_BUTTON_R2};
        for (int i = 0; i < names.length; i++) {
            Button b = new Button(ctx);
            b.setText(names[i]);
            int code = codes[i];
            // Down while touched, up when let go, through the window, so the keys reach
            // GameActivity.dispatchKeyEvent from either screen.
            b.setOnTouchListener((v, e) -> {
                int a = e.getActionMasked();
                if (a == MotionEvent.ACTION_DOWN || a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL)
                    getRootView().dispatchKeyEvent(new KeyEvent(
                            a == MotionEvent.ACTION_DOWN ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, code));
                v.setPressed(a == MotionEvent.ACTION_DOWN || a == MotionEvent.ACTION_MOVE);
                return true;
            });
            deck.addView(b, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        addView(deck, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    void setDeck(boolean on) {
        deck.setVisibility(on ? VISIBLE : GONE);
    }

    @Override
    protected void onVisibilityChanged(View changed, int visibility) {
        super.onVisibilityChanged(changed, visibility);
        // Reread whenever shown: the game writes the slots while the panel is away.
        if (isShown())
            refresh();
    }

    /** One line per slot: number, location, when, play time, or empty / unreadable; the
     *  current slot marked. Tap makes a slot current, long-press deletes it. */
    void refresh() {
        slots.removeAllViews();
        int current = states.current();
        for (int n = 1; n <= SaveStates.SLOTS; n++) {
            SaveStates.Slot s = states.read(n);
            TextView line = new TextView(getContext());
            line.setTextColor(n == current ? 0xFFFFD54F : Color.WHITE);
            line.setShadowLayer(3, 0, 0, Color.BLACK);
            line.setPadding(16, 12, 16, 12);
            line.setText((n == current ? "\u25B6 " : "   ") + n + "  "
                    + (!s.exists ? "empty" : !s.readable ? "unreadable"
                    : s.location + "  \u00B7  " + s.when + "  \u00B7  " + s.playTime()));
            int slot = n;
            line.setOnClickListener(v -> {
                try {
                    states.setCurrent(slot);
                } catch (IOException e) {
                    Log.w("VelriLix", "slot " + slot + ": " + e);
                }
                refresh();
            });
            line.setOnLongClickListener(v -> {
                states.delete(slot);
                refresh();
                return true;
            });
            slots.addView(line);
        }
    }
}
