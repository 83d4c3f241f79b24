/*
 * Runs the game: loads the native engine library once per process, builds the game surface layout,
 * and starts the engine once its surface exists. Gamepad keys and axes, keyboard keys and the
 * on-screen TouchControls each write their own fields, and sendPad() merges them into one
 * nativePad() call, so one source never wipes another's state. Without portrait mode, a
 * Presentation on the first presentation display carries a second engine surface and CompanionView
 * panels; in portrait mode a CompanionView sits under the game instead. Static guideOpened(),
 * panelsAside() and guideClosed() reach the live activity through current and post to its UI
 * thread, while two daemon threads relay rumble and SteamLink achievement syncs.
 */
package com.velrilix;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Presentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.hardware.input.InputManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.system.Os;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.List;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Hosts the game surface, the second screen with its panels and the touch
 * controls, and feeds gamepad, keyboard and touch input to the engine.
 */
public class GameActivity extends Activity implements SurfaceHolder.Callback {

    /**
     * Log tag shared by every message here, including the two worker threads.
     */
    private static final String TAG = "VelriLix";

    /**
     * Static, so the library load and env.txt parsing happen at most once per process even when
     * the activity is recreated.
     */
    private static boolean loaded = false;

    /**
     * Loads the engine before any native method is called; onCreate calls it before the surface
     * callback can reach nativeSetSurface().
     */
    private static void loadGame(Context ctx) {
        // A failed load throws before loaded is set, so the next onCreate tries again.
        if (loaded) return;
        // env.txt: optional debug switches, one KEY=VALUE line each.
        try (java.io.BufferedReader in = new java.io.BufferedReader(
                new java.io.FileReader(new java.io.File(Storage.root(ctx), "env.txt")))) {
            String line;
            // A missing or unreadable file lands in the catch below and leaves the environment
            // unchanged.
            while ((line = in.readLine()) != null) {
                line = line.trim();
                // Only this exact line, after trimming, has any effect; every other line,
                // including other KEY=VALUE pairs, is skipped.
                if (line.equals("FF7_SIMULATE_STATIC_TAKEN=1"))
                    Os.setenv("FF7_SIMULATE_STATIC_TAKEN", "1", true);
            }
        } catch (Exception ignored) { /* no env.txt: defaults */ }
        // The engine library shipped inside the APK; otherwise the copy in
        // files/game.
        java.io.File inApk = new java.io.File(ctx.getApplicationInfo().nativeLibraryDir, "libff7.so");
        // loadLibrary resolves the name to libff7.so inside nativeLibraryDir; the fallback needs
        // an absolute path, so it uses System.load. If neither file exists, the
        // UnsatisfiedLinkError leaves onCreate.
        if (inApk.isFile()) System.loadLibrary("ff7");
        else System.load(new java.io.File(ctx.getFilesDir(), "game/libff7.so").getAbsolutePath());
        // Set only after the environment switch and the load, so the switch is in place before any
        // native code of this library runs.
        loaded = true;
    }

    /**
     * Holds the SurfaceView, BoosterIcons and, in wide layouts, the touch controls; it is the
     * content view itself or the top row of the column.
     */
    private AspectFrame gameFrame;
    /**
     * Small arrow tab shown on the second screen while the guide is open; created lazily and
     * reused.
     */
    private Presentation guideTab;
    /**
     * The second-screen presentation; stays null in portrait mode, with bottom_screen off, or when
     * no presentation display exists, which also lets updateTouch() show touch controls in
     * automatic mode.
     */
    private Presentation companion;
    /**
     * True between surfaceChanged() and surfaceDestroyed(); the delayed landscape start checks it
     * so the engine never starts without a surface.
     */
    private boolean surfaceReady;
    /**
     * Set once by startGame(); it also freezes the layout against later orientation changes.
     */
    private boolean started;
    /**
     * From the portrait extra; locks the orientation and adds the panel under the game.
     */
    private boolean portrait;
    /**
     * The layout arrange() last built, compared with the live orientation to decide whether a
     * rebuild is needed.
     */
    private boolean arrangedTall;
    /**
     * Makes surfaceChanged() post only one delayed landscape start, however often the surface
     * changes while waiting.
     */
    private boolean waitPosted;

    // Live gamepad state: buttons plus stick/trigger axes.
    private int padButtons, padLt, padRt, padLx, padLy, padRx, padRy;
    /**
     * Kept apart from padButtons because every joystick event rewrites it whole: a centred hat
     * clears only hat bits, not a d-pad held through key events.
     */
    private int hatButtons;
    // Touch-panel state, merged with the pad state in sendPad().
    private int touchButtons, touchLt, touchRt;
    /**
     * touch_controls extra: 0 automatic, 1 always, 2 never.
     */
    private int touchMode;
    /**
     * Null when touchMode is 2; every use checks for that.
     */
    private TouchControls touch;

