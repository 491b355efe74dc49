/*
 * Compiles regular expressions on demand and keeps at most capacity of them, evicting the least
 * recently used entry once the limit is passed. get and put each lock the map, but the lookup and
 * the store in getPattern are separate steps, so two threads that miss at once may each compile
 * and store the same regex.
 */
package com.cyvabex.im.library.phonenumbers.internal;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Caches compiled regex patterns in a size-bounded LRU map.
 */
public class PatternCache {
    private LruCache<String, Pattern> cache;

    public PatternCache(int capacity){
        cache = new LruCache<>(capacity);
    }

    public Pattern getPattern(String regex) {
        Pattern cachedPattern = cache.get(regex);
        if (cachedPattern == null) {
            cachedPattern = Pattern.compile(regex);
            cache.put(regex, cachedPattern);
        }
        return cachedPattern;
    }

    private static class LruCache<K, V> {
        private int maxSize;
        private LinkedHashMap<K, V> map;

        public LruCache(int maxCapacity) {
            maxSize = maxCapacity;
            // With access order set to true, each get moves its entry to the tail. The initial
            // capacity lets maxSize entries fit under the 0.75 load factor.
            map = new LinkedHashMap<K, V>((maxSize * 4 / 3) + 1, 0.75f, true){
                @Override
                protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                    // A put that raises the size to maxSize + 1 removes the least recently
                    // accessed entry.
                    return size() > maxSize;
                }
            };
        }

        public synchronized V get(K key){
            return map.get(key);
        }

        public synchronized void put(K key, V value){
            map.put(key, value);
        }
    }
}
