/*
 * Draws a colour wheel and turns each touch into a colour. The angle around the centre gives the
 * hue, the distance from it the saturation, and the brightness is always full. A
 * white-to-transparent radial gradient over a hue sweep makes the picture match what
 * dispatchTouchEvent computes.
 */
package com.jaldevia.wifi.led.bulb;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

// A hue and saturation wheel: the angle from the centre is the hue, the distance the saturation.
public class ColorPicker extends View {
    private Paint huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint saturationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = Color.WHITE;

    public ColorPicker(Context context) {
        super(context);
    }

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // The colour under the last touch.
    public int getColor() {
        return color;
    }

    private float radius() {
        // Half the shorter side, so the wheel fits inside a view that is not square.
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        huePaint.setShader(new SweepGradient(cx, cy, new int[]{Color.RED, Color.YELLOW, Color.GREEN,
                Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED}, null));
        // The radius is kept at 1 or more because RadialGradient rejects a zero radius, which is
        // what a view not yet laid out would give.
        saturationPaint.setShader(new RadialGradient(cx, cy, Math.max(radius(), 1f), Color.WHITE,
                Color.TRANSPARENT, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, radius(), huePaint);
        canvas.drawCircle(cx, cy, radius(), saturationPaint);
    }

    // The colour is taken before the touch reaches the listeners, so they read this touch's colour.
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getHeight() / 2f;
        // atan2 gives -180 to 180 degrees, running clockwise because y grows downward, the same
        // direction as the sweep. A touch straight above the centre gives -90, which becomes 270.
        float hue = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
        // Saturation is clamped to 1 outside the wheel. At half the radius from the centre it is
        // 0.5.
        float saturation = (float) Math.min(1, Math.hypot(dx, dy) / Math.max(radius(), 1f));
        color = Color.HSVToColor(new float[]{hue, saturation, 1f});
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Claiming the down event keeps the moves of the same gesture coming here, so the colour
        // follows the finger.
        return true;
    }
}
