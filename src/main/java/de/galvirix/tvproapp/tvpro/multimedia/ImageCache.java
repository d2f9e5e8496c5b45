package de.galvirix.tvproapp.tvpro.multimedia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Two-level cache keyed by getCacheKey(url). It holds soft-referenced bitmaps in memory and PNG
 * files in a subfolder of the app cache directory.
 */
public final class ImageCache {

    /**
     * Folder inside the app cache directory used for the disk cache
     */
    private static final String DISK_CACHE_PATH = "/tvpro_image_cache/";
    /**
     * Whether the disk cache folder is available
     */
    private boolean diskCacheEnabled = false;
    /**
     * Memory cache of bitmaps held by soft references
     */
    private ConcurrentHashMap<String, SoftReference<Bitmap>> memoryCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
    private String diskCachePath;
    private ExecutorService writeThread;

    /**
     * Init the cache
     *
     * @param context The context to use
     */
    public ImageCache(Context context) {

        diskCachePath = context.getApplicationContext().getCacheDir()
                .getAbsolutePath()
                + DISK_CACHE_PATH;
        File file = new File(diskCachePath);

        // Create a new folder if no one exists
        //
        file.mkdirs();
        // If the folder could not be created, every disk read and write is skipped for the
        // lifetime of this object.
        diskCacheEnabled = file.exists();
        // Up to five disk writes run in parallel. put returns before the file exists, so an
        // immediate disk lookup can miss.
        writeThread = Executors.newFixedThreadPool(5);
    }

