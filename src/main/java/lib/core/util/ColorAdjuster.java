package lib.core.util;

import android.graphics.Color;

public class ColorAdjuster {

	/**
	 * Lowers the brightness of color by the given share: 0.2 keeps 80% of it.
	 */
	public static int darken(int color, double amount) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsv[2] *= (float) (1.0 - amount);
		return Color.HSVToColor(Color.alpha(color), hsv);
	}
}
