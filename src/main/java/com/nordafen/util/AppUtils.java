/*
 * Static helpers for an Android app: pixel and theme lookups, downsampled bitmap decoding from a
 * content Uri, saving a JPEG into MediaStore, a lazily started shared background handler, styled
 * snackbars, locale and display frame-interval queries, and a reversible byte-mixing Base64
 * transform. The background thread and the pending dialog are static, so they live as long as the
 * process; PendingDialog instances share one dialog and count how many of them are still open.
 */
package com.nordafen.util;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.nordafen.base.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class AppUtils {
  
  private static HandlerThread backgroundThread;
  
  private static Handler backgroundHandler;

  private static Logger.LogTag log = new Logger.LogTag("Utils");

  /**
   * Converts a size in scaled pixels to pixels.
   * @return the size in pixels
   */
  public static float spToPx(float sp) {
    // Uses the system resources rather than a context's; for example, 14 sp at a scaledDensity of
    // 2.0 gives 28 px.
    return sp * android.content.res.Resources.getSystem().getDisplayMetrics().scaledDensity;
  }
  
  public static int resolveThemeAttr(Context context, int attrId, int fallback) {
    TypedValue typedValue = new TypedValue();
    context.getTheme().resolveAttribute(attrId, typedValue, true);
    return typedValue.resourceId != 0 ? attrId : fallback;
  }

  /**
   * Decodes in two passes: a bounds-only pass reads the size without allocating pixels, then a
   * full decode applies the sample size and density scaling. It returns null when the size cannot
   * be read, and a requested size of zero or less leaves that axis unconstrained.
   */
  public static Bitmap decodeSampledBitmap(Context context, Uri uri, int reqWidth, int reqHeight) {
    Bitmap bitmap = null;

    BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
    boundsOptions.inJustDecodeBounds = true;

    InputStream is = null;
    try {
      is = context.getContentResolver().openInputStream(uri);
      BitmapFactory.decodeStream(is, null, boundsOptions);
      is.close();
    } catch (IOException ignored) { }

    if (boundsOptions.outWidth <= 0 || boundsOptions.outHeight <= 0) {
      return null;
    }

    // halve the size until it is at most twice the requested size
    int width = boundsOptions.outWidth;
    int height = boundsOptions.outHeight;
    int sampleSize = 1;
    // sampleSize stays a power of two. For a 4000x3000 image and a 500x500 request, it halves
    // twice to 1000x750 with sampleSize 4, then stops because 500 is not less than 500.
    while ((reqWidth > 0 && reqWidth < width / 2) || (reqHeight > 0 && reqHeight < height / 2)) {
      width /= 2;
      height /= 2;
      sampleSize *= 2;
    }

    BitmapFactory.Options opts = new BitmapFactory.Options();
    opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
    opts.inSampleSize = sampleSize;
    opts.inScaled = true;

    // The axis with the larger ratio sets the density scale, so the result fits the request and
    // keeps its aspect ratio. Continuing the example, 2.0 beats 1.5, so inDensity 1000 and
    // inTargetDensity 500 scale 1000x750 to 500x375.
    float xrate = (reqWidth > 0 ? width / (float)reqWidth : 0);
    float yrate = (reqHeight > 0 ? height / (float)reqHeight : 0);
    if (xrate > yrate) {
      opts.inDensity = width;
      opts.inTargetDensity = Math.min(reqWidth, width);
    } else {
      opts.inDensity = height;
      opts.inTargetDensity = Math.min(reqHeight, height);
    }

    try {
      is = context.getContentResolver().openInputStream(uri);
      bitmap = BitmapFactory.decodeStream(is, null, opts);
      is.close();
    } catch (IOException ignored) { }

    return bitmap;
  }

  /**
   * Inserts the MediaStore row first, then writes the bitmap into it as a quality-50 JPEG and asks
   * MediaStore for a mini thumbnail, whose result is discarded. If no stream can be opened or
   * anything throws, the row is deleted so no empty entry is left behind.
   */
  public static Uri saveImageToGallery(ContentResolver resolver, Bitmap bm, 
      String fileName, String details) throws IOException {
    OutputStream outputStream = null;
    
    boolean success = false;
    ContentValues values = new ContentValues();
    values.put(Images.Media.TITLE, fileName);
    values.put(Media.DISPLAY_NAME, fileName);
    values.put(Media.DESCRIPTION, details);
    values.put(Media.MIME_TYPE, "image/jpeg");
    values.put(Media.DATE_ADDED, System.currentTimeMillis());
    values.put(Media.DATE_TAKEN, System.currentTimeMillis());
    
    Uri url = resolver.insert(Images.Media.EXTERNAL_CONTENT_URI, values);
    try {
      if (url != null) {
        outputStream = resolver.openOutputStream(url);
        if (outputStream != null) {
          bm.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);
          outputStream.close();
          outputStream = null;
          success = true;
        }
        MediaStore.Images.Thumbnails.getThumbnail(
            resolver, ContentUris.parseId(url), MediaStore.Images.Thumbnails.MINI_KIND, null);
      }
    } finally {
      if (!success) {
        if (url != null) {
          resolver.delete(url, null, null);
        }
        // a failed save is reported as null instead of an exception
        return null;
      }
    }
    return url;
  }

  /**
   * The handler thread is created and started on the first call and reused afterwards; nothing
   * here quits it.
   */
  public static Handler getBackgroundHandler() {
    if (backgroundThread == null) {
      backgroundThread = new HandlerThread("background");
      backgroundThread.start();
      backgroundHandler = new Handler(backgroundThread.getLooper());
    }
    return backgroundHandler;
  }
  
  public static Snackbar makeSnackbar(int resId, View view, int duration) {
    Snackbar snack = Snackbar.make(view, resId, duration);
    View snackView = snack.getView();
    snackView.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.primary));
    return snack;
  }
  
  public static Snackbar makeTextSnackbar(String text, final View view, int duration) {
    final Snackbar snack = Snackbar.make(view, text, duration);
    final View snackView = snack.getView();
    snackView.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.primary));
    // Tapping anywhere on the snackbar dismisses it.
    snackView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        snack.dismiss();
      }
    });
    
    // Looks up the support library's snackbar text view so the text can wrap to five lines instead
    // of the default.
    View snackText = snackView.findViewById(android.support.design.R.id.snackbar_text);
    if (snackText != null && (snackText instanceof TextView)) {
      ((TextView)snackText).setMaxLines(5);
    }
    return snack;
  }
  
  /**
   * XORs each decoded byte with a rolling int key that a multiply-add advances after every byte,
   * letting the int overflow and using only its low 8 bits. The key sequence is fixed, so applying
   * the method twice gives back the original bytes. Any failure in decoding or encoding returns an
   * empty string.
   */
  public static String xorBase64(final String arg) {
    String ret;
    
    try {
      final byte[] tmp = Base64.decode(arg, 0);
      final byte[] out = new byte[tmp.length];
  
      int offset = 11;
  
      for (int i = 0; i < tmp.length; i++) {
        out[i] = (byte) (tmp[i] ^ offset);
        offset = (offset * 67 + 41);
      }
  
      ret = Base64.encodeToString(out, 0);
  
    } catch (Throwable ignored) {
      ret = "";
    }
    return ret;
  }
  
  public static Locale getLocale(Context context) {
    // From API 24 the configuration holds a list of locales, and the first one is used.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      return context.getResources().getConfiguration().getLocales().get(0);
    } else {
      return context.getResources().getConfiguration().locale;
    }
  }
  
  public static boolean isSeparator(char lastChar, char nextChar) {
    return (lastChar == ' ') || (lastChar == '-') || (lastChar == '\n');
  }
  
  public static boolean equalsNullSafe(Object o1, Object o2) {
    // True when both are null, or when o1 is non-null and equals o2; a null o1 with a non-null o2
    // is false.
    return (o1 == null && o2 == null) || (o1 != null && o1.equals(o2));
  }
  
  /**
   * Returns the time interval per frame.
   * @return The time value in nanoseconds that elapse during one frame
   */
  public static long getFrameIntervalNanos(Context context) {
    final WindowManager windowManager =
        (WindowManager) context.
            getSystemService(Context.WINDOW_SERVICE);
  
    final Display display = windowManager.getDefaultDisplay();
    final float refreshRate = display.getRefreshRate();
    // At 60 Hz this gives about 16,666,666 ns per frame.
    return (long) (TimeUnit.SECONDS.toNanos(1) / refreshRate);
  }
  
  /**
   * Number of PendingDialog instances not yet released; all of them share the one dialog.
   */
  private static int pendingDialogCount = 0;
  private static Dialog pendingDialog;
  
  public static class PendingDialog {
    /**
     * Only the first open instance builds and shows the dialog, a non-cancelable panel along the
     * bottom edge using that instance's context; later instances just increase the count.
     */
    public PendingDialog(Context context) {
      ++pendingDialogCount;
      if (pendingDialog == null) {
        pendingDialog = new Dialog(context);
        pendingDialog.setContentView(R.layout.pending_dialog);
        final Window window = pendingDialog.getWindow();
        final WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pendingDialog.setCancelable(false);
        pendingDialog.show();
      }
    }
  
    public void release() {
      --pendingDialogCount;
      // The dialog is dismissed only when the count returns to zero, that is, after the last open
      // instance is released.
      if (pendingDialogCount == 0) {
        if (pendingDialog != null) {
          pendingDialog.dismiss();
          pendingDialog = null;
        }
      }
    }
  }
}
