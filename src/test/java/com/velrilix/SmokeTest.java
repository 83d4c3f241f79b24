package com.velrilix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.content.Intent;
import android.view.*;
import android.widget.TextView;
import java.io.File;
import java.nio.file.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void game() throws Exception {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        File lib = new File(ctx.getFilesDir(), "game/libff7.so");
        lib.getParentFile().mkdirs();
        Files.copy(Paths.get(System.getProperty("velrilix.engine")), lib.toPath());
        int id = ShadowDisplayManager.addDisplay("w800dp-h480dp", 2);
        android.hardware.display.DisplayManager dm = (android.hardware.display.DisplayManager) ctx.getSystemService("display");
        shadowOf(dm.getDisplay(id)).setFlags(Display.FLAG_PRESENTATION);
        android.view.Display[] ds = ((android.hardware.display.DisplayManager) ctx.getSystemService("display")).getDisplays(android.hardware.display.DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        System.out.println("presentation displays " + ds.length);
        ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class, new Intent(ctx, GameActivity.class).putExtra("aspect", 2)).setup();
        GameActivity a = c.get();
        View root = a.getWindow().getDecorView();
        dump(root, "");
        SurfaceView sv = find(root);
        SurfaceHolder h = sv.getHolder();
        for (SurfaceHolder.Callback cb : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) cb.surfaceChanged(h, 0, 1280, 720);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L2));
        Thread.sleep(300);
        System.out.println("vib " + shadowOf((android.os.Vibrator) ctx.getSystemService("vibrator")).isVibrating() + " " + shadowOf((android.os.Vibrator) ctx.getSystemService("vibrator")).getMilliseconds());
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) { System.out.println("dialog " + d); dump(d.getWindow().getDecorView(), " "); }
        GameActivity.guideOpened(); shadowOf(android.os.Looper.getMainLooper()).idle(); System.out.println("guide opened");
        GameActivity.guideClosed(); shadowOf(android.os.Looper.getMainLooper()).idle(); System.out.println("guide closed");
        System.out.println(new String(Files.readAllBytes(new File(Storage.root(ctx), "ff7.log").toPath())));
    }
    static SurfaceView find(View v) {
        if (v instanceof SurfaceView) return (SurfaceView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { SurfaceView s = find(((ViewGroup) v).getChildAt(i)); if (s != null) return s; }
        return null;
    }
    static void dump(View v, String ind) {
        System.out.println(ind + v.getClass().getSimpleName() + " " + v.getWidth() + "x" + v.getHeight() + " vis=" + v.getVisibility());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }
}
