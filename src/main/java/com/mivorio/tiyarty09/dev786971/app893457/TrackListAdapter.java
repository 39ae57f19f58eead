package com.mivorio.tiyarty09.dev786971.app893457;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist track showing its title. The current track's row is activated. A tap
 * reports the row to the ItemClickListener; a long press opens the activity's context menu,
 * which the ContextMenuListener fills for that row.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.Row> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	public Playlist playlist;

	public TrackListAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public Row onCreateViewHolder(ViewGroup parent, int viewType) {
		return new Row((TextView) inflater.inflate(R.layout.track_list_item, parent, false));
	}

	@Override
	public void onBindViewHolder(Row row, int position) {
		AudioItem track = playlist.trackAt(position);
		row.title.setText(track != null ? track.title : null);
		row.title.setActivated(position == playlist.currentIndex());
	}

	final class Row extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;

		Row(TextView title) {
			super(title);
			this.title = title;
			title.setOnClickListener(this);
			// Makes the row long-clickable; the menu goes through the activity's window, so its
			// onContextItemSelected gets the chosen item.
			title.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION && itemClickListener != null)
				itemClickListener.onItemClick(position);
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION && contextMenuListener != null)
				contextMenuListener.onCreateContextMenu(menu, position);
		}
	}
}
