package ir.sybevio.inside.sharedlibs.resources;

import android.util.LruCache;

/**
 * Decoded texts by file name, least recently used first out. The size is counted in bytes of the
 * stored characters (two per char, key and value), so new TextCache(1048576) holds about 1 MB of
 * text. A single text larger than the whole cache is not kept.
 */
public class TextCache extends LruCache<String, String> {

    public TextCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(String key, String value) {
        return (key.length() + value.length()) * 2;
    }
}
