package com.mivorio.dev540217.app647124;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens store links. This build is neither an Amazon build nor one with a store resolver, so the
 * store's own app link is opened, or its web link when nothing handles the app link.
 */
public class MarketHelper
{
	public static boolean isAmazon()
	{
		return false;
	}

	public static boolean hasStoreResolver()
	{
		return false;
	}

	/**
	 * The package id of a "details?id=..." sublink, or "" when it names none.
	 */
	public static String getAmazonId(String sublink)
	{
		int start = sublink.indexOf("id=");
		if (start == -1)
			return "";
		int end = sublink.indexOf('&', start);
		return end == -1 ? sublink.substring(start + 3) : sublink.substring(start + 3, end);
	}

	/**
	 * No store resolver is built in, so there is never a resolved link.
	 */
	public static String resolveStoreLink(Context context, String sublink)
	{
		return null;
	}

	public static void openLink(Context context, String appLink, String webLink)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appLink));
		if (intent.resolveActivity(context.getPackageManager()) == null)
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webLink));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
		}
	}
}
