package com.mivorio.dev540217.app647124;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Service that makes one track the default ringtone, notification or alarm sound: it copies the
 * track (an asset in the playlist's folder, or a file) to the shared folder of that kind of sound,
 * adds the copy to the media store and sets it as the default, then broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
	private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev540217.app647124.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev540217.app647124.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev540217.app647124.SetRingtoneService.RINGTONE_TYPE";

	private static final String ACTION_RINGTONE_SET = "com.mivorio.dev540217.app647124.SetRingtoneService.RINGTONE_SET";
	private static final String ACTION_ERROR = "com.mivorio.dev540217.app647124.SetRingtoneService.ERROR";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		Intent broadcast = new Intent(ACTION_ERROR);
		InputStream in = null;
		try
		{
			if (item.isAsset())
			{
				// Asset paths are joined to the playlist folder when one is set.
				String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
				in = getAssets().open(path);
			}
			else
			{
				in = new FileInputStream(item.uri);
			}

			String directory = getDirectory(type);
			String name = new File(item.uri).getName();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				// From Android 10 the media store places the file in the shared folder itself and
				// refuses a given path: the copy is written through the new entry's uri.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			}
			else
			{
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				File file = new File(dir, name);
				copy(in, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			}

			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri != null)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
					copy(in, getContentResolver().openOutputStream(uri));
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				broadcast = new Intent(ACTION_RINGTONE_SET);
			}
			else
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
	}

	/**
	 * The shared folder for each RingtoneManager type; any other type throws.
	 */
	private static String getDirectory(int type)
	{
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			return Environment.DIRECTORY_RINGTONES;
		case RingtoneManager.TYPE_NOTIFICATION:
			return Environment.DIRECTORY_NOTIFICATIONS;
		case RingtoneManager.TYPE_ALARM:
			return Environment.DIRECTORY_ALARMS;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		try
		{
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1)
				out.write(buffer, 0, read);
		}
		finally
		{
			out.close();
			in.close();
		}
	}
}
