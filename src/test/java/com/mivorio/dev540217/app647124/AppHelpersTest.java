/*
 * Robolectric checks of two app-wide helpers: the receiver that copies the playing item from
 * STATE_CHANGED broadcasts into InterstitialHelperBase's static fields, and Glide's discovery of
 * the app's module through the manifest.
 */
package com.mivorio.dev540217.app647124;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppHelpersTest
{
	/**
	 * Builds a broadcast with a playback state name and the item it refers to, under the extra
	 * keys the receiver reads.
	 */
	static Intent stateChanged(String state, AudioItem item)
	{
		Intent intent = new Intent("com.mivorio.dev540217.app647124.broadcast.STATE_CHANGED");
		intent.putExtra("com.mivorio.dev540217.app647124.extra.STATE", state);
		intent.putExtra("com.mivorio.dev540217.app647124.extra.CURRENT_ITEM", item);
		return intent;
	}

	@Test
	public void interstitialTakesCurrentItemOnlyOnPauseWhilePending()
	{
		InterstitialHelperBase.AudioServiceReceiver receiver = new InterstitialHelperBase.AudioServiceReceiver();
		AudioItem first = new AudioItem("a.wav", "A", "", AudioItem.Type.ASSET);
		// The fields are static and outlive a test, so they are set to a known start: no item, and
		// an update pending.
		InterstitialHelperBase.currentItem = null;
		InterstitialHelperBase.pendingItemUpdate = true;

		receiver.onReceive(RuntimeEnvironment.getApplication(), stateChanged("Playing", first));
		assertNull(InterstitialHelperBase.currentItem);

		// Only "Paused" takes the item, and taking it clears the pending flag.
		receiver.onReceive(RuntimeEnvironment.getApplication(), stateChanged("Paused", first));
		assertEquals("a.wav", InterstitialHelperBase.currentItem.uri);
		assertFalse(InterstitialHelperBase.pendingItemUpdate);

		// With the flag now false, a later pause with item b.wav leaves a.wav in place.
		receiver.onReceive(RuntimeEnvironment.getApplication(),
				stateChanged("Paused", new AudioItem("b.wav", "B", "", AudioItem.Type.ASSET)));
		assertEquals("a.wav", InterstitialHelperBase.currentItem.uri);
	}

	@Test
	public void glideFindsConfigurationInManifest()
	{
		List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
		// Exactly one module is declared, and it is GlideConfiguration itself.
		assertEquals(1, modules.size());
		assertSame(GlideConfiguration.class, modules.get(0).getClass());
	}
}
