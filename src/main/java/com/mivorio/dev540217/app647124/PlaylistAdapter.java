package com.mivorio.dev540217.app647124;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * RecyclerView adapter showing a Playlist, one row per track: its title, and on the current
 * track a play or pause mark from the playlist's player state. A tap reports the row's index to
 * the ItemClickListener; a long press asks the ContextMenuListener to fill the row's context
 * menu. Row layouts hold a TextView "title" and an ImageView "state".
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	public interface ItemClickListener
	{
		void onItemClick(int index);
	}

	public interface ContextMenuListener
	{
		void onCreateItemContextMenu(ContextMenu menu, int index);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayoutId;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
			ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId)
	{
		this.inflater = LayoutInflater.from(context);
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	/**
	 * Shows another playlist and redraws every row.
	 */
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * The track at index, or null when there is none.
	 */
	public AudioItem getItem(int index)
	{
		return playlist != null ? playlist.getItem(index) : null;
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.getCount() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		AudioItem item = getItem(position);
		holder.title.setText(item != null ? item.title : "");
		int mark = 0;
		if (playlist.isCurrentIndex(position))
		{
			if (playlist.playerState == AudioService.PlaybackState.Paused)
				mark = android.R.drawable.ic_media_pause;
			else if (playlist.playerState != AudioService.PlaybackState.Stopped)
				mark = android.R.drawable.ic_media_play;
		}
		if (mark != 0)
			holder.state.setImageResource(mark);
		holder.state.setVisibility(mark != 0 ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * One row; it reports taps and long presses with its current index.
	 */
	class RowHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final ImageView state;

		RowHolder(View row)
		{
			super(row);
			title = (TextView)row.findViewById(R.id.title);
			state = (ImageView)row.findViewById(R.id.state);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v)
		{
			int index = getAdapterPosition();
			if (index != RecyclerView.NO_POSITION && itemClickListener != null)
				itemClickListener.onItemClick(index);
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
			int index = getAdapterPosition();
			if (index != RecyclerView.NO_POSITION && contextMenuListener != null)
				contextMenuListener.onCreateItemContextMenu(menu, index);
		}
	}
}
