package de.galvirix.tvproapp.tvpro.multimedia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.core.util.Pair;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * This class represents the TVPro size optimized image and is responsible for loading the image.
 *
 */
public final class TVProImage {

    /** timeout durations */
    private static final int CONNECT_TIMEOUT = 15000;
    /**
     * Timeouts are in milliseconds, as URLConnection expects: 15 s to connect and 20 s for each
     * read.
     */
    private static final int READ_TIMEOUT = 20000;

    /** url for current image */
    private final String URL;

    /** image cache */
    private static ImageCache imageCache;

    /**
     * The url may be null. getBitmap then returns a null bitmap without touching the network.
     */
    public TVProImage(String url) {
        this.URL = url;
    }

    // ------------------------ STATIC METHODS ------------------------
    public static synchronized ImageCache getImageCache(Context c) {
        // One cache is created lazily and shared by all instances. It is built from the first
        // context passed in, and later contexts do not replace it.
        if (imageCache == null) {
            imageCache = new ImageCache(c);
        }
        return imageCache;
    }

    /**
     * Does nothing if no image has been requested yet, because the cache does not exist before
     * then.
     */
    public static void removeFromDiskCache(String url) {
        if (imageCache != null) {
            imageCache.removeFromDiskCache(url);
        }
    }

    public static void removeFromMemCache(String url) {
        if (imageCache != null) {
            imageCache.removeFromMemCache(url);
        }
    }
    // ----------------------------------------------------------------


    /** getter method for Bitmap of context filled image */
    public Pair<Bitmap, Boolean> getBitmap(Context c, boolean showOriginal, int width, int height) {
        // Returns the bitmap and whether it came from the cache. The bitmap is null when the url
        // is null or loading failed.
        Bitmap bitmap = null;
        boolean isCached = false;

        // only for images with a URL
        if (URL != null) {
            // first check the ImageCache
            bitmap = getImageCache(c).get(URL, c);
            if (bitmap == null) {
                // if original is not wanted and one length is zero (one of width or height)
                // we fetch directly, otherwise the bounds are checked first
                if (!showOriginal && (width == 0 || height == 0)) {
                    // With showOriginal false and a zero width or height, the full image is
                    // downloaded without the bounds check.
                    bitmap = getBitmapFromUrl(URL, c);
                }
                else {
                    // get bitmap resized
                    bitmap = getBitmapFromUrlResized(URL, width, height, c);
                }
                // and return if valid (non empty)
                if (bitmap != null) {
                    // put in cache
                    getImageCache(c).put(URL, bitmap);
                }
            }
            else {
                // Only a cache hit sets the flag. A freshly downloaded bitmap is reported as not
                // cached, even though it was just stored.
                isCached = true;
            }
        }
        return new Pair<>(bitmap, isCached);
    }

    /**
     * Downloads image of this TVProImage from url.
     *
     */
    private Bitmap getBitmapFromUrl(String path, Context c) {
        // Null here means the download or the decode failed.
        Bitmap imageBitmap = readImage(path, c);
        if (imageBitmap != null) {
            return imageBitmap;
        }
        else {
            return null;
        }
    }

