/*
 * Robolectric tests for GameActivity. They start it from intent extras and feed it surface
 * changes, key presses, gamepad motion, touches, input-device plug events and a second display.
 * Results are checked in the engine's ff7.log, the view tree, the dialogs shown and the system
 * services. The @Before step calls installEngine before each test. playing adds a 1280 by 720
 * surface so the engine has started, and lastPad reads the newest pad line: buttons, two triggers,
 * then four stick axes.
 */
package com.velrilix;

import static com.velrilix.Robo.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Presentation;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {

    /** Records Os.setenv, which Robolectric leaves undone. */
    @Implements(android.system.Os.class)
    public static class Env {
        static final Map<String, String> set = new HashMap<>();

        @Implementation
        protected static void setenv(String name, String value, boolean overwrite) {
            // Keeps only the last value per name and ignores the overwrite flag, so a repeated
            // name would show its latest value.
            set.put(name, value);
        }
    }

    /** Records what the game asks of its surface's size. */
    static class SizeRecorder extends ShadowSurfaceView.FakeSurfaceHolder {
        String asked;
        @Override public void setFixedSize(int w, int h) { asked = w + "x" + h; }
        @Override public void setSizeFromLayout() { asked = "layout"; }
    }

    @Before
    public void engine() throws Exception {
        installEngine();
    }

    static ActivityController<GameActivity> start(Intent extras) {
        return Robolectric.buildActivity(GameActivity.class, new Intent(app(), GameActivity.class).putExtras(extras)).setup();
    }

    static View view(GameActivity g) {
        return g.getWindow().getDecorView();
    }

    static void surface(View root, int w, int h) {
        // Emits a surface change, format 0, on the SurfaceView that find returns from the given
        // root.
        shadowOf(find(root, SurfaceView.class)).getFakeSurfaceHolder().emitSurfaceChanged(0, w, h);
    }

    static String log() throws Exception {
        return read(new File(root(), "ff7.log"));
    }

    static String lastPad() throws Exception {
        String log = log();
        // Takes everything from the last pad line to the end, so the log must already hold at
        // least one pad line.
        return log.substring(log.lastIndexOf("pad ")).trim();
    }

    static GameActivity playing(Intent extras) {
        GameActivity g = start(extras).get();
        surface(view(g), 1280, 720);
        return g;
    }

    static void secondScreen() {
        DisplayManager dm = app().getSystemService(DisplayManager.class);
        // Adds an external 800 by 480 dp display and flags it FLAG_PRESENTATION, so it counts as a
        // presentation display.
        Display d = dm.getDisplay(ShadowDisplayManager.addDisplay("w800dp-h480dp", 2 /* external */));
        shadowOf(d).setFlags(Display.FLAG_PRESENTATION);
    }

    /** What the system tells the registered input-device listeners. */
    static void plugged(InputDevice device, boolean in) {
        // Updates the shadow InputManager, then calls every listener in InputManagerGlobal's
        // private list by hand through reflection. The field names mInputDeviceListeners and
        // mListener must match the platform classes loaded at run time.
        InputManager im = app().getSystemService(InputManager.class);
        if (in) shadowOf(im).addInputDevice(device);
        else shadowOf(im).removeInputDevice(device.getId());
        Object global = ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(
                GameScreenTest.class.getClassLoader(), "android.hardware.input.InputManagerGlobal"), "getInstance");
        for (Object d : (List<?>) ReflectionHelpers.getField(global, "mInputDeviceListeners")) {
            InputManager.InputDeviceListener l = ReflectionHelpers.getField(d, "mListener");
            if (in) l.onInputDeviceAdded(device.getId());
            else l.onInputDeviceRemoved(device.getId());
        }
    }

    static KeyEvent key(int action, int code, InputDevice device) {
        // setDevice attaches the built device to the event, so its sources and keyboard type reach
        // the activity.
        KeyEvent e = new KeyEvent(0, 0, action, code, 0, 0, device.getId(), 0);
        shadowOf(e).setDevice(device);
        return e;
    }

    static void press(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    @Config(shadows = Env.class)
    public void theEngineLoadsWithTheEnvSwitchAndStartsOnceTheSurfaceIsThere() throws Exception {
        // Clears the static loaded flag so the loading step runs again in this test, whatever
        // earlier tests did.
        ReflectionHelpers.setStaticField(GameActivity.class, "loaded", false);
        write(new File(root(), "env.txt"), "  FF7_SIMULATE_STATIC_TAKEN=1  \nFF7_OTHER=1\nFF7_SIMULATE_STATIC_TAKEN=2\n");
        GameActivity g = start(new Intent()).get();
        // env.txt holds a padded first line, another name and a later duplicate. Only the trimmed
        // first entry reaches setenv, since Env would otherwise also hold FF7_OTHER or the value
        // 2.
        assertEquals(Map.of("FF7_SIMULATE_STATIC_TAKEN", "1"), Env.set);
        assertFalse(log().contains("start"));
        surface(view(g), 1280, 720);
        surface(view(g), 1920, 1080);
        String game = new File(root(), "game").getAbsolutePath();
        // The first surface change starts the engine with the game folder and the root path; the
        // second only logs its new size.
        assertTrue(log(), log().endsWith("start " + game + " " + root().getAbsolutePath() + "\nsurface 1920x1080\n"));
    }

    @Test
    @Config(qualifiers = "land")
    public void portraitWaitsForTheRotationThenStartsInLandscape() throws Exception {
        // With portrait asked on a landscape screen, the start waits. After 1.5 seconds it starts
        // anyway, with the touch controls sharing the surface's parent.
        GameActivity g = start(new Intent().putExtra("portrait", true)).get();
        surface(view(g), 1280, 720);
        assertFalse(log().contains("start"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(log().contains("start"));
        assertSame(find(view(g), SurfaceView.class).getParent(), find(view(g), TouchControls.class).getParent());
    }

    @Test
    @Config(qualifiers = "land")
    public void portraitRearrangesIntoTheColumnWhenTheScreenTurnsBeforeTheStart() throws Exception {
        ActivityController<GameActivity> c = start(new Intent().putExtra("portrait", true));
        surface(view(c.get()), 1280, 720);
        // Turning to portrait before that delay rebuilds the layout into a LinearLayout column,
        // and the portrait-shaped surface then starts the engine.
        RuntimeEnvironment.setQualifiers("+port");
        c.configurationChange();
        assertTrue(find(view(c.get()), CompanionView.class).getParent() instanceof LinearLayout);
        surface(view(c.get()), 720, 1280);
        assertTrue(log().contains("start"));
    }

    @Test
    public void portraitStacksGamePanelAndTouchControlsAndKeepsTheAspect() throws Exception {
        for (int aspect : new int[] {0, 2}) {
            GameActivity g = start(new Intent().putExtra("portrait", true).putExtra("aspect", aspect)).get();
            LinearLayout column = (LinearLayout) find(view(g), CompanionView.class).getParent();
            View game = column.getChildAt(0), panel = column.getChildAt(1), touch = column.getChildAt(2);
            // The game's height is 0.75 of the column width for aspect 0 and 0.5625 for aspect 2,
            // so a 320-pixel column gives 240 or 180.
            assertEquals(Math.round(column.getWidth() * (aspect == 0 ? 0.75f : 0.5625f)), game.getHeight());
            assertTrue(touch instanceof TouchControls);
            // The touch controls are 1.5 times the panel height, within 3 pixels.
            assertEquals(2 * touch.getHeight(), 3 * panel.getHeight(), 3);
            surface(view(g), 320, 180);
            assertTrue(log().contains("start"));
        }
    }

    @Test
    public void aspect3PillarboxesWindowsWiderThan16To9() throws Exception {
        GameActivity g = start(new Intent().putExtra("aspect", 3)).get();
        SurfaceView field = find(view(g), SurfaceView.class);
        SizeRecorder size = new SizeRecorder();
        ReflectionHelpers.setField(shadowOf(field), "fakeSurfaceHolder", size);
        // 16:9 of a 400-pixel height is 711.1, so a 1200-wide field asks 711x400. At 360 high the
        // 16:9 width is 640: 641 still takes the layout size, while 642 is pillarboxed to 640x360.
        field.layout(0, 0, 1200, 400);
        assertEquals("711x400", size.asked);
        field.layout(0, 0, 641, 360);
        assertEquals("layout", size.asked);
        field.layout(0, 0, 642, 360);
        assertEquals("640x360", size.asked);
    }

    @Test
    public void padKeysKeyboardTriggersSticksAndHatReachTheEngine() throws Exception {
        GameActivity g = playing(new Intent().putExtra("touch_controls", 2));
        // Each pair is a key code and the button bit it must send; keyboard keys share gamepad
        // bits, such as Z with A's 8192, Escape with 16 and Back with 32.
        int[][] keys = {{KeyEvent.KEYCODE_BUTTON_A, 8192}, {KeyEvent.KEYCODE_BACK, 32}, {KeyEvent.KEYCODE_BUTTON_R1, 512},
                {KeyEvent.KEYCODE_Z, 8192}, {KeyEvent.KEYCODE_NUMPAD_8, 1}, {KeyEvent.KEYCODE_ESCAPE, 16}, {KeyEvent.KEYCODE_C, 32768}};
        for (int[] k : keys) {
            assertTrue(g.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, k[0])));
            assertEquals("pad " + k[1] + " 0 0 0 0 0 0", lastPad());
            g.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, k[0]));
            assertEquals("pad 0 0 0 0 0 0 0", lastPad());
        }
        String before = log();
        assertFalse(g.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F)));
        assertEquals(before, log());
        g.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
        g.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MOVE_END));
        // KEYCODE_1 and MOVE_END drive both triggers to 255 without setting any button bit.
        assertEquals("pad 0 255 255 0 0 0 0", lastPad());
        g.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_1));
        g.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MOVE_END));
        // DPAD_UP is pressed here and never released, so its bit 1 stays in the next pad line.
        g.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));

        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        float[][] axes = {{MotionEvent.AXIS_X, 0.5f}, {MotionEvent.AXIS_Y, -1}, {MotionEvent.AXIS_Z, -1.5f},
                {MotionEvent.AXIS_RZ, 1}, {MotionEvent.AXIS_LTRIGGER, 0.5f}, {MotionEvent.AXIS_BRAKE, 0.2f},
                {MotionEvent.AXIS_GAS, 1}, {MotionEvent.AXIS_HAT_X, -1}, {MotionEvent.AXIS_HAT_Y, 0.5f}};
        for (float[] a : axes) c.setAxisValue((int) a[0], a[1]);
        assertTrue(g.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[] {new MotionEvent.PointerProperties()}, new MotionEvent.PointerCoords[] {c},
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0)));
        // 5 is bit 1 from DPAD_UP plus bit 4, with hat Y at 0.5 adding none. 128 matches 0.5 times
        // 255 rounded up, and gas 1 gives 255. X 0.5 gives 16384 and Y -1 gives 32767, sign
        // flipped. Z -1.5 is clamped to -32768, and RZ 1 is flipped to -32767.
        assertEquals("pad 5 128 255 16384 32767 -32768 -32767", lastPad());
    }

    @Test
    public void touchControlsFollowTheirModeGamepadsAndRealKeysAndGiveTheKeysBits() throws Exception {
        // Mode 2 creates no touch controls at all, while the default mode does.
        assertNull(find(view(start(new Intent().putExtra("touch_controls", 2)).get()), TouchControls.class));
        GameActivity g = playing(new Intent());
        TouchControls touch = find(view(g), TouchControls.class);
        // Laying out at 900 by 450 and then calling setLayout places the keys, with the face
        // buttons at x 725, right of the 450 midpoint.
        touch.layout(0, 0, 900, 450);
        touch.setLayout("");
        TouchControls.Key a = null, b = null;
        for (TouchControls.Key k : touch.keys)
            if (k.bit == 1 << 13) a = k;
            else if (k.bit == 1 << 12) b = k;
        assertTrue(a.x > 450);
        press(touch, MotionEvent.ACTION_DOWN, a.x, a.y);
        assertEquals("pad 8192 0 0 0 0 0 0", lastPad());
        // A second finger lands on B while the first stays on A, so the mask becomes 8192 plus
        // 4096, which is 12288.
        MotionEvent second = MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, a.x, a.y, 0);
        shadowOf(second).setPointer2(b.x, b.y);
        touch.dispatchTouchEvent(second);
        assertEquals("pad 12288 0 0 0 0 0 0", lastPad());

        InputDevice pad = new InputDevice.Builder().setId(7).setName("pad")
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build();
        // Plugging in a gamepad hides the controls and sends an all-zero pad line, releasing what
        // the fingers held; unplugging it shows them again.
        plugged(pad, true);
        assertEquals(View.GONE, touch.getVisibility());
        assertEquals("pad 0 0 0 0 0 0 0", lastPad());
        plugged(pad, false);
        assertEquals(View.VISIBLE, touch.getVisibility());
        // A key from a gamepad with id -1 leaves the controls shown, while a key from an
        // alphabetic keyboard hides them.
        g.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, new InputDevice.Builder().setId(-1)
                .setSources(InputDevice.SOURCE_GAMEPAD).build()));
        assertEquals(View.VISIBLE, touch.getVisibility());
        InputDevice keyboard = new InputDevice.Builder().setId(8).setName("keys").setSources(InputDevice.SOURCE_KEYBOARD)
                .setKeyboardType(InputDevice.KEYBOARD_TYPE_ALPHABETIC).build();
        g.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE, keyboard));
        assertEquals(View.GONE, touch.getVisibility());

        touch.setLayout("mirrored");
        // a is the same Key object, moved in place by the mirrored layout to the left half.
        assertTrue(a.x < 450);
    }

    @Test
    public void touchControlsGiveWayToASecondScreenUnlessAlwaysOn() throws Exception {
        secondScreen();
        // With a presentation display present, the default mode hides the controls, while mode 1
        // keeps them visible.
        assertEquals(View.GONE, find(view(start(new Intent()).get()), TouchControls.class).getVisibility());
        assertEquals(View.VISIBLE, find(view(start(new Intent().putExtra("touch_controls", 1)).get()), TouchControls.class).getVisibility());
    }

    @Test
    public void theSecondScreenHoldsTheEnginesSurfaceThePanelsTheDeckAndTheCrtOverlay() throws Exception {
        secondScreen();
        GameActivity g = playing(new Intent().putExtra("crt_filter", true));
        // The companion is the newest dialog, a Presentation on the second display, and it carries
        // the CRT overlay.
        Presentation companion = (Presentation) ShadowDialog.getLatestDialog();
        View screen = companion.getWindow().getDecorView();
        assertNotNull(find(screen, CrtOverlay.class));
        surface(screen, 800, 480);
        assertTrue(log().endsWith("companion 800x480\n"));
        View l2 = labelled(screen, "L2");
        // The companion's own L2 and START views, pressed at their local point 1,1, give the left
        // trigger and bit 16.
        press(l2, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals("pad 0 255 0 0 0 0 0", lastPad());
        press(l2, MotionEvent.ACTION_UP, 1, 1);
        press(labelled(screen, "START"), MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals("pad 16 0 0 0 0 0 0", lastPad());

        // Opening the guide swaps the companion for another dialog and, after 900 ms, starts an
        // activity with refocus set; closing the guide swaps back.
        GameActivity.guideOpened();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog tab = ShadowDialog.getLatestDialog();
        assertFalse(companion.isShowing());
        assertTrue(tab.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertTrue(shadowOf(g).getNextStartedActivity().getBooleanExtra("refocus", false));
        GameActivity.guideClosed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(companion.isShowing());
        assertFalse(tab.isShowing());
        // After panelsAside hides the companion, the guide's Back to the panels view brings it
        // back and closes the guide dialog.
        GameActivity.panelsAside();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(companion.isShowing());
        GameActivity.guideOpened();
        shadowOf(Looper.getMainLooper()).idle();
        for (View v : all(tab.getWindow().getDecorView(), View.class))
            if ("Back to the panels".equals(String.valueOf(v.getContentDescription()))) v.performClick();
        assertTrue(companion.isShowing());
        assertFalse(tab.isShowing());
    }

    @Test
    public void oneScreenOnlyWhenTheSecondIsTurnedOff() throws Exception {
        secondScreen();
        // With bottom_screen false, no dialog is shown even though a second display is present.
        start(new Intent().putExtra("bottom_screen", false));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    /**
     * Builds a 216-byte little-endian header: the bytes FF7 at 0, int 3 at 8, int 216 at 12, the
     * time as a long at 80, the location from 160 and the seconds at 208.
     */
    private static byte[] header(String location, long when, int seconds) {
        ByteBuffer b = ByteBuffer.allocate(216).order(ByteOrder.LITTLE_ENDIAN);
        b.put("FF7".getBytes()).putInt(8, 3).putInt(12, 216).putLong(80, when);
        b.position(160);
        b.put(location.getBytes());
        return b.putInt(208, seconds).array();
    }

    @Test
    public void thePanelListsTheSaveStatesAndTapSelectsAndLongPressDeletes() throws Exception {
        File dir = new File(root(), "savestates");
        dir.mkdirs();
        Files.write(new File(dir, "quick.ff7s").toPath(), header("Sector 7 Slums", 1_700_000_000L, 3725));
        Files.write(new File(dir, "slot02.ff7s").toPath(), header("Kalm", 0, 0));
        Files.write(new File(dir, "slot03.ff7s").toPath(), "FF7 short".getBytes());
        byte[] wrong = header("Junon", 0, 0);
        // Changing the int at offset 8 from 3 to 2 turns an otherwise complete header into an
        // unreadable slot.
        wrong[8] = 2;
        Files.write(new File(dir, "slot04.ff7s").toPath(), wrong);
        write(new File(dir, "current.txt"), "2");
        GameActivity g = start(new Intent().putExtra("portrait", true)).get();
        CompanionView panel = find(view(g), CompanionView.class);
        String shown = screen(panel);
        // 3725 seconds shows as 1:02:05. current.txt marks row 2. The short file and the altered
        // file read as unreadable, and slot 5, which has no file, as empty.
        assertTrue(shown, shown.startsWith("   1  Sector 7 Slums  ·  "));
        assertTrue(shown, shown.contains("  ·  1:02:05\n\u25B6 2  Kalm  ·  "));
        assertTrue(shown, shown.contains("\n   3  unreadable\n   4  unreadable\n   5  empty\n"));
        // Tapping an empty slot selects it, writing its number to current.txt.
        labelled(panel, "   5  empty").performClick();
        assertEquals("5", read(new File(dir, "current.txt")));
        // Long-pressing slot 1's row deletes quick.ff7s, which leaves slot 1 empty.
        screen(panel).lines().filter(l -> l.contains("Sector 7")).findFirst().ifPresent(l -> labelled(panel, l).performLongClick());
        assertFalse(new File(dir, "quick.ff7s").exists());
        assertTrue(screen(panel).startsWith("   1  empty\n"));
    }

    @Test
    public void aTriggerPulledInTheGameRumblesThePhone() throws Exception {
        GameActivity g = playing(new Intent().putExtra("touch_controls", 2));
        g.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R2));
        android.os.Vibrator phone = app().getSystemService(android.os.Vibrator.class);
        // Polls with until rather than checking once; the rumble must last 100 ms.
        until(() -> shadowOf(phone).isVibrating());
        assertEquals(100, shadowOf(phone).getMilliseconds());
    }

    @Test
    public void boosterIconsShowABadgeForEachBoosterInForce() throws Exception {
        new GameInstall(app()).writeBoosters(3, true, false, true, true, 1, 2, 1, true, 0);
        GameActivity g = start(new Intent()).get();
        assertEquals(List.of("Speed \u00D73", "No encounters", "Save anywhere", "EXP \u00D72", "Autofire"),
                find(view(g), BoosterIcons.class).badges);
    }
}