    private void cacheBitmapToDisk(final String url, final Bitmap bitmap) {
        // Write errors are swallowed. A failed write leaves no usable entry, and the bitmap is
        // simply fetched again later.
        writeThread.execute(new Runnable() {
            @Override
            public void run() {
                if (diskCacheEnabled) {
                    BufferedOutputStream outputStream = null;

                    try {
                        outputStream = new BufferedOutputStream(
                                new FileOutputStream(new File(diskCachePath,
                                        getCacheKey(url))), 2048);
                        // PNG is lossless, and Bitmap.compress ignores the quality value for PNG.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100,
                                outputStream);
                    } catch (FileNotFoundException e) {
                        e.toString();
                    } finally {
                        try {
                            if (outputStream != null) {
                                try {
                                    outputStream.flush();
                                } finally {
                                    outputStream.close();
                                }
                            }
                        } catch (IOException e) {
                            e.toString();
                        }
                    }
                }
            }
        });
    }

    private void cacheBitmapToMemory(String url, Bitmap bitmap) {
        memoryCache.put(getCacheKey(url), new SoftReference<Bitmap>(bitmap));
    }

    /**
     * Clears the disk cache associated with this ImageCache object. Note that
     * this includes disk access so this should not be executed on the main/UI
     * thread.
     */
    public void clearDisk() {
        File cacheDir = new File(diskCachePath);
        if (cacheDir.exists() && cacheDir.isDirectory()) {
            for (File f : cacheDir.listFiles()) {
                if (f.exists() && f.isFile()) {
                    f.delete();
                }
            }
        }
    }

    /**
     * Clears the memory cache associated with this ImageCache object.
     */
    public void clearMem() {
        this.memoryCache.clear();
    }

    /**
     * Retrieve a bitmap from the cache.
     *
     * @param url  The url of the image that must be in the cache
     * @param ctxt The Context to use
     * @return The cached bitmap or null if the image was not found in the cache
     */
    public Bitmap get(String url, Context ctxt) {

        // First try the memory cache
        Bitmap bitmap = getBitmapFromMemory(url);
        // A soft reference cleared by the garbage collector counts as a miss, so the disk is tried
        // next.
        if (bitmap == null) {
            // Then try the disk cache
            //
            bitmap = getBitmapFromDisk(url, ctxt);
            if (bitmap != null) {
                // Bitmap found in disk cache
                // Keep the bitmap in the memory cache of this object.
                //
                cacheBitmapToMemory(url, bitmap);
            }
        }

        return bitmap;
    }

    /**
     * Retrieves the bitmap from the disk cache
     *
     * @param url  The url of the photo
     * @param ctxt A context to use
     * @return The bitmap or null if it wasn't found
     */
    private Bitmap getBitmapFromDisk(String url, Context ctxt) {
        if (diskCacheEnabled) {
            String filePath = getFilePath(url);
            File file = new File(filePath);

            if (file.exists()) {
                InputStream is = null;
                try {
                    is = new BufferedInputStream(new FileInputStream(file));
                } catch (FileNotFoundException e2) {
                    Log.d("TVProImage", e2.toString());
                }

                try {
                    return BitmapFactory.decodeStream(is, null, null);
                } catch (OutOfMemoryError e) {
                    // Decoding ran out of memory. Clear the memory cache returned by
                    // TVProImage.getImageCache to free bitmaps, then return null.
                    TVProImage.getImageCache(ctxt).clearMem(); // clear the memory
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            Log.d("TVProImage", e.toString());
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * @param url : A Unique key for Identifying the Bitmap in the Memory cache
     * @return : Bitmap for that url
     */
    private Bitmap getBitmapFromMemory(String url) {
        Bitmap bitmap = null;
        // A null url throws in getCacheKey, so get and put must not be called with null.
        SoftReference<Bitmap> bitmapReference = memoryCache.get(getCacheKey(url));
        if (bitmapReference != null) {
            bitmap = bitmapReference.get();
        }
        return bitmap;
    }

    /**
     * @param url : A Unique url to derive the key
     * @return : The url with separator characters collapsed into '+'
     */
    private String getCacheKey(String url) {
        if (url != null) {
            return url.replaceAll("[.:/,%?&=]", "+").replaceAll("[+]+", "+");
        } else {
            // The remove methods check for null before calling here. Every other path throws on a
            // null url.
            throw new RuntimeException("URL parse fail");
        }
    }

    /**
     * @param url : The url the cache key is derived from
     * @return : The file path for the file
     */
    private String getFilePath(String url) {
        // diskCachePath already ends with '/', so plain concatenation yields a file inside the
        // cache folder.
        return diskCachePath + getCacheKey(url);
    }

    /**
     * @return the memoryCache
     */
    public ConcurrentHashMap<String, SoftReference<Bitmap>> getMemoryCache() {
        return memoryCache;
    }

    /**
     * @param memoryCache the memoryCache to set
     */
    public void setMemoryCache(
            ConcurrentHashMap<String, SoftReference<Bitmap>> memoryCache) {
        // Replaces the map outright. Entries in the old map are no longer found, while disk files
        // are unaffected.
        this.memoryCache = memoryCache;
    }

    /**
     * Stores an image in both the memory cache and the disk cache.
     *
     * @param url    The URL used to find the image
     * @param bitmap The bitmap of the image
     */
    public void put(String url, Bitmap bitmap) {

        // Store the bitmap in the memory cache
        cacheBitmapToMemory(url, bitmap);

        // Store the bitmap in the disk cache
        cacheBitmapToDisk(url, bitmap);
    }

    /**
     * Remove the value from the filesystem cache. Note that this includes disk
     * access so this method should not be called from the main thread.
     *
     * @param url The image url used as the cache key for the value to be
     *            removed.
     */
    public void removeFromDiskCache(String url) {
        if (url == null) {
            return;
        }
        // Remove the file from the disk cache

        File cacheFile = new File(diskCachePath, getCacheKey(url));
        if (cacheFile.exists() && cacheFile.isFile()) {
            cacheFile.delete();
        }
    }

    /**
     * Remove the value from the memory cache.
     *
     * @param url The image url used as the cache key for the value to be removed.
     */
    public void removeFromMemCache(String url) {
        if (url == null) {
            return;
        }
        memoryCache.remove(getCacheKey(url));
    }
}