    // Android gamepad key codes onto the engine's XInput button bits; any
    // other key goes through the keyboard map.
    private static int xinputBit(int keyCode) {
        // Bits 10 and 11 are never produced here. Back returns 32, the same bit as 1 << 5 for
        // Select, so it acts as Select and never reaches the default back handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: return 1 << 0;
            case KeyEvent.KEYCODE_DPAD_DOWN: return 1 << 1;
            case KeyEvent.KEYCODE_DPAD_LEFT: return 1 << 2;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return 1 << 3;
            case KeyEvent.KEYCODE_BUTTON_START: return 1 << 4;
            case KeyEvent.KEYCODE_BUTTON_SELECT: return 1 << 5;
            case KeyEvent.KEYCODE_BUTTON_THUMBL: return 1 << 6;
            case KeyEvent.KEYCODE_BUTTON_THUMBR: return 1 << 7;
            case KeyEvent.KEYCODE_BUTTON_L1: return 1 << 8;
            case KeyEvent.KEYCODE_BUTTON_R1: return 1 << 9;
            case KeyEvent.KEYCODE_BUTTON_B: return 1 << 12;
            case KeyEvent.KEYCODE_BUTTON_A: return 1 << 13;
            case KeyEvent.KEYCODE_BUTTON_X: return 1 << 14;
            case KeyEvent.KEYCODE_BUTTON_Y: return 1 << 15;
            case KeyEvent.KEYCODE_BACK: return 32;
            // A key mapped nowhere yields 0, which dispatchKeyEvent() hands on to the views.
            default: return keyboardBit(keyCode);
        }
    }

    /**
     * Reads the live configuration, so it reflects a rotation as soon as onConfigurationChanged()
     * fires.
     */
    private boolean isTall() {
        return getResources().getConfiguration().orientation
            == android.content.res.Configuration.ORIENTATION_PORTRAIT;
    }

    /** Tall: game, panel and touch controls in a column. Wide: touch controls over the game. */
    private void arrange(boolean tall) {
        // Recorded first, because the aspect-3 layout listener and onConfigurationChanged() read
        // it.
        arrangedTall = tall;
        View[] parts = {gameFrame, panel, touch};
        // A view may have only one parent, so each part is detached from the previous column or
        // frame before being added again.
        for (View v : parts)
            if (v != null && v.getParent() != null)
                ((ViewGroup)v.getParent()).removeView(v);
        // Tall layouts need the fixed ratio to leave height for the panel; wide layouts let the
        // game fill the window.
        gameFrame.fill = !tall;
        if (tall) {
            android.widget.LinearLayout column = new android.widget.LinearLayout(this);
            column.setOrientation(android.widget.LinearLayout.VERTICAL);
            column.setBackgroundColor(Color.BLACK);
            // The game keeps its measured height; panel and touch controls
            // share the rest 2:3.
            column.addView(gameFrame, new android.widget.LinearLayout.LayoutParams(
                MATCH_PARENT, WRAP_CONTENT));
            // Panel is never null here: a tall layout is requested only in portrait mode, which is
            // also when the panel is created. Example: with 1792 px left under the game, panel and
            // touch get about 717 and 1075 px; with no touch controls the panel takes all 1792.
            column.addView(panel, new android.widget.LinearLayout.LayoutParams(MATCH_PARENT, 0, 2));
            if (touch != null)
                column.addView(touch, new android.widget.LinearLayout.LayoutParams(MATCH_PARENT, 0, 3));
            setContentView(column);
        } else {
            // Added after the SurfaceView and BoosterIcons, so it is drawn on top of them and
            // receives touches first. The panel is not placed at all in wide layouts.
            if (touch != null) gameFrame.addView(touch, new FrameLayout.LayoutParams(
                MATCH_PARENT, MATCH_PARENT));
            setContentView(gameFrame);
        }
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration config) {
        // Rotating after the engine has started leaves the layout as it is, so the running surface
        // is not moved between parents.
        super.onConfigurationChanged(config);
        // Rearranged only before the engine starts.
        if (portrait && !started && isTall() != arrangedTall)
            arrange(isTall());
    }

    /**
     * Called after every change from any source, so the engine always gets the full merged state
     * rather than a delta.
     */
    private void sendPad() {
        // Pad and touch merged: buttons or'd, each trigger at the higher value.
        nativePad(padButtons | hatButtons | touchButtons,
                Math.max(padLt, touchLt), Math.max(padRt, touchRt),
                padLx, padLy, padRx, padRy);
    }

    /** A physical gamepad or joystick; virtual devices never count. */
    private static boolean isGamepad(InputDevice device) {
        // Null comes from InputDevice.getDevice() for an id that has already gone, and from key
        // events without a device.
        if (device == null || device.isVirtual()) return false;
        int sources = device.getSources();
        // Whole-mask comparisons: a device with only the class bit shared by these sources does
        // not match.
        return (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    /** A physical alphabetic keyboard. */
    private static boolean isPhysicalKeyboard(InputDevice device) {
        // Used only to hide the touch panel when such a keyboard is typed on, so on-screen
        // keyboards and keypad-type devices do not count.
        return device != null && !device.isVirtual()
                && device.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC;
    }

    /** True when at least one real gamepad is connected (see isGamepad()). */
    private static boolean gamepadConnected() {
        // Scans all current devices on each call; no cached list is kept, so hot-plug is always
        // reflected.
        for (int id : InputDevice.getDeviceIds())
            if (isGamepad(InputDevice.getDevice(id))) return true;
        return false;
    }

    /**
     * Any add, remove or change re-evaluates visibility; the listener is registered in onCreate
     * and unregistered in onDestroy.
     */
    private final InputManager.InputDeviceListener deviceListener = new InputManager.InputDeviceListener() {
        @Override public void onInputDeviceAdded(int id) { updateTouch(); }
        @Override public void onInputDeviceRemoved(int id) { updateTouch(); }
        @Override public void onInputDeviceChanged(int id) { updateTouch(); }
    };

    /** The touch panel is shown when asked for, or in automatic mode when
     * there is no second screen and no real gamepad. */
    private void updateTouch() {
        if (touch == null) return;
        // With a gamepad connected or a companion screen present, automatic mode hides the panel;
        // mode 2 never gets here because touch is null.
        boolean shown = (touchMode == 1) // 1=always
                || (touchMode == 0 /*0=auto*/ && companion == null && !gamepadConnected());
        // GONE rather than INVISIBLE, so in the tall column the panel's weighted space is freed as
        // well.
        touch.setVisibility(shown ? View.VISIBLE : View.GONE);
        // A panel hidden with a finger on it would leave its buttons held.
        if (!shown && (touchButtons != 0 || touchLt != 0 || touchRt != 0)) {
            // Cleared here rather than waiting for a touch-up the hidden view will never deliver.
            touchButtons = touchLt = touchRt = 0;
            sendPad();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // Trigger keys are checked before the button map, so the 1 and 3 keys never reach
        // keyboardBit().
        int kc = e.getKeyCode();
        // Trigger keys, fully pressed or released: L2, 1 or Home for the left
        // trigger, R2, 3 or End for the right one.
        boolean dLt = (kc == KeyEvent.KEYCODE_BUTTON_L2 || kc == KeyEvent.KEYCODE_1
                || kc == KeyEvent.KEYCODE_MOVE_HOME);
        boolean dRt = (kc == KeyEvent.KEYCODE_BUTTON_R2 || kc == KeyEvent.KEYCODE_3
                || kc == KeyEvent.KEYCODE_MOVE_END);
        // Both down and up of a trigger key are consumed here, so these keys never reach the
        // views.
        if (dLt || dRt) {
            // Any action other than down, including up, releases the trigger to 0.
            int v = (e.getAction() == KeyEvent.ACTION_DOWN) ? 255 : 0;
            if (dLt) padLt = v;
            else padRt = v;
            sendPad();
            return true;
        }
        int b = xinputBit(kc);
        // Unmapped keys such as volume keep their normal system handling.
        if (b == 0) return super.dispatchKeyEvent(e);
        // Real gamepad or keyboard key: hide the touch panel (automatic mode).
        if (touchMode == 0 && touch != null && touch.getVisibility() == View.VISIBLE
                && (isGamepad(e.getDevice()) || isPhysicalKeyboard(e.getDevice())))
            touch.setVisibility(View.GONE);
        // Down and up only touch this key's bit, so several held keys combine; repeats of a held
        // key just set the bit again.
        if (e.getAction() == KeyEvent.ACTION_DOWN) padButtons |= b;
        else if (e.getAction() == KeyEvent.ACTION_UP) padButtons &= ~b;
        sendPad();
        // Also consumes Back, which keeps the activity from finishing on Back.
        return true; // consumed: the views never see these keys
    }

    // Stick axes -> signed 16-bit, triggers -> 0..255.
    private static int axis16(float v) { return Math.max(-32768, Math.min(32767, Math.round(v * 32767))); }
    /**
     * axis16(1.0) gives 32767 and axis16(-1.0) gives -32767, with clamping guarding the int range.
     * trigger8(0.5) gives round(127.5) = 128, and negative trigger values clamp to 0.
     */
    private static int trigger8(float v) { return Math.max(0, Math.min(255, Math.round(v * 255))); }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent e) {
        // Only joystick movement is taken; other generic motion, such as mouse scrolling, goes to
        // the views.
        if ((e.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                && e.getAction() == MotionEvent.ACTION_MOVE) {
            // Triggers may report as LTRIGGER/RTRIGGER or BRAKE/GAS depending
            // on the controller: the higher one wins.
            padLx = axis16(e.getAxisValue(MotionEvent.AXIS_X));
            padLy = axis16(-e.getAxisValue(MotionEvent.AXIS_Y)); // up is positive in the engine
            padRx = axis16(e.getAxisValue(MotionEvent.AXIS_Z));   // right stick X
            padRy = axis16(-e.getAxisValue(MotionEvent.AXIS_RZ)); // right stick Y
            // A controller reporting a trigger on both axis pairs counts once, at the larger
            // reading, and the unused pair reads 0.
            padLt = trigger8(Math.max(e.getAxisValue(MotionEvent.AXIS_LTRIGGER), e.getAxisValue(MotionEvent.AXIS_BRAKE)));
            padRt = trigger8(Math.max(e.getAxisValue(MotionEvent.AXIS_RTRIGGER), e.getAxisValue(MotionEvent.AXIS_GAS)));
            // D-pad reported as a hat: turned into the d-pad button bits.
            float hx = e.getAxisValue(MotionEvent.AXIS_HAT_X);
            float hy = e.getAxisValue(MotionEvent.AXIS_HAT_Y);
            // Android reports hat up as -1, so hy = -1 sets bit 0, the same bit as
            // KEYCODE_DPAD_UP; ±0.5 is the dead zone between centred and pressed.
            hatButtons = (hy < -0.5f ? 1 << 0 : 0) | (hy > 0.5f ? 1 << 1 : 0)
                    | (hx < -0.5f ? 1 << 2 : 0) | (hx > 0.5f ? 1 << 3 : 0);
            sendPad();
            return true;
        }
        return super.dispatchGenericMotionEvent(e);
    }

    /**
     * Only the portrait-mode panel under the game; the second screen builds its own CompanionView
     * in showCompanion().
     */
    private CompanionView panel;
    /**
     * Written on the main thread and read by the sync worker, hence volatile; onDestroy clears it.
     */
    private volatile boolean steamSyncRunning;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Set before anything else so the static guide calls can reach this instance; a newer
        // instance replaces an older one.
        current = this;
        // Must run before the SurfaceView is created, since surfaceChanged() calls native methods.
        loadGame(this);
        // The screen stays on for as long as this window is visible, even with no input.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Portrait mode: locked to portrait, panels below the game.
        portrait = getIntent().getBooleanExtra("portrait", false);
        // Sensor portrait still allows upside-down portrait, and the device may be slow to rotate,
        // hence the wait in surfaceChanged().
        if (portrait) setRequestedOrientation(android.content.pm.ActivityInfo.
            SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        SurfaceView field = new SurfaceView(this);
        // This activity itself receives the surface callbacks, which are what start the engine.
        field.getHolder().addCallback(this);
        // aspect: 0 = 4:3, otherwise 16:9; 3 also keeps the surface 16:9 in
        // wider windows.
        int aspect = getIntent().getIntExtra("aspect", 2);
        // The frame's ratio is height over width: 0.75 makes 1280 px wide 960 high (4:3), and
        // 0.5625 makes it 720 (16:9). Any aspect extra other than 0 gets 16:9.
        gameFrame = new AspectFrame(this, aspect == 0 ? 0.75f : 0.5625f);
        gameFrame.addView(field);
        // Only aspect 3 registers this listener, so other modes always let the surface follow the
        // layout.
        if (aspect == 3)
            field.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
                int vw = r - l, vh = b - t;
                if (vw <= 0 || vh <= 0) return;
                // True when vw > vh·16/9 + 1. Example: 2400×1080 gives 21600 > 17289, so the
                // buffer is fixed to 1920×1080; 1920×1080 gives 17280, not above 17289, so it
                // follows the layout. Tall layouts always follow the layout.
                if (!arrangedTall && vw * 9 > vh * 16 + 9) {
                    // Window wider than 16:9: pillarbox the surface, never
                    // stretch it.
                    field.getHolder().setFixedSize(Math.round(vh * 16f / 9f), vh);
                } else {
                    // Window 16:9 or narrower: the surface follows the layout
                    // again, undoing an earlier fixed size.
                    field.getHolder().setSizeFromLayout();
                }
            });
        // Added after the SurfaceView, so the icons draw above the game.
        gameFrame.addView(new BoosterIcons(this), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // touch_controls: 1=always, 2=never, 0=automatic
        touchMode = getIntent().getIntExtra("touch_controls", 0);
        if (touchMode != 2) { // 2=never: not even in the view tree
            // The callback sends the panel's complete state each time, so replacing all three
            // fields is enough.
            touch = new TouchControls(this, (b, lt, rt) -> {
                touchButtons = b; touchLt = lt; touchRt = rt;
                sendPad();
            });
            touch.setLayout(getIntent().getStringExtra("touch_layout"));
        }
        if (portrait) panel = new CompanionView(this);
        // In portrait mode the first layout follows the current orientation; a later rotation is
        // handled by onConfigurationChanged().
        arrange(portrait && isTall());
        preferHighestRefreshRate(getWindow(), getDisplay());
        hideSystemBars(getWindow().getInsetsController());
        // Portrait mode never uses the second screen, so companion stays null there.
        if (!portrait) showCompanion();
        // Runs after showCompanion(), whose result decides visibility in automatic mode.
        updateTouch(); // devices already connected
        // Hot-plug: the touch panel follows gamepads connecting and leaving.
        ((InputManager) getSystemService(Context.INPUT_SERVICE))
                .registerInputDeviceListener(deviceListener, null);
        startSteamSync();
    }

    /**
     * While the Steam link is active, sends the queued Steam achievements
     * every 20 seconds whenever some are waiting.
     */
    private void startSteamSync() {
        // Without an active link no thread is started and steamSyncRunning stays false.
        SteamLink steam = new SteamLink(this);
        if (!steam.active()) return;
        steamSyncRunning = true;
        Thread worker = new Thread(() -> {
            // The flag is read only before each 20-second sleep, so after onDestroy one more pass
            // may still run.
            while (steamSyncRunning) {
                try { Thread.sleep(20_000); }
                catch (InterruptedException interrupted) { return; }
                // Skips the network work when nothing is queued.
                if (steam.waiting() == 0) continue;
                try {
                    // Only a non-empty result is logged; a failure leaves the queue for the next
                    // pass 20 seconds later.
                    List<?> sent = steam.sync();
                    if (!sent.isEmpty()) Log.i(TAG, "Steam achievements sent: " + sent);
                } catch (Exception e) {
                    // The queue stays for the next try.
                    Log.w(TAG, "Steam achievements wait for the next try: " + SteamLink.message(e));
                }
            }
        }, "steam-sync");
        // Daemon, so this thread never keeps the process alive on its own.
        worker.setDaemon(true);
        worker.start();
    }

    /** Requests the display's highest refresh mode at the current resolution. */
    private static void preferHighestRefreshRate(Window window, Display display) {
        // A failed lookup leaves the window's current preference untouched.
        if (window == null || display == null) return;
        Display.Mode current = display.getMode();
        Display.Mode best = current;
        // Example: with modes 1080×2400 at 60 and 120 Hz and 720×1600 at 144 Hz, while at
        // 1080×2400, the 120 Hz mode wins; the current mode is kept when nothing is faster.
        for (Display.Mode m : display.getSupportedModes())
            // Same resolution only: a mode at another resolution would change
            // the surface size.
            if (m.getPhysicalWidth() == current.getPhysicalWidth()
                    && m.getPhysicalHeight() == current.getPhysicalHeight()
                    && m.getRefreshRate() > best.getRefreshRate())
                best = m;
        WindowManager.LayoutParams lp = window.getAttributes();
        // Only a preference on the window; the system applies it while the window is visible.
        lp.preferredDisplayModeId = best.getModeId();
        window.setAttributes(lp);
        Log.i(TAG, "display " + display.getDisplayId() + ": mode "
                + best.getModeId() + " @ " + best.getRefreshRate() + " Hz");
    }

    /** Asks the compositor to run this surface at the display's highest rate. */
    private static void requestFrameRate(Surface surface, Display display) {
        // Surface.setFrameRate exists from API 30, so older systems skip the request.
        if (surface == null || display == null || android.os.Build.VERSION.SDK_INT < 30) return;
        float hz = display.getMode().getRefreshRate();
        // Unlike preferHighestRefreshRate(), this takes the top rate across all modes, whatever
        // their resolution.
        for (Display.Mode m : display.getSupportedModes()) hz = Math.max(hz, m.getRefreshRate());
        // Bad or late requests are logged and the surface keeps running at the default rate.
        try { surface.setFrameRate(hz, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE); }
        catch (IllegalArgumentException | IllegalStateException e) {
            Log.w(TAG, "setFrameRate(" + hz + "): " + e);
        }
    }

    /**
     * Hidden bars come back briefly on a swipe from the edge and then hide again.
     */
    private static void hideSystemBars(WindowInsetsController controller) {
        if (controller == null) return;
        controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    private void showCompanion() {
        // bottom_screen off: one screen only.
        if (!getIntent().getBooleanExtra("bottom_screen", true)) {
            Log.i(TAG, "second screen not used (Settings)");
            return;
        }
        DisplayManager displays = (DisplayManager) getSystemService(DISPLAY_SERVICE);
        Display[] companions = displays.getDisplays(
                DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        if (companions.length == 0) {
            Log.i(TAG, "no second display: single-screen mode");
            return;
        }
        // With several presentation displays, only the first one listed is used.
        Display cd = companions[0];
        Log.i(TAG, "companion display " + cd.getDisplayId() + " \"" + cd.getName() + "\"");
        companion = new Presentation(this, cd) {
            // Pad input that lands on the presentation's window is routed to the same handlers as
            // the game's own window.
            @Override public boolean dispatchKeyEvent(KeyEvent e) { return GameActivity.this.dispatchKeyEvent(e); }
            @Override public boolean dispatchGenericMotionEvent(MotionEvent e) { return GameActivity.this.dispatchGenericMotionEvent(e); }
        };
        // The companion window never takes the focus from the game.
        companion.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        FrameLayout stack = new FrameLayout(companion.getContext());
        SurfaceView screen = new SurfaceView(companion.getContext());
        screen.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder h) {}
            // Each size change hands the new surface and size to the engine; surfaceDestroyed()
            // below clears it with null and zero size.
            @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int hgt) {
                Log.i(TAG, "companion surface " + w + "x" + hgt);
                requestFrameRate(h.getSurface(), cd);
                GameActivity.nativeSetCompanionSurface(h.getSurface(), w, hgt);
            }
            @Override public void surfaceDestroyed(SurfaceHolder h) {
                GameActivity.nativeSetCompanionSurface(null, 0, 0);
            }
        });
        stack.addView(screen);
        CompanionView panels = new CompanionView(companion.getContext());
        // bottom_buttons defaults to true.
        panels.setDeck(getIntent().getBooleanExtra("bottom_buttons", true));
        stack.addView(panels);
        // Optional CRT overlay on the second screen.
        if (getIntent().getBooleanExtra("crt_filter", false))
            stack.addView(new CrtOverlay(companion.getContext()));
        companion.setContentView(stack);
        // Set before show(), so the window opens with the preferred mode.
        preferHighestRefreshRate(companion.getWindow(), cd);
        companion.show();
        // After show(), because the insets controller acts on the visible window.
        hideSystemBars(companion.getWindow().getInsetsController());
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {}

    /**
     * Nothing is done at creation: the size is known only in surfaceChanged(), which Android calls
     * right after.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Log.i(TAG, "surface " + w + "x" + h);
        requestFrameRate(holder.getSurface(), getDisplay());
        // The engine gets the surface before it is started, so nativeStart() always finds one.
        nativeSetSurface(holder.getSurface(), w, h);
        surfaceReady = true;
        // Portrait asked for but not yet tall: the start waits, so the engine does not start on a
        // landscape surface while the rotation is pending.
        if (portrait && !started && !isTall()) {
            // Portrait was asked for but the screen is still landscape: wait
            // a moment for the rotation, then start in landscape anyway.
            if (!waitPosted) {
                waitPosted = true;
                // If the rotation arrives first, onConfigurationChanged() rebuilds the layout, the
                // surface changes again and starts the game, and this runnable returns on started.
                new Handler(getMainLooper()).postDelayed(() -> {
                    if (started) return;
                    Log.i(TAG, "the screen stayed landscape: starting in landscape");
                    // Drops a tall column built earlier, so the landscape start uses the
                    // full-screen frame.
                    if (arrangedTall) arrange(false);
                    if (surfaceReady) startGame();
                }, 1500);
            }
            return;
        }
        startGame();
    }

    private void startGame() {
        // Every start path runs through this guard: surfaceChanged() and the delayed landscape
        // start may both reach it.
        if (started) return; // never initialize the engine twice
        started = true;
        java.io.File root = Storage.root(this);
        // The game data sits in the game folder under the storage root; the root itself goes along
        // as the second path.
        nativeStart(new java.io.File(root, "game").getAbsolutePath(), root.getAbsolutePath());
        // The application context is passed because the rumble thread outlives this activity.
        startRumble(getApplicationContext());
    }

    // nativeRumbleWait() packs the amplitude in the low 8 bits and the
    // duration in milliseconds above them; negative on timeout.
    private static boolean rumbleStarted;

    /**
     * Static flag and thread: one rumble loop per process, shared by every instance.
     */
    private static void startRumble(Context ctx) {
        if (rumbleStarted) return;
        rumbleStarted = true;
        Thread rumble = new Thread(() -> {
            Vibrator lastVib = null;
            for (;;) {
                // Example: packed 0x1F4FF gives amplitude 0xFF = 255 and 0x1F4 = 500 ms.
                int packed = nativeRumbleWait(1000);
                // The loop runs forever; a timeout just waits again.
                if (packed < 0) continue; // timeout
                int amplitude = packed & 0xFF;
                int millis = packed >>> 8;
                // Looked up for each request, so a gamepad connected mid-game takes over the
                // rumble.
                Vibrator vib = rumbleVibrator(ctx);
                // When the target changes, the old vibrator is stopped so it does not keep
                // running.
                if (lastVib != null && lastVib != vib) lastVib.cancel();
                lastVib = vib;
                if (vib == null) continue;
                try {
                    // Amplitude 0 or no duration is a stop request.
                    if (amplitude == 0 || millis <= 0) {
                        vib.cancel();
                        continue;
                    }
                    android.os.VibrationEffect effect = android.os.VibrationEffect.createOneShot(millis,
                            vib.hasAmplitudeControl() ? amplitude : android.os.VibrationEffect.DEFAULT_AMPLITUDE);
                    // VibrationAttributes overloads exist from API 33; older versions get the
                    // AudioAttributes overload with game usage.
                    if (android.os.Build.VERSION.SDK_INT >= 33)
                        vib.vibrate(effect, android.os.VibrationAttributes.createForUsage(
                                android.os.VibrationAttributes.USAGE_MEDIA));
                    else vib.vibrate(effect, new android.media.AudioAttributes.Builder().
                            setUsage(android.media.AudioAttributes.USAGE_GAME).build());
                } catch (RuntimeException e) {
                    Log.w(TAG, "rumble: " + e);
                }
            }
        }, "rumble");
        rumble.setDaemon(true);
        rumble.start();
    }

    private static Vibrator rumbleVibrator(Context ctx) {
        // Per-device vibrator managers exist from API 31; before that, only the phone vibrator is
        // tried.
        if (android.os.Build.VERSION.SDK_INT >= 31)
            for (int id : InputDevice.getDeviceIds()) {
                InputDevice dev = InputDevice.getDevice(id);
                if (!isGamepad(dev)) continue; // no real gamepad: nothing to vibrate
                Vibrator v = dev.getVibratorManager().getDefaultVibrator();
                // The first gamepad with a working vibrator wins; otherwise the phone vibrator is
                // tried.
                if (v != null && v.hasVibrator()) return v;
            }
        Vibrator phone = (Vibrator)ctx.getSystemService(Context.VIBRATOR_SERVICE);
        // Null means nothing can vibrate and the request is dropped.
        return phone != null && phone.hasVibrator() ? phone : null;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared first, so a pending delayed start does not start the engine without a surface.
        surfaceReady = false;
        // The engine drops its surface; the next surfaceChanged() supplies a new one.
        nativeSetSurface(null, 0, 0);
    }

    /** Keeps the game frame at a fixed height/width ratio unless fill is set. */
    private static final class AspectFrame extends FrameLayout {
        private final float ratio; // height/width
        /**
         * Package-visible so arrange() can switch it; it starts as true, filling like a plain
         * FrameLayout.
         */
        boolean fill = true;
        AspectFrame(Context ctx, float ratio) { super(ctx); this.ratio = ratio; }
        @Override
        protected void onMeasure(int ws, int hs) {
            // Fill: the parent's constraints are used as they are.
            if (this.fill) { super.onMeasure(ws, hs); return; }
            int w = MeasureSpec.getSize(ws);
            // Height is derived from the offered width only. Example: 1080 px wide at 0.5625 gives
            // round(607.5) = 608 px high; with ratio 0.75 it gives 810.
            int h = Math.round(w * ratio);
            super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reached when guideOpened() brings this activity back to the front with refocus set;
        // nothing else is done.
        Log.i(TAG, "back in front" + (intent.getBooleanExtra("refocus", false) ? " (guide open)" : ""));
    }

    // The guide opened: the second screen gives way to a small tab that
    // brings the panels back, and the game is brought back in front shortly
    // after.
    private static GameActivity current;
    /**
     * Can be called from any thread; all work is posted to the UI thread, and a null current makes
     * it a no-op.
     */
    static void guideOpened() {
        // Read once into a local, so the posted work uses this instance even if current changes
        // meanwhile.
        GameActivity self = current;
        if (self == null) return;
        self.runOnUiThread(() -> {
            if (self.companion != null) self.companion.hide();
            self.showGuideTab(true);
            // The 900 ms delay gives the guide time to open before the game is moved back in front
            // of it.
            new Handler(self.getMainLooper()).postDelayed(() -> {
                try {
                    ActivityOptions opts = ActivityOptions.makeBasic();
                    if (self.getDisplay() != null)
                        opts.setLaunchDisplayId(self.getDisplay().getDisplayId());
                    // REORDER_TO_FRONT brings the existing instance forward and delivers the
                    // intent to onNewIntent(), without creating a new one.
                    self.startActivity(new Intent(self, GameActivity.class)
                        .putExtra("refocus", true)
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                              | Intent.FLAG_ACTIVITY_NO_ANIMATION),
                              opts.toBundle());
                } catch (RuntimeException e) {
                    Log.w(TAG, "game not brought back in front: " + e);
                }
            }, 900);
        });
    }

    // Hides the second screen's panels.
    static void panelsAside() {
        // Same thread rules as guideOpened(), but the guide tab is not shown, so the panels come
        // back only through guideClosed().
        GameActivity self = current;
        if (self == null) return;
        self.runOnUiThread(() -> {
            if (self.companion != null) self.companion.hide();
        });
    }

    // The guide closed: the tab goes and the panels come back.
    static void guideClosed() {
        GameActivity self = current;
        if (self == null) return;
        // Hiding the tab and reshowing the panels happen together, in that order, on the UI
        // thread.
        self.runOnUiThread(() -> {
            self.showGuideTab(false);
            self.showPanels();
        });
    }

    private void showPanels() {
        // isShowing() avoids showing twice; bars are hidden again because a reshown window gets
        // its bars back.
        if (companion != null && !companion.isShowing()) { companion.show(); hideSystemBars(companion.getWindow().getInsetsController()); }
    }

    private void showGuideTab(boolean on) {
        // Hiding keeps the tab for reuse; it is dismissed only in onDestroy.
        if (!on) { if (guideTab != null) guideTab.hide(); return; }
        // Without a second screen there is no display to put the tab on.
        if (companion == null) return;
        if (guideTab == null) {
            // Same input forwarding as the companion, so the pad still works while the tab's
            // window is on that display.
            guideTab = new Presentation(this, companion.getDisplay()) {
                @Override public boolean dispatchKeyEvent(KeyEvent e) { return GameActivity.this.dispatchKeyEvent(e); }
                @Override public boolean dispatchGenericMotionEvent(MotionEvent e) { return GameActivity.this.dispatchGenericMotionEvent(e); }
            };
            // Density turns dp into pixels: at 2.75 the 52 dp tab is 143 px.
            float d = getResources().getDisplayMetrics().density;
            // A small arrow button in the bottom corner of the second screen
            // brings the panels back.
            View tab = new View(guideTab.getContext()) {
                final android.graphics.Paint pen = new android.graphics.Paint(
                        android.graphics.Paint.ANTI_ALIAS_FLAG);
                final android.graphics.Path arrow = new android.graphics.Path();
                @Override protected void onDraw(android.graphics.Canvas canvas) {
                    float w = getWidth(), h = getHeight();
                    float cx = w / 2f, cy = h / 2f;
                    // The arrow spans 24% of the smaller side either way from the centre.
                    float reach = Math.min(w, h) * 0.24f;
                    pen.setColor(Color.WHITE);
                    pen.setStyle(android.graphics.Paint.Style.STROKE);
                    pen.setStrokeWidth(3.2f * d);
                    pen.setStrokeCap(android.graphics.Paint.Cap.ROUND);
                    pen.setStrokeJoin(android.graphics.Paint.Join.ROUND);
                    arrow.reset();
                    // A horizontal shaft, then a head whose two strokes meet at the left end: the
                    // arrow points left.
                    arrow.moveTo(cx + reach, cy); arrow.lineTo(cx - reach, cy);
                    arrow.moveTo(cx - reach * 0.10f, cy - reach * 0.90f);
                    arrow.lineTo(cx - reach, cy); arrow.lineTo(cx - reach * 0.10f, cy + reach * 0.90f);
                    canvas.drawPath(arrow, pen);
                }
            };
            tab.setContentDescription("Back to the panels");
            // The window wraps its content, so this minimum and the layout params below set the
            // tab's size.
            int size = (int)(52 * d); tab.setMinimumWidth(size);
            tab.setMinimumHeight(size);
            android.graphics.drawable.GradientDrawable skin = new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TL_BR, new int[] {
                    0xF02B4BA8, 0xF00B1A4E });
            skin.setCornerRadius(12f * d);
            skin.setStroke((int)(2f * d), 0xFFDCDCF0);
            tab.setBackground(skin);
            // Hides itself and shows the panels, the same steps as guideClosed().
            tab.setOnClickListener(v -> {
                v.performHapticFeedback(android.view.HapticFeedbackConstants.
                    VIRTUAL_KEY);
                showGuideTab(false);
                showPanels();
            });
            guideTab.setContentView(tab, new ViewGroup.LayoutParams(size, size));
            Window w = guideTab.getWindow();
            // Not focusable, and not touch modal, so touches outside the tab go to the windows
            // behind it.
            w.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                      | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // Transparent window background, so only the rounded skin shows, without a dialog
            // frame.
            w.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = android.view.Gravity.BOTTOM | android.view.Gravity.END;
            // With bottom and end gravity, the offsets push the tab 16 dp in from the bottom and
            // end edges.
            lp.x = lp.y = (int)(16 * d);
            w.setAttributes(lp);
            // A touch outside must not close the tab, since those touches are meant for the
            // windows behind.
            guideTab.setCanceledOnTouchOutside(false);
        }
        guideTab.show();
    }

    @Override
    protected void onDestroy() {
        // Presentations are dismissed with the activity so their windows do not outlive it.
        if (companion != null) companion.dismiss();
        if (guideTab != null) guideTab.dismiss();
        // Cleared only when still this instance, so a newer activity that already took over stays
        // reachable.
        if (current == this) current = null;
        // Stops the sync loop after its current sleep; the rumble thread is process-wide and keeps
        // running.
        steamSyncRunning = false;
        ((InputManager) getSystemService(Context.INPUT_SERVICE)).
            unregisterInputDeviceListener(deviceListener);
        super.onDestroy();
    }

    /**
     * Starts the engine with the game folder and the storage root; startGame() calls it at most
     * once per instance.
     */
    private static native void nativeStart(String gameDir, String rootDir);
    private static native void nativeSetSurface(Surface surface, int width, int height);
    /**
     * Second-screen surface with its size, or null with 0 by 0 when that surface is destroyed.
     */
    private static native void nativeSetCompanionSurface(Surface surface, int width, int height);
    /**
     * Whole merged state each call: buttons bitmask, triggers 0..255, sticks in signed 16-bit
     * range.
     */
    private static native void nativePad(int buttons, int leftTrigger, int rightTrigger,
                                         int lx, int ly, int rx, int ry);
    /**
     * Blocks up to millis; the result is decoded in startRumble().
     */
    private static native int nativeRumbleWait(int millis);

    // Keyboard keys onto the same button bits as the gamepad.
    private static int keyboardBit(int k) {
        // Reuses xinputBit()'s bits: 0x8000 is Y, 0x200 R1, 0x10 Start, 0x100 L1, 0x4000 X, 0x1000
        // B, 0x2000 A and 0x20 Select, so a key and a pad button can stand for each other.
        switch (k) {
            case KeyEvent.KEYCODE_C: case KeyEvent.KEYCODE_TAB: return 0x8000;
            case KeyEvent.KEYCODE_E: case KeyEvent.KEYCODE_PAGE_DOWN: return 0x200;
            case KeyEvent.KEYCODE_P: case KeyEvent.KEYCODE_ESCAPE: return 0x10;
            case KeyEvent.KEYCODE_Q: case KeyEvent.KEYCODE_PAGE_UP: return 0x100;
            case KeyEvent.KEYCODE_V: return 0x4000;
            case KeyEvent.KEYCODE_X: case KeyEvent.KEYCODE_DEL: return 0x1000;
            case KeyEvent.KEYCODE_Z: case KeyEvent.KEYCODE_SPACE: case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER: return 0x2000;
            case KeyEvent.KEYCODE_SHIFT_LEFT: case KeyEvent.KEYCODE_SHIFT_RIGHT:
            case KeyEvent.KEYCODE_INSERT: return 0x20;
            case KeyEvent.KEYCODE_NUMPAD_2: return 0x2;  // d-pad down
            case KeyEvent.KEYCODE_NUMPAD_4: return 0x4;  // d-pad left
            case KeyEvent.KEYCODE_NUMPAD_6: return 0x8;  // d-pad right
            case KeyEvent.KEYCODE_NUMPAD_8: return 0x1;  // d-pad up
            default: return 0;
        }
    }
}
