/*
 * Plugs Track items into the MultiAdapter list. It claims any Track object, builds a
 * TrackLargeInListHolder sized by the cover dimensions given at construction, and hands each Track
 * to that holder to display.
 */
package com.garvotix.music.core.adapter;

import android.view.ViewGroup;

import com.garvotix.music.core.data.legacy.entity.Track;
import com.garvotix.music.core.holder.TrackLargeInListHolder;

public class TrackLargeMultiAdapter implements MultiAdapter.Adapter<TrackLargeInListHolder, Track> {

	private int trackCoverWidth = 0;
	private int trackCoverHeight = 0;

	public TrackLargeMultiAdapter(int trackCoverWidth, int trackCoverHeight) {
		this.trackCoverWidth = trackCoverWidth;
		this.trackCoverHeight = trackCoverHeight;
	}

	@Override
	public boolean isAdapterForObject(Object object) {
		return object instanceof Track;
	}

	@Override
	public TrackLargeInListHolder createViewHolder(ViewGroup parent) {
		// Every holder this adapter creates gets the same cover width and height, with null passed
		// as the second argument.
		return new TrackLargeInListHolder(parent, null, trackCoverWidth, trackCoverHeight);
	}

	@Override
	public void bindViewHolder(TrackLargeInListHolder holder, Track item) {
		holder.setTrack(item);
	}

	@Override
	public boolean isSelectableInSelectMode() {
		return true;
	}

	@Override
	public boolean isClickable(Track item) {
		return true;
	}

	@Override
	public void onItemClick(Track item) {

	}

	@Override
	public int getSpanSize(Track item, int defaultValue) {
		// Each Track takes exactly one span, whatever defaultValue is offered.
		return 1;
	}

	@Override
	public void addData(Track item) {

	}
}
