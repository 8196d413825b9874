/*
 * Draws an animated wave. While playing, it paints waveCount red curves on a light grey
 * background; each curve is a sine scaled by a parabola that peaks at the horizontal centre, and
 * later curves are flatter and thinner. When not playing, it draws flat red lines through the
 * vertical centre. setAmplitude sets the height and the playing flag. Each onDraw moves the phase
 * forward and calls invalidate, so the view keeps redrawing.
 */
package com.jaldevia.wifi.led.bulb;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class WaveFormView extends View {
	Paint paint;

	private float frequency;
	private float phase;
	private float amplitude;
	private float minAmplitude;
	private float phaseSpeed;
	private float strokeWidth;
	private float firstStrokeWidth;
	private float step;
	private float waveCount;
	Rect bounds;
	boolean playing = false;

	public WaveFormView(Context context) {
		super(context);
		init();
	}

	public WaveFormView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public WaveFormView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	@TargetApi(21)
	public WaveFormView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	private void init() {
		frequency = 1.5f;
		amplitude = 0.5f;
		minAmplitude = 0.01f;
		waveCount = 10;
		phaseSpeed = -0.15f;
		step = 5f;
		firstStrokeWidth = 3f;
		strokeWidth = 1f;

		paint = new Paint();
		paint.setColor(Color.RED); 
	}

	public void setAmplitude(float amplitude, boolean play) {
		// Clamping to minAmplitude (0.01) keeps the wave from going fully flat.
		this.amplitude = Math.max(amplitude, minAmplitude);
		this.playing = play;


	}

	@Override
	protected void onDraw(Canvas canvas) {
		bounds = new Rect(0, 0, canvas.getWidth(), canvas.getWidth());
		
		 canvas.drawColor(Color.LTGRAY); 
		if (this.playing) {
			for (int w = 0; w < waveCount; w++) {
				paint.setStrokeWidth(w == 0 ? firstStrokeWidth : strokeWidth);

				// canvas.getHeight() / 2 is integer division, done before the conversion to float.
				float halfHeight = canvas.getHeight() / 2;
				float width = canvas.getWidth();
				float mid = canvas.getWidth() / 2;
				// The 4 px margin keeps the peaks inside the view.
				float maxAmplitude = halfHeight - 4;

				// Progress goes from 1 down toward 0, determined by the
				// current wave idx, which is used to alter the wave's amplitude.
				float progress = 1.0f - w / waveCount;
				// For w = 0, progress is 1 and the factor is 1. For w = 5 of 10, progress is 0.5
				// and the factor is 0.25. For w = 9, progress is 0.1 and the factor is -0.35,
				// which flips the curve.
				float normedAmplitude = (1.5f * progress - 0.5f) * amplitude;

				Path path = new Path();

				float multiplier = Math.min(1f, (progress / 3f * 2f) + (1f / 3f));

				// Running up to width + step lets the last point reach or pass the right edge.
				for (float x = 0; x < width + step; x += step) {

					// We use a parable to scale the sinus wave, that has its
					// peak in the middle of the view.
					float scaling = (float) (-Math.pow(1 / mid * (x - mid), 2) + 1);

					float y = (float) (scaling * maxAmplitude * normedAmplitude
							* Math.sin(2 * Math.PI * (x / width) * frequency
									+ phase) + halfHeight);

					// The exact float comparison works because x starts at exactly 0.
					if (x == 0)
						path.moveTo(x, y);
					else
						path.lineTo(x, y);
				}

				paint.setStyle(Paint.Style.STROKE);
				 paint.setAntiAlias(true); 
				canvas.drawPath(path, paint);
			}
		} else {
			canvas.drawLine(5, canvas.getHeight() / 2, canvas.getWidth(),
					canvas.getHeight() / 2, paint);
			canvas.drawLine(0, canvas.getHeight() / 2, canvas.getWidth(),
					canvas.getHeight() / 2, paint);
			canvas.drawLine(-5, canvas.getHeight() / 2, canvas.getWidth(),
					canvas.getHeight() / 2, paint);
		}

		// Because phase falls by 0.15 each frame, the sine pattern shifts to the right.
		phase += phaseSpeed; // Move the wave

		invalidate();
	}
}
