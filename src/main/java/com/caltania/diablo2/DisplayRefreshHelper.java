package com.caltania.diablo2;

import android.app.Activity;
import android.view.Display;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/** Adjusts the panel to the best refresh rate for a given FPS. */
abstract class DisplayRefreshHelper {

	/**
	 * Sets the panel to the best refresh rate for a given FPS.
	 * @param desiredFps 0 = do nothing, other values are passed to RefreshRates.pickRate
	 * @return the selected rate, or -1 if it stayed unchanged
	 */
	static float setRefreshRate(Activity activity, int desiredFps) {
		if (desiredFps == 0) return -1;

		Display display = activity.getWindowManager().getDefaultDisplay();
		// Only modes with the current physical resolution are used, so changing the rate does not
		// change the resolution.
		Display.Mode[] modes = getResolutionModes(display);

		float[] rates = new float[modes.length];
		for (int i = 0; i < modes.length; i++) {
			rates[i] = modes[i].getRefreshRate();
		}

		float selectFps = RefreshRates.pickRate(desiredFps, rates);
		// A non-positive result means no rate was chosen, and the display is left alone.
		if (selectFps <= 0) return -1;

		for (Display.Mode mode : modes) {
			// Exact float comparison finds a mode only if pickRate returned one of these rates
			// unchanged. Otherwise the result is -1.
			if (mode.getRefreshRate() == selectFps) {
				WindowManager.LayoutParams params = activity.getWindow().getAttributes();
				// This is a preference, and the system may not switch to the mode.
				params.preferredDisplayModeId = mode.getModeId();
				activity.getWindow().setAttributes(params);
				return selectFps;
			}
		}
		return -1;
	}

	/** Available rates of the resolution currently running, unsorted as the system reports them. */
	static float[] getRefreshRates(Activity activity) {
		Display.Mode[] modes = getResolutionModes(activity.getWindowManager().getDefaultDisplay());
		float[] rates = new float[modes.length];
		for (int i = 0; i < modes.length; i++) {
			rates[i] = modes[i].getRefreshRate();
		}
		return rates;
	}

	/** Same physical width and height. */
	private static boolean sameResolution(Display.Mode a, Display.Mode b) {
		return a.getPhysicalWidth() == b.getPhysicalWidth() && a.getPhysicalHeight() == b.getPhysicalHeight();
	}

	private static Display.Mode[] getResolutionModes(Display display) {
		Display.Mode current = display.getMode();
		List<Display.Mode> matched = new ArrayList<>();
		for (Display.Mode m : display.getSupportedModes()) {
			if (sameResolution(m, current)) matched.add(m);
		}
		return matched.toArray(new Display.Mode[0]);
	}
}
