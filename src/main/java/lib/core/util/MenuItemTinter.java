package lib.core.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

public class MenuItemTinter {

	/**
	 * Tints the item's icon with the color resource colorResId.
	 */
	public static void tint(Context context, MenuItem item, int colorResId) {
		Drawable icon = item.getIcon();
		if (icon != null) {
			icon = icon.mutate();
			icon.setTint(context.getResources().getColor(colorResId));
			item.setIcon(icon);
		}
	}
}
