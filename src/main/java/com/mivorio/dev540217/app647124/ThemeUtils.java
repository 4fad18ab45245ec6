package com.mivorio.dev540217.app647124;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the theme: attributes, themed contexts and the colours drawn on them.
 */
public class ThemeUtils
{
	/** The resource id a theme attribute points at, or 0. */
	public static int resolveResourceId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The colour a theme attribute gives, or 0. */
	public static int resolveColor(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true))
			return 0;
		if (value.resourceId != 0)
			return context.getResources().getColor(value.resourceId, context.getTheme());
		return value.data;
	}

	public static Context getThemedContext(Context context, int themeId)
	{
		return new ContextThemeWrapper(context, themeId);
	}

	/** The primary text colour of a (themed) context. */
	public static int getTextColor(Context context)
	{
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(android.R.attr.textColorPrimary, value, true))
			return Color.BLACK;
		if (value.resourceId != 0)
			return context.getResources().getColorStateList(value.resourceId, context.getTheme()).getDefaultColor();
		return value.data;
	}

	/** The primary colour dimmed by the theme's disabled alpha, for inactive indicators. */
	public static int getSecondaryColor(Context context, int primaryColor)
	{
		TypedValue value = new TypedValue();
		float alpha = context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true) ?
				value.getFloat() : 0.5f;
		return Color.argb(Math.round(Color.alpha(primaryColor) * alpha), Color.red(primaryColor),
				Color.green(primaryColor), Color.blue(primaryColor));
	}
}
