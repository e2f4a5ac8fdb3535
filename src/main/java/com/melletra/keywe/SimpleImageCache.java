/*
 * Caches drawables by resource id behind soft references, so the garbage collector may drop them
 * when memory runs low. get reloads a dropped or missing entry from Resources and caches it again.
 * put stores a caller-supplied drawable under any key.
 */
package com.melletra.keywe;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class SimpleImageCache {

    private static final HashMap<Integer, SoftReference<Drawable>> mCache = new HashMap<Integer, SoftReference<Drawable>>();
    
    public static void put(Integer res, Drawable image) {
        mCache.put(res, new SoftReference<Drawable>(image));
    }
    
    public static Drawable get(Resources res, Integer id) {
        SoftReference<Drawable> ref = mCache.get(id);
        Drawable image = null;
        if (null != ref) {
            image = ref.get();
        }
        
        if (null == image) {
            image = res.getDrawable(id);
            mCache.put(id, new SoftReference<Drawable>(image));
        }
        
        return image;
    }
}
