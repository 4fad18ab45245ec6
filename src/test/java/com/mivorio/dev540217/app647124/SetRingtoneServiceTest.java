/*
 * Drives SetRingtoneService directly with the three extras a screen sends. Each test then checks
 * the broadcast the service answers with, and the media store row and default sound it leaves. run
 * handles the intent synchronously and returns the last broadcast. row reduces the stored sound to
 * one comparable string.
 */
package com.mivorio.dev540217.app647124;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * SetRingtoneService run on the intent the screens start it with.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	/**
	 * Every extra key and broadcast action is this prefix plus a suffix such as AUDIO_ITEM or
	 * RINGTONE_SET.
	 */
	static final String PREFIX = "com.mivorio.dev540217.app647124.SetRingtoneService.";

	/** Runs the service on the intent a screen's setAsSound starts; returns the broadcast it sent. */
	static Intent run(AudioItem item, String folder, int type)
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(PREFIX + "AUDIO_ITEM", item);
		intent.putExtra(PREFIX + "AUDIO_FOLDER", folder);
		intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
		// onHandleIntent is called on the test thread after create(), so all the work and its
		// broadcast are finished before the next line reads them.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Only the newest broadcast counts; get throws if the service sent none.
		Intent last = sent.get(sent.size() - 1);
		assertTrue(last.hasCategory(Intent.CATEGORY_DEFAULT));
		return last;
	}

	/** The media store row of a sound: title and the IS_RINGTONE, IS_NOTIFICATION, IS_ALARM flags. */
	static String row(Uri uri)
	{
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[] {
				MediaStore.MediaColumns.TITLE, MediaStore.Audio.AudioColumns.IS_RINGTONE,
				MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM },
				null, null, null);
		assertTrue(c.moveToFirst());
		// The three flags are joined as digits in ringtone, notification, alarm order. For
		// example, "Track 1" set as ringtone only gives "Track 1 100".
		String row = c.getString(0) + " " + c.getInt(1) + c.getInt(2) + c.getInt(3);
		c.close();
		return row;
	}

	@Test
	public void assetTrackBecomesDefaultRingtone() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		AudioItem item = new AudioItem("track1.wav", "Track 1", "", AudioItem.Type.ASSET);
		assertEquals(PREFIX + "RINGTONE_SET", run(item, "audio173908", RingtoneManager.TYPE_RINGTONE).getAction());

		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		assertEquals("Track 1 100", row(sound));
		InputStream copy = app.getContentResolver().openInputStream(sound);
		// The content stored under the default ringtone URI must read back as exactly 16044 bytes.
		assertEquals(16044, copy.readAllBytes().length);
		copy.close();
	}

	@Test
	public void fileTrackAsAlarmSetsOnlyTheAlarmDefault() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		File track = new File(app.getCacheDir(), "alarm.mp3");
		FileOutputStream out = new FileOutputStream(track);
		out.write(new byte[] {1, 2, 3});
		out.close();
		AudioItem item = new AudioItem(track.getPath(), "Alarm", "", AudioItem.Type.FILE);
		assertEquals(PREFIX + "RINGTONE_SET", run(item, "audio173908", RingtoneManager.TYPE_ALARM).getAction());

		assertEquals("Alarm 001", row(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM)));
		// Setting the alarm must leave the ringtone default unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void missingFileBroadcastsError()
	{
		Application app = RuntimeEnvironment.getApplication();
		AudioItem item = new AudioItem("/nowhere/gone.mp3", "Gone", "", AudioItem.Type.FILE);
		// An empty folder extra and a path that does not exist; the service must answer ERROR and
		// set no notification default.
		assertEquals(PREFIX + "ERROR", run(item, "", RingtoneManager.TYPE_NOTIFICATION).getAction());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}
}
