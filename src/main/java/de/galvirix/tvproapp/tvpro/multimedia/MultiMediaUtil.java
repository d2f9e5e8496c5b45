package de.galvirix.tvproapp.tvpro.multimedia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProMainActivity;
import de.galvirix.tvproapp.tvpro.asynctasks.AsyncFetchShowImage;
import de.galvirix.tvproapp.tvpro.fragments.settings.util.TVProPreferenceUtil;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProSharedDataHolder;
import de.galvirix.tvproapp.tvpro.model.TVShowBase;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers for bitmaps, the custom home background, image downloads tied to views and the
 * toggle sound.
 */
public final class MultiMediaUtil {

    /**
     * The user's home background, in the app's files directory.
     */
    private static final String HOME_BG_FILE = "custom_home_bg.jpg";

    /**
     * Where the camera writes its picture (set by getImageIntent before Android 7, where a file
     * Uri may still be handed to another app; later the camera returns its picture in the "data"
     * extra and this stays null).
     */
    public static Uri fileUri;

    /**
     * The largest power of two that keeps the decoded image at least reqWidth x reqHeight; 1 when
     * the bounds are unknown or already small.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * The download task tied to the view through its DownloadedDrawable, or null.
     */
    public static AsyncFetchShowImage getBitmapDownloaderTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof DownloadedDrawable) {
                return ((DownloadedDrawable) drawable).getBitmapDownloaderTask();
            }
        }
        return null;
    }

    /**
     * Cancels the view's download of another URL. Returns false when the same URL is already
     * being fetched for the view, true when a new download should start.
     */
    public static boolean cancelPotentialDownload(String url, ImageView imageView) {
        AsyncFetchShowImage task = getBitmapDownloaderTask(imageView);
        if (task != null) {
            if (task.imageURL == null || !task.imageURL.equals(url)) {
                task.cancel(true);
            } else {
                return false;
            }
        }
        return true;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The text (a channel's short name) drawn in the given colour resource on a transparent
     * bitmap, as a stand-in logo.
     */
    public static Bitmap textAsBitmap(String text, int colorRes) {
        Context context = TVProMainActivity.context;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(16 * Resources.getSystem().getDisplayMetrics().density);
        paint.setColor(context != null ? ContextCompat.getColor(context, colorRes) : Color.DKGRAY);
        paint.setFakeBoldText(true);
        String label = text != null ? text : "";
        int padding = (int) (paint.getTextSize() / 4);
        float baseline = -paint.ascent() + padding;
        int width = (int) (paint.measureText(label) + 0.5f) + 2 * padding;
        int height = (int) (baseline + paint.descent() + 0.5f) + padding;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawText(label, padding, baseline, paint);
        return bitmap;
    }

    /**
     * The channel logo shipped as asset senderlogos/{id}.png, or null when there is none.
     */
    public static Bitmap readSendersPNGFromAsset(int channelId, Context context) {
        InputStream is = null;
        try {
            is = context.getAssets().open("senderlogos/" + channelId + ".png");
            return BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            return null;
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

    /**
     * A picture for the show from the drawable named after its lower-cased type ("reise" types
     * share "reisekultur"), sampled down on small memory classes; null when there is none.
     */
    public static SoftReference<Bitmap> getBitmapLocal(Context context, TVShowBase show) {
        if (context == null || show == null || show.getShowType() == null) {
            return null;
        }
        String type = show.getShowType().toLowerCase(Locale.getDefault());
        String name = type.contains("reise") ? "reisekultur" : type;
        int resID = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        if (resID == 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        int memoryClass = TVProSharedDataHolder.getInstance().getMemoryClass();
        options.inSampleSize = memoryClass > 32 ? 1 : (memoryClass > 16 ? 2 : 4);
        try {
            Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), resID, options);
            return bmp != null ? new SoftReference<>(bmp) : null;
        } catch (OutOfMemoryError oom) {
            TVProImage.getImageCache(context).clearMem();
            return null;
        }
    }

    /**
     * The custom home background stored by saveImageLocal, or null.
     */
    public static Bitmap readImageFromLocal(Context context) {
        File file = new File(context.getFilesDir(), HOME_BG_FILE);
        if (!file.exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        options.inSampleSize = screenSampleSize(options, context);
        options.inJustDecodeBounds = false;
        try {
            return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        } catch (OutOfMemoryError oom) {
            TVProImage.getImageCache(context).clearMem();
            return null;
        }
    }

    /**
     * Stores the bitmap as the custom home background (JPEG), replacing the previous one.
     */
    public static void saveImageLocal(Bitmap bitmap, Context context) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new File(context.getFilesDir(), HOME_BG_FILE));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.d("TVProImage", e.toString());
                }
            }
        }
    }

    /**
     * Decodes a picked image, sampled down to about the screen size.
     */
    public static Bitmap readeImageFromDescriptor(FileDescriptor fileDescriptor, Context context) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        options.inSampleSize = screenSampleSize(options, context);
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        try {
            return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        } catch (OutOfMemoryError oom) {
            TVProImage.getImageCache(context).clearMem();
            return null;
        }
    }

    /**
     * Decodes the image at uri (a picked image or the camera's output), sampled down to about the
     * screen size; null when there is none.
     */
    public static Bitmap getImage(Uri uri, Context context) {
        if (uri == null) {
            return null;
        }
        InputStream is = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            is = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(is, null, options);
            is.close();
            options.inSampleSize = screenSampleSize(options, context);
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            is = context.getContentResolver().openInputStream(uri);
            return BitmapFactory.decodeStream(is, null, options);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError oom) {
            TVProImage.getImageCache(context).clearMem();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.d("TVProImage", e.toString());
                }
            }
        }
        return null;
    }

    /**
     * A chooser between the image pickers and the cameras. Results come back with the picked
     * image's Uri, the camera's picture in the "data" extra, or (cameras before Android 7) no
     * intent at all and the picture at fileUri.
     */
    public static Intent getImageIntent(PackageManager packageManager) {
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            dir.mkdirs();
            fileUri = Uri.fromFile(new File(dir, "tvpro_home_bg_camera.jpg"));
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        } else {
            fileUri = null;
        }
        List<Intent> cameraIntents = new ArrayList<>();
        for (ResolveInfo res : packageManager.queryIntentActivities(captureIntent, 0)) {
            Intent intent = new Intent(captureIntent);
            intent.setClassName(res.activityInfo.packageName, res.activityInfo.name);
            cameraIntents.add(intent);
        }
        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickIntent.setType("image/*");
        Intent chooser = Intent.createChooser(pickIntent, null);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[0]));
        return chooser;
    }

    /**
     * Plays the toggle sound (raw switchon) unless the APPEARANCE_SOUND_SOUNDS preference, on by
     * default, is off. Each call uses its own player, released when playback completes.
     */
    public static void playMedia(TVShowBase show, Activity activity) {
        if (activity == null || !TVProPreferenceUtil.getSharedPreference("APPEARANCE_SOUND_SOUNDS", activity, true)) {
            return;
        }
        MediaPlayer mp = new MediaPlayer();
        Uri notification = Uri.parse("android.resource://" + activity.getPackageName() + "/" + R.raw.switchon);
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        try {
            mp.setDataSource(activity, notification);
            mp.setAudioStreamType(AudioManager.STREAM_SYSTEM);
            mp.prepare();
            mp.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer.release();
            }
        });
    }

    private static int screenSampleSize(BitmapFactory.Options options, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return calculateInSampleSize(options, metrics.widthPixels, metrics.heightPixels);
    }
}
