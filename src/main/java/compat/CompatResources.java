/*
 * Resolves color state lists and drawables for a context. On API 23 and later color lists come
 * straight from the platform. Below that, a per-context cache keyed by resource id is checked
 * first, and an entry counts only while the context's configuration still equals the one stored
 * with it. On a miss the XML is inflated with the context's theme and cached, and ContextCompat is
 * used when inflation is skipped or fails. All cache reads and writes go through cacheLock, and a
 * per-thread TypedValue is reused for resource type checks.
 */
package compat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ColorStateListInflaterCompat;

import java.util.WeakHashMap;

@SuppressLint({"RestrictedAPI"})
public final class CompatResources {
    // Weak keys let a context's cached lists be dropped once nothing else holds the context.
    // WeakHashMap is not synchronized, so every access goes through cacheLock.
    private static final WeakHashMap<Context, SparseArray<CachedColorStates>> cache = new WeakHashMap(0);
    private static final Object cacheLock = new Object();
    // Each thread gets one TypedValue that isColorResource reuses, so a lookup does not allocate.
    private static final ThreadLocal<TypedValue> typedValueCache = new ThreadLocal();

    private static class CachedColorStates {
        final ColorStateList colors;
        final Configuration configuration;

        CachedColorStates(ColorStateList csl, Configuration config) {
            this.colors = csl;
            this.configuration = config;
        }
    }

    private static void addToCache(Context context, int resource, ColorStateList value) {
        synchronized (cacheLock) {
            WeakHashMap<Context, SparseArray<CachedColorStates>> contextCache = cache;
            SparseArray<CachedColorStates> colorStates = (SparseArray) contextCache.get(context);
            if (colorStates == null) {
                colorStates = new SparseArray();
                contextCache.put(context, colorStates);
            }
            // The configuration is stored at insertion so getFromCache can tell when the list was
            // inflated under different resources.
            colorStates.append(resource, new CachedColorStates(value, context.getResources().getConfiguration()));
        }
    }

    private static ColorStateList getFromCache(Context context, int resId) {
        synchronized (cacheLock) {
            SparseArray<CachedColorStates> entries = (SparseArray) cache.get(context);
            if (entries == null || entries.size() <= 0) {
                return null;
            }
            CachedColorStates entry = (CachedColorStates) entries.get(resId);
            if (entry != null) {
                // After a configuration change such as rotation or night mode, the entry is stale.
                // It is removed and null is returned, so the caller inflates again and re-caches.
                if (entry.configuration.equals(context.getResources().getConfiguration())) {
                    return entry.colors;
                }
                entries.remove(resId);
            }
            return null;
        }
    }

    public static ColorStateList getColorStateList(Context context, int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColorStateList(resId);
        }
        ColorStateList csl = getFromCache(context, resId);
        if (csl != null) {
            return csl;
        }
        ColorStateList csl2 = inflateColorStateList(context, resId);
        if (csl2 != null) {
            addToCache(context, resId, csl2);
            return csl2;
        }
        // Reached when the id is a plain color value or inflation failed; the framework then
        // resolves it.
        return ContextCompat.getColorStateList(context, resId);
    }

    public static Drawable getDrawable(Context context, int resId) {
        return ResourceManagerInternal.get().getDrawable(context, resId);
    }

    private static TypedValue getTypedValue() {
        ThreadLocal<TypedValue> threadLocal = typedValueCache;
        TypedValue tv = (TypedValue) threadLocal.get();
        if (tv != null) {
            return tv;
        }
        TypedValue tv2 = new TypedValue();
        threadLocal.set(tv2);
        return tv2;
    }

    private static ColorStateList inflateColorStateList(Context context, int resId) {
        // Values in the TYPE_FIRST_COLOR_INT to TYPE_LAST_COLOR_INT range are single colors with
        // no XML to parse, so null sends the caller to the fallback.
        if (isColorResource(context, resId)) {
            return null;
        }
        Resources r = context.getResources();
        XmlResourceParser xml = r.getXml(resId);
        try {
            return ColorStateListInflaterCompat.createFromXml(r, xml, context.getTheme());
        } catch (Exception e) {
            Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
            return null;
        } finally {
            // The parser is closed on both the success and the exception path.
            xml.close();
        }
    }

    private static boolean isColorResource(Context context, int resId) {
        Resources r = context.getResources();
        TypedValue value = getTypedValue();
        // Passing true resolves references, so a reference to a color reports the color type.
        r.getValue(resId, value, true);
        return value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
    }
}
