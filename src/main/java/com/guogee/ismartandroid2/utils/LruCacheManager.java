package com.guogee.ismartandroid2.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

/**
 * One cache of bitmaps keyed by string. On a miss, a numeric key is decoded as that resource id
 * and any other key as a file path.
 */
public class LruCacheManager {
	private static LruCacheManager instance;
	private Context context;
	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	public static synchronized LruCacheManager getInstance(Context context) {
		if (instance == null) {
			instance = new LruCacheManager();
		}
		instance.context = context.getApplicationContext();
		return instance;
	}

	public Bitmap get(String key) {
		Bitmap bitmap = cache.get(key);
		if (bitmap == null) {
			bitmap = key.matches("\\d+") ? BitmapFactory.decodeResource(context.getResources(), Integer.parseInt(key))
					: BitmapFactory.decodeFile(key);
			if (bitmap != null) {
				cache.put(key, bitmap);
			}
		}
		return bitmap;
	}
}
