package com.mivorio.dev540217.app647124;

import android.content.Context;

/**
 * The app's name as the screens put it in share text.
 */
public class AppColors
{
	public static int getAppNameId(Context context)
	{
		return R.string.app_name;
	}

	public static String getAppName(Context context, int id)
	{
		return context.getString(id);
	}
}
