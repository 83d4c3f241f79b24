package com.velrilix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** Scanlines over the second screen: a dark line on every third row. */
final class CrtOverlay extends View {
    private final Paint pen = new Paint();

    CrtOverlay(Context ctx) {
        super(ctx);
        pen.setColor(0x66000000);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int y = 0; y < getHeight(); y += 3)
            canvas.drawLine(0, y, getWidth(), y, pen);
    }
}