    /**
     * Downloads image of this TVProImage resized with the given size from url.
     *
     */
    private Bitmap getBitmapFromUrlResized(String path, int width, int height, Context c) {
        // The bounds pass costs one request. The bitmap returned at the end is fetched again by
        // readImage over a second connection.
        URL imageUrl = null;
        URLConnection urlConnection = null;

        // create options
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is decoded, which fills outWidth and outHeight without allocating
        // pixels. A failed decode leaves outWidth at -1.
        options.inJustDecodeBounds = true;

        // create url object
        try {
            imageUrl = new URL(path);
            urlConnection = imageUrl.openConnection();
            // begin Firebase Instrumentation
            urlConnection = (URLConnection) FirebasePerfUrlConnection.instrument(urlConnection);
            // end Firebase Instrumentation
    	}
        // catch errors
        catch (MalformedURLException mue) {
            // Any failure leaves urlConnection null, which the check below turns into a null
            // result.
            mue.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        // if url is invalid or not set
        if (urlConnection == null)
            return null;

        // set timeouts for connect / read
        urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
        urlConnection.setReadTimeout(READ_TIMEOUT);

        // get inputstream and scale correctly
        // Step 1: check valid bounds
        try {
            // create connection stream and read image for bounds
            InputStream imageInputStream = null;
            // The content of an image response is read as an InputStream. A null content means
            // there is no image.
            Object tempObj = urlConnection.getContent();
            // if nothing to return
            if (tempObj == null)
                return null;
            else
                imageInputStream = (InputStream) tempObj;
            // create bitmap for deriving bounds
            BitmapFactory.decodeStream(imageInputStream, null, options);
            imageInputStream.close();
        }
        // catch error
        catch (FileNotFoundException fne) {
            // do nothing on not found
            return null;
        }
        catch (IOException ioe) {
            // Besides I/O errors, a missing resource (FileNotFoundException) and a null stream
            // also end in null without a bitmap.
            ioe.printStackTrace();
            return null;
        }
        catch (NullPointerException npe) {
            // do nothing on not found
            return null;
        }

        // check bounds
        if (options.outWidth == -1)
            return null;

        // Step 2: Create scale bitmap and return
        // initialize bitmap options
        BitmapFactory.Options scaledOptions = new BitmapFactory.Options();
        // set scaled size
        scaledOptions.inSampleSize = MultiMediaUtil.calculateInSampleSize(options, width, height);
        // set decode configuration
        scaledOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

        // and return
        return readImage(path, c);
    }

    /**
     * Responsible for reading Image from net.
     *
     */
    private Bitmap readImage(String path, Context c)
    {
        // Reads the whole body into memory and decodes it. The server must send a positive
        // Content-Length: an unknown (-1) or zero length returns null.
        URL imageUrl = null;
        URLConnection urlConnection = null;
        InputStream is = null;
        Bitmap b = null;

        // try to create URL connection
        try {
            imageUrl = new URL(path);
            urlConnection = imageUrl.openConnection();
            // begin Firebase Instrumentation
            urlConnection = (URLConnection) FirebasePerfUrlConnection.instrument(urlConnection);
            // end Firebase Instrumentation
        }
        // catch errors
        catch (MalformedURLException mue) {
            Log.d("TVProImage", mue.toString());
        }
        catch (IOException ioe) {
            Log.d("TVProImage", ioe.toString());
        }

        // if url is invalid or not set
        if (urlConnection == null)
            return null;

        // set timeouts for connect / read
        urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
        urlConnection.setReadTimeout(READ_TIMEOUT);

        // get inputstream and scale correctly
        try
        {
            // create connection stream and read image
            int contentLengthSize = urlConnection.getContentLength();
            // if nothing to return
            if (contentLengthSize <= 0)
                return null;

            // convert to array
            is = urlConnection.getInputStream();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // The buffer is as large as the declared length. For example, 50 000 bytes gives one
            // 50 000-byte buffer, which may be filled over several reads.
            byte[] buffer = new byte[contentLengthSize];

            // read bytes until trigger by closing stream
            int amountRead;
            // read returns -1 at end of stream. With a non-empty buffer it never returns 0, so the
            // loop ends only at end of stream.
            while ( (amountRead = is.read(buffer, 0, buffer.length)) > 0)
                byteArrayOutputStream.write(buffer, 0, amountRead);

            // Only the first contentLengthSize bytes are passed to the decoder.
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            // decode into Bitmap
            b = BitmapFactory.decodeByteArray(byteArray, 0, contentLengthSize, null);

            // return if not null
            if (b != null) {
                return b;
            }
            else {
                return null;
            }
        }

        // catch errors
        catch (IOException ioe) {
            // I/O errors and running out of memory both end in a null return. Out of memory also
            // clears the memory cache so later loads have room.
            Log.d("TVProImage", ioe.toString());
        }
        catch (OutOfMemoryError ome) {
            // clear image cache
            getImageCache(c).clearMem();
        }
        // do final clean up
        finally {
            // The stream is closed on every exit, including the early returns inside the try.
            try {
                if (is != null)
                    is.close();
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        // return null if nothing has happened
        return null;
    }


}
