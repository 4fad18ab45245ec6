package com.mivorio.dev540217.app647124;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's content through its setContentView() hook, shows
 * the toolbar with the screen's title, and navigates Up to the parent the screen names.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
	/**
	 * Tells whether a screen can navigate Up to its parent.
	 */
	public static class NavigationHelper
	{
		/**
		 * The style is the navigation the screen asks for; this build has only the toolbar's Up
		 * arrow, so any style reaches the parent when the parent class exists.
		 */
		public boolean canReachParent(MivorioActivity activity, String style)
		{
			String[] parents = activity.getParentClassNamesArray();
			if (parents == null || parents.length == 0)
				return false;
			try {
				Class.forName(parents[0]);
				return true;
			} catch (ClassNotFoundException e) {
				return false;
			}
		}
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	/** Class names of the parent screens, nearest first. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/** Sets the screen's content view. */
	protected abstract void setContentView();

	/**
	 * Called once the screen is created, with the toolbar colour and the colour of text on it,
	 * or -1 for either when there is no toolbar colour.
	 */
	protected void onToolbarSwatchReady(int swatch, int swatchTitle)
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar bar = getSupportActionBar();
		if (bar != null)
		{
			if (isToolbarEnabled())
				bar.setDisplayHomeAsUpEnabled(isParentReachable());
			else
				bar.hide();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		if (isToolbarEnabled())
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary),
					toolbarTheme != 0 ? ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme)) : -1);
		}
	}

	protected void setToolbarTitle(int titleId)
	{
		setTitle(titleId);
	}

	/**
	 * The screens' menus hold all their items; the base adds none. Every screen passes false for
	 * the last argument.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home && isParentReachable())
		{
			Intent up = new Intent();
			up.setClassName(this, getParentClassNamesArray()[0]);
			up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(up);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
