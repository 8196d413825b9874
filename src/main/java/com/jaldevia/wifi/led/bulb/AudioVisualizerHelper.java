/*
 * Disables and then releases the held audio Visualizer, doing nothing when none has been set.
 */
package com.jaldevia.wifi.led.bulb;

import android.media.audiofx.Visualizer;

public class AudioVisualizerHelper {
	private Visualizer visualizer;

	public void release() {
		if (visualizer != null) {
			visualizer.setEnabled(false);
			visualizer.release();
		}
	}
}
