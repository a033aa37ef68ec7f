package com.apptimize;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Access-ordered map that, after each insertion, evicts the least recently used entry once size
 * exceeds maxSize.
 */
public class LruMap<K, V> extends LinkedHashMap<K, V> {

	private final int maxSize;

	public LruMap(final int maxSize) {
		super(maxSize, 0.75f, true);
		this.maxSize = maxSize;
	}

	@Override
	protected boolean removeEldestEntry(final Map.Entry<K, V> eldest) {
		return size() > maxSize;
	}

}
