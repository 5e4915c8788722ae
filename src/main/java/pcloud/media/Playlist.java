/*
 * Keeps a media item list and a cursor into a play order that is either that same list or a
 * shuffled copy of it, so shuffling never reorders getItems(). next and previous move the cursor
 * according to the repeat mode. setPlayOrder rebuilds the order while keeping the current item,
 * and setIndex turns a getItems() position into a position in the order. Every method except
 * getSource is synchronized on the instance; current is a shared playlist that starts empty with a
 * LOCAL source.
 */
package pcloud.media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
 * The items queued for playback on a renderer, with the position of the current item.
 */
public final class Playlist {
	public static Playlist current = new Playlist(SourceType.LOCAL, new ArrayList<MediaItem>());

	private final SourceType source;
	private final ArrayList<MediaItem> items;
	/**
	 * The same object as items in NORMAL order, and a separate shuffled copy in RANDOM order.
	 */
	private ArrayList<MediaItem> order;
	/**
	 * A position in order, not in items; it stays 0 on an empty list, which getCurrent reports as
	 * no item.
	 */
	private int index = 0;
	private boolean locked = false;
	private PlayOrder playOrder = PlayOrder.NORMAL;
	private RepeatMode repeatMode = RepeatMode.NONE;

	public Playlist(SourceType source, List<? extends MediaItem> items) {
		this.source = source;
		this.items = new ArrayList<MediaItem>(items);
		this.order = this.items;
	}

	public final synchronized ArrayList<MediaItem> getItems() {
		return this.items;
	}

	public final SourceType getSource() {
		return this.source;
	}

	public final synchronized MediaItem getCurrent() {
		if (index < 0 || index >= order.size())
			return null;
		return order.get(index);
	}

	public final synchronized MediaItem next() {
		if (order.isEmpty())
			return null;
		// With ONE repeat the cursor does not move, so the same item is returned again.
		if (repeatMode == RepeatMode.ONE)
			return getCurrent();
		// Example with three items at index 2: NONE returns null and keeps index 2, while ALL
		// wraps to index 0.
		if (index + 1 < order.size()) {
			index++;
		} else if (repeatMode == RepeatMode.ALL) {
			index = 0;
		} else {
			return null;
		}
		return getCurrent();
	}

	public final synchronized MediaItem previous() {
		if (order.isEmpty())
			return null;
		if (repeatMode == RepeatMode.ONE)
			return getCurrent();
		if (index > 0) {
			index--;
		} else if (repeatMode == RepeatMode.ALL) {
			index = order.size() - 1;
		} else {
			return null;
		}
		return getCurrent();
	}

	public final synchronized MediaItem findById(String id) {
		if (id == null)
			return null;
		for (MediaItem item : items) {
			if (id.equals(item.getLocation()))
				return item;
		}
		return null;
	}

	// index is a position in getItems()
	public final synchronized void setIndex(int index) {
		if (index < 0 || index >= items.size())
			return;
		// In RANDOM order the same item sits at another position, so that position is looked up in
		// order.
		this.index = order.indexOf(items.get(index));
	}

	public final synchronized void setLocked(boolean locked) {
		this.locked = locked;
	}

	public final synchronized boolean isLocked() {
		return this.locked;
	}

	public final synchronized void setPlayOrder(PlayOrder playOrder) {
		MediaItem currentItem = getCurrent();
		this.playOrder = playOrder;
		if (playOrder == PlayOrder.RANDOM) {
			this.order = new ArrayList<MediaItem>(items);
			Collections.shuffle(this.order);
		} else {
			this.order = this.items;
		}
		// currentItem came from the old order, which holds the same items, so indexOf finds it;
		// with no current item the cursor restarts at 0.
		this.index = currentItem == null ? 0 : order.indexOf(currentItem);
	}

	public final synchronized PlayOrder getPlayOrder() {
		return this.playOrder;
	}

	public final synchronized void setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
	}

	public final synchronized RepeatMode getRepeatMode() {
		return this.repeatMode;
	}
}
