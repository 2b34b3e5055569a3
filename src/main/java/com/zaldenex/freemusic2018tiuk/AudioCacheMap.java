package com.zaldenex.freemusic2018tiuk;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The offline cache of one cache file: a track's uri to its CacheItem. Every change is reported to
 * listener. The items are changed under the map's lock, so AudioCacheSaver can write the map from
 * its own thread.
 */
public class AudioCacheMap {

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public interface DeleteListener {
		void onDelete(String key, String path, boolean deleted);
	}

	public volatile AudioCacheApi.Listener listener;
	public volatile DeleteListener deleteListener;

	private final Map<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	// a copy, so the caller's item does not change under it; an unknown key gives an empty item
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return (item != null ? item.copy() : CacheItem.empty());
	}

	public synchronized CacheItem.CacheState getState(String key) {
		CacheItem item = items.get(key);
		return (item != null ? item.state : CacheItem.CacheState.NONE);
	}

	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return (item != null && item.cached);
	}

	public synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		return (item != null ? item.path : "");
	}

	public void setState(String key, CacheItem.CacheState state) {
		synchronized (this) {
			edit(key).state = state;
		}
		changed(key);
	}

	public void setCached(String key, boolean cached) {
		synchronized (this) {
			edit(key).cached = cached;
		}
		changed(key);
	}

	public void setProgress(String key, int progress) {
		synchronized (this) {
			edit(key).progress = progress;
		}
		changed(key);
	}

	public void setPath(String key, String path) {
		synchronized (this) {
			edit(key).path = path;
		}
		changed(key);
	}

	// Android points java.io.tmpdir at the app's own cache folder when the app starts
	public String getCacheDir() {
		return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
	}

	// the uri's last segment, kept readable, after its hash so two tracks of the same name differ
	public String createPath(String uri) {
		String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(getCacheDir(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
	}

	/**
	 * Takes over the other map's entries, which are the newer ones, except that a cached entry is
	 * not replaced by one that is not cached. When both hold a different file for a track, this
	 * map's file is deleted.
	 */
	public void merge(AudioCacheMap other) {
		Map<String, CacheItem> from = new HashMap<>();
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				from.put(entry.getKey(), entry.getValue().copy());
			}
		}
		for (Map.Entry<String, CacheItem> entry : from.entrySet()) {
			String key = entry.getKey();
			CacheItem item = entry.getValue();
			String oldPath = null;
			synchronized (this) {
				CacheItem mine = items.get(key);
				if (mine != null && mine.cached) {
					if (!item.cached) continue;
					if (!mine.path.equals(item.path)) oldPath = mine.path;
				}
				items.put(key, item);
			}
			if (oldPath != null) {
				boolean deleted = new File(oldPath).delete();
				DeleteListener l = deleteListener;
				if (l != null) l.onDelete(key, oldPath, deleted);
			}
			changed(key);
		}
	}

	synchronized void write(DataOutputStream out) throws IOException {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeBoolean(item.cached);
			out.writeUTF(item.path);
			out.writeUTF(item.state.name());
			out.writeInt(item.progress);
		}
	}

	static AudioCacheMap read(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);
		for (int n = in.readInt(); n > 0; n--) {
			String key = in.readUTF();
			CacheItem item = new CacheItem();
			item.cached = in.readBoolean();
			item.path = in.readUTF();
			item.state = CacheItem.CacheState.valueOf(in.readUTF());
			item.progress = in.readInt();
			map.items.put(key, item);
		}
		return map;
	}

	private CacheItem edit(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private void changed(String key) {
		AudioCacheApi.Listener l = listener;
		if (l != null) l.onStatusChanged(key, getState(key));
	}
}
