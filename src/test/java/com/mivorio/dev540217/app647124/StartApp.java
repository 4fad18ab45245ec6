/*
 * Opens the launcher activity under Robolectric, prints each entry of its list, and renders the
 * whole window to a PNG so the start screen can be checked by eye.
 */
package com.mivorio.dev540217.app647124;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, the host: opens the launcher, prints what it lists and
 * writes a screenshot to target/launcher.png. Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		// setup() runs the lifecycle through resume, and visible() attaches the window so its
		// decor view can be drawn.
		Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().visible().get();
		ListAdapter entries = ((ListView)launcher.findViewById(R.id.list)).getAdapter();
		System.out.println("Start screen lists " + entries.getCount() + " entries:");
		for (int i = 0; i < entries.getCount(); ++i)
			System.out.println("  " + entries.getItem(i));

		View root = launcher.getWindow().getDecorView();
		// The decor view is measured and laid out at exactly 480 by 800 so it fills the bitmap of
		// the same size. The native graphics mode on the class makes the draw produce real pixels.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/launcher.png");
	}
}
