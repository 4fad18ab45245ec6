package com.mivorio.dev540217.app647124;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of PlaylistAdapter show the track titles, mark the playing track and report taps with
 * their index.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest
{
	@Test
	public void rowsShowTitlesAndTapReportsIndex()
	{
		Application app = RuntimeEnvironment.getApplication();
		Playlist playlist = new Playlist.PlaylistExpander(app).addTracks(app, R.array.Audio173908_track_files,
				R.array.Audio173908_track_titles, R.array.Audio173908_track_descriptions,
				R.array.Audio173908_track_types).toPlaylist();
		playlist.setCurrentIndex(0);
		playlist.playerState = AudioService.PlaybackState.Playing;
		final List<Integer> taps = new ArrayList<Integer>();
		PlaylistAdapter adapter = new PlaylistAdapter(app, taps::add, null, playlist,
				R.layout.audio_list_row_audio173908);
		RecyclerView list = new RecyclerView(app);
		list.setLayoutManager(new LinearLayoutManager(app));
		list.setAdapter(adapter);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		View row = list.getChildAt(1);
		assertEquals("Tone E", ((TextView)row.findViewById(R.id.title)).getText().toString());
		row.performClick();
		assertEquals(1, (int)taps.get(0));
		assertEquals(View.INVISIBLE, row.findViewById(R.id.state).getVisibility());
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.state).getVisibility());
	}
}
