package lib.core.helper;

import android.graphics.Color;

public class ColorHelper {

	/**
	 * Returns Color.BLACK for a light background color and Color.WHITE for a dark one, by the
	 * perceived brightness of the color string (for example "#3F51B5").
	 */
	public static int getContrastColor(String color) {
		int c = Color.parseColor(color);
		double brightness = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000.0;
		return brightness >= 128 ? Color.BLACK : Color.WHITE;
	}
}
