/*
 * Robolectric tests for the launcher Activity000 and the Market122890 link helper. The launcher
 * list must show one entry for each SCREEN_TITLES string, and tapping entry i either starts
 * SCREEN_CLASSES[i] or, where that slot is null, sends a VIEW intent. The Market122890 tests read
 * the activity intent it starts. With no app for the market: link it falls back to a web link;
 * once one is registered it uses the market: link. A string resource of the form dev?id=1, read
 * through the application context, gives an https link under store/apps.
 */
package com.mivorio.dev540217.app647124;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest
{
	static Intent tap(Activity000 launcher, int position)
	{
		ListView list = (ListView)launcher.findViewById(R.id.list);
		// Clicks the row with no view, passing the position as the row id.
		list.performItemClick(null, position, position);
		// Takes the oldest started activity intent not yet read, so each tap in the loop checks
		// its own intent.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void listsEntriesAndTappingOneStartsIt()
	{
		Activity000 launcher = Robolectric.setupActivity(Activity000.class);
		ListView list = (ListView)launcher.findViewById(R.id.list);
		assertEquals(Activity000.SCREEN_TITLES.length, list.getAdapter().getCount());
		for (int i = 0; i < Activity000.SCREEN_TITLES.length; ++i)
		{
			assertEquals(launcher.getString(Activity000.SCREEN_TITLES[i]), list.getAdapter().getItem(i));
			Intent started = tap(launcher, i);
			if (Activity000.SCREEN_CLASSES[i] != null)
				assertEquals(Activity000.SCREEN_CLASSES[i].getName(), started.getComponent().getClassName());
			else
				assertEquals(Intent.ACTION_VIEW, started.getAction());
		}
	}

	@Test
	public void marketLinkFallsBackToWebAndPrefersStoreApp()
	{
		android.app.Application app = RuntimeEnvironment.getApplication();
		new Market122890().runIntent(app);
		assertEquals("http://play.google.com/store/apps/details?id=com.mivorio.dev540217.app647124",
				shadowOf(app).getNextStartedActivity().getDataString());

		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mivorio.dev540217.app647124"));
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new android.content.pm.ActivityInfo();
		store.activityInfo.packageName = "store";
		store.activityInfo.name = "Store";
		// Registering a resolver for the exact market: intent makes the package manager report an
		// app that can open it.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, store);
		new Market122890().runIntent(app);
		assertEquals("market://details?id=com.mivorio.dev540217.app647124",
				shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void devSublinkGivesHttpsAppsWebLink()
	{
		final android.app.Application app = RuntimeEnvironment.getApplication();
		final android.content.res.Resources base = app.getResources();
		final android.content.res.Resources dev = new android.content.res.Resources(base.getAssets(),
				base.getDisplayMetrics(), base.getConfiguration()) {
			@Override
			public String getString(int id)
			{
				// Returns the same string whatever id is asked for.
				return "dev?id=1";
			}
		};
		// Only the resources behind getApplicationContext are replaced, so the expected link shows
		// that Market122890 reads the string through the application context.
		android.content.Context context = new android.content.ContextWrapper(app) {
			@Override
			public android.content.Context getApplicationContext()
			{
				return new android.content.ContextWrapper(app) {
					@Override
					public android.content.res.Resources getResources()
					{
						return dev;
					}
				};
			}
		};
		new Market122890().runIntent(context);
		assertEquals("https://play.google.com/store/apps/dev?id=1",
				shadowOf(app).getNextStartedActivity().getDataString());
	}
}
