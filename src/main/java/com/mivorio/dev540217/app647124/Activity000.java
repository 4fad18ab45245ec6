/*
 * Lists screen titles and opens the tapped screen, or runs Market122890 for the null slot.
 * SCREEN_CLASSES and SCREEN_TITLES are parallel arrays. The list adapter is built from the titles
 * in the same order, so a click position indexes the class array directly. A screen starts only
 * inside the Runnable given to the interstitial helper.
 */
package com.mivorio.dev540217.app647124;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: lists the app's screens by title and opens the one tapped. Every screen
 * names this class as its parent through R.array.activity_000_classes. A screen opens through the
 * interstitial, which shows its ad first when it has one.
 */
public class Activity000 extends AppCompatActivity implements AdapterView.OnItemClickListener
{
	/** The screens in list order; null is the store link entry. */
	static final Class<?>[] SCREEN_CLASSES = {
		Audio173417.class,
		Audio173908.class,
		Audio173911.class,
		Audio173913.class,
		Audio173916.class,
		Audio173917.class,
		Audio173918.class,
		Audio173919.class,
		Audio173921.class,
		Audio173922.class,
		Audio173924.class,
		Audio173930.class,
		Audio173931.class,
		Audio173932.class,
		Audio173933.class,
		Audio173934.class,
		Audio173935.class,
		Audio173936.class,
		Audio173937.class,
		Audio173938.class,
		Audio173939.class,
		Audio173940.class,
		Audio173941.class,
		Audio173943.class,
		Audio173944.class,
		Audio173945.class,
		Audio173946.class,
		Audio173947.class,
		null,
	};
	/**
	 * Entry i titles SCREEN_CLASSES entry i, so both arrays must keep the same length and order.
	 * The last title pairs with the null class slot.
	 */
	static final int[] SCREEN_TITLES = {
		R.string.Audio173417_activity_title,
		R.string.Audio173908_activity_title,
		R.string.Audio173911_activity_title,
		R.string.Audio173913_activity_title,
		R.string.Audio173916_activity_title,
		R.string.Audio173917_activity_title,
		R.string.Audio173918_activity_title,
		R.string.Audio173919_activity_title,
		R.string.Audio173921_activity_title,
		R.string.Audio173922_activity_title,
		R.string.Audio173924_activity_title,
		R.string.Audio173930_activity_title,
		R.string.Audio173931_activity_title,
		R.string.Audio173932_activity_title,
		R.string.Audio173933_activity_title,
		R.string.Audio173934_activity_title,
		R.string.Audio173935_activity_title,
		R.string.Audio173936_activity_title,
		R.string.Audio173937_activity_title,
		R.string.Audio173938_activity_title,
		R.string.Audio173939_activity_title,
		R.string.Audio173940_activity_title,
		R.string.Audio173941_activity_title,
		R.string.Audio173943_activity_title,
		R.string.Audio173944_activity_title,
		R.string.Audio173945_activity_title,
		R.string.Audio173946_activity_title,
		R.string.Audio173947_activity_title,
		R.string.Market122890_title,
	};

	/**
	 * Created with the activity and reused for every click on this screen.
	 */
	private final InterstitialHelperBase interstitial = new Interstitial();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_000);

		// Titles are resolved in array order, so row position equals array index.
		String[] titles = new String[SCREEN_TITLES.length];
		for (int i = 0; i < titles.length; ++i)
			titles[i] = getString(SCREEN_TITLES[i]);
		ListView list = (ListView)findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Valid only while both arrays match in length. Example: with 29 entries, tapping the last
		// row gives position 28, which reads the null slot and runs Market122890 without the
		// interstitial.
		final Class<?> screen = SCREEN_CLASSES[position];
		if (screen == null)
			new Market122890().runIntent(this);
		else
			interstitial.show(this, new Runnable() {
				@Override
				public void run()
				{
					// Activity000.this is needed because plain this here is the Runnable. screen
					// is final so the anonymous class can capture it.
					startActivity(new Intent(Activity000.this, screen));
				}
			});
	}
}
