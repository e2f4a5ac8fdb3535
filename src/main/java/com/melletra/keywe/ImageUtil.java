/*
 * Builds preview bitmaps for files by content type and decodes image files at a reduced size.
 * Image decoding reads the bounds first, picks a subsample factor, decodes, then rotates according
 * to the EXIF orientation. Image and video previews are fit inside a square bound and given a
 * blurred shadow, with a centered play icon on video frames. Audio types map to fixed drawables.
 * getFilePreview ties these together, optionally reading and writing a PNG cache beside the file
 * and adding a corner badge for failed downloads.
 */
package com.melletra.keywe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {
  static String TAG = ImageUtil.class.getName();

  /**
   * Uses the smaller of the two rounded ratios, so the decoded image stays at least about as large
   * as the request on one side. Example: a 4000x3000 bound with a 1000x1000 request gives a height
   * ratio of 3 and a width ratio of 4, so the factor is 3. It stays 1 when neither side exceeds
   * the request.
   */
  private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
      int reqHeight) {
    final int height = options.outHeight;
    final int width = options.outWidth;
    int inSampleSize = 1;

    if (height > reqHeight || width > reqWidth) {
      final int heightRatio = Math.round((float) height / (float) reqHeight);
      final int widthRatio = Math.round((float) width / (float) reqWidth);
      inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
    }
    return inSampleSize;
  }

  /**
   * Returns null only when the file cannot be decoded, so callers can fall back to a placeholder.
   */
  private static Bitmap decodeSampledBitmapFromFile(String fileName, int reqSize) {
    Bitmap bitmap = decodeScaledBitmapFromFile(fileName, reqSize, reqSize);
    if (bitmap == null) return null;
    return dropShadow(getScaledBitmap(bitmap, reqSize));
  }

  public static Bitmap decodeScaledBitmapFromFile(String fileName, int cropWidth, int cropHeight) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    // This pass only fills outWidth and outHeight; no pixels are allocated, so the sample size can
    // be computed before the real decode.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(fileName, options);
    options.inSampleSize = calculateInSampleSize(options, cropWidth, cropHeight);
    options.inJustDecodeBounds = false;
    Bitmap bitmap = BitmapFactory.decodeFile(fileName, options);
    // Rotation is applied after subsampling, so the requested width and height are matched against
    // the stored orientation, not the displayed one.
    return bitmap == null ? null : adjustOrientation(fileName, bitmap);
  }

  /**
   * Draws the base at the origin, then draws the overlay centered on it, on a new bitmap the size
   * of the base. Example: a 200x100 base and a 48x48 overlay place the overlay at (76, 26).
   */
  private static Bitmap overlay(Bitmap bitmap, Bitmap overlay) {
    int width = bitmap.getWidth(), height = bitmap.getHeight();
    Bitmap bmOverlay = Bitmap.createBitmap(width, height, bitmap.getConfig());
    Canvas canvas = new Canvas(bmOverlay);
    Matrix matrix = new Matrix();
    canvas.drawBitmap(bitmap, matrix, null);
    matrix.postTranslate(-overlay.getWidth() / 2, -overlay.getHeight() / 2);
    matrix.postTranslate(width / 2, height / 2);
    canvas.drawBitmap(overlay, matrix, null);
    return bmOverlay;
  }

  /**
   * Maps the EXIF orientation tag to clockwise degrees. Only the three rotation values are
   * recognised; normal, flipped or missing tags give 0, and so does a file that cannot be read.
   */
  public static int getRotation(String filePath) {
    int rotation = 0;
    try {
      ExifInterface exif = new ExifInterface(filePath);
      int orientation =
          exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
      switch (orientation) {
      case ExifInterface.ORIENTATION_ROTATE_90:
        rotation = 90;
        break;
      case ExifInterface.ORIENTATION_ROTATE_180:
        rotation = 180;
        break;
      case ExifInterface.ORIENTATION_ROTATE_270:
        rotation = 270;
        break;
      }
    } catch (IOException e2) {
      e2.printStackTrace();
    }
    return rotation;
  }

  /**
   * For 90 or 270 degrees the returned bitmap has width and height swapped.
   */
  private static Bitmap adjustOrientation(String filePath, Bitmap bitmap) {
    int rotation = getRotation(filePath);
    if (rotation != 0) {
      int w = bitmap.getWidth(), h = bitmap.getHeight();
      Matrix matrix = new Matrix();
      matrix.preRotate(rotation);
      bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, false);
    }
    return bitmap;
  }

  /**
   * Only shrinks: the longer side becomes cropSize and the other keeps the aspect ratio. Example:
   * 800x600 with cropSize 200 gives a ratio of 0.75 and a size of 200x150; 600x800 goes to the
   * else branch and also ends up 150x200. A square image takes the else branch.
   */
  private static Bitmap getScaledBitmap(Bitmap bitmap, int cropSize) {
    int width = bitmap.getWidth(), height = bitmap.getHeight();
    if (width > cropSize || height > cropSize) {
      int newWidth = 0, newHeight = 0;
      float ratio = (float) height / (float) width;
      if (width > height) {
        newWidth = cropSize;
        newHeight = Math.round(newWidth * ratio);
      } else {
        newHeight = cropSize;
        newWidth = Math.round(newHeight / ratio);
      }
      bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }
    return bitmap;
  }

  /**
   * The result is the blurred alpha mask with the original drawn on top. offsetXY gives where the
   * blurred mask sits relative to the original, so the original goes at its negation.
   */
  private static Bitmap dropShadow(Bitmap bitmap) {
    BlurMaskFilter shadowFilter = new BlurMaskFilter(2.0f, BlurMaskFilter.Blur.NORMAL);
    Paint shadowPaint = new Paint();
    shadowPaint.setMaskFilter(shadowFilter);
    int[] offsetXY = new int[2];
    Bitmap shadow = bitmap.extractAlpha(shadowPaint, offsetXY);
    // The extracted mask is alpha-only; the copy is a mutable ARGB_8888 bitmap that a Canvas can
    // draw the colored original onto.
    shadow = shadow.copy(Bitmap.Config.ARGB_8888, true);
    // setPremultiplied exists only from API 19, hence the version check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      if (!shadow.isPremultiplied()) shadow.setPremultiplied(true);
    }
    Canvas c = new Canvas(shadow);
    c.drawBitmap(bitmap, -offsetXY[0], -offsetXY[1], null);
    return shadow;
  }

  /**
   * Returns null when no thumbnail can be made from the file, for example when the video cannot be
   * read.
   */
  private static Bitmap getVideoPreviewFromFile(Context ctx, String filePath, int reqSize) {
    Bitmap bitmap = null;
    Bitmap videoBitmap =
        ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MINI_KIND);
    if (videoBitmap != null) {
      bitmap = getScaledBitmap(videoBitmap, reqSize);
      Bitmap playBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_play);
      bitmap = dropShadow(overlay(bitmap, playBitmap));
    }
    return bitmap;
  }

  /**
   * Grows the canvas by half the overlay's size to the right and upward, so the badge sits on the
   * base's top-right corner and half of it hangs past the base. Example: a 100x80 base and a 40x40
   * badge give a 120x100 canvas, with the base at (0, 20) and the badge at (80, 0).
   */
  private static Bitmap cornerOverlay(Bitmap bitmap, Bitmap overlay) {
    int width = bitmap.getWidth(), height = bitmap.getHeight();
    int overlayWidth = overlay.getWidth(), overlayHeight = overlay.getHeight();
    int w = width + overlayWidth / 2, h = height + overlayHeight / 2;
    Bitmap bmOverlay = Bitmap.createBitmap(w, h, bitmap.getConfig());
    Canvas canvas = new Canvas(bmOverlay);
    Matrix matrix = new Matrix();
    matrix.postTranslate(0, overlayHeight / 2);
    canvas.drawBitmap(bitmap, matrix, null);
    // postTranslate accumulates, so the matrix is cleared before the badge's position is set.
    matrix.reset();
    matrix.postTranslate(width - overlayWidth / 2, 0);
    canvas.drawBitmap(overlay, matrix, null);
    return bmOverlay;
  }

  /**
   * Returns null for a missing path or file and for any content type not listed below.
   */
  public static Bitmap getFilePreview(Context ctx, boolean isLeft, String contentType,
      String filePath, int reqSize, boolean isDownloadFailure, boolean isCached) {
    Bitmap bm = null;
    if (filePath == null || !new File(filePath).exists()) return bm;

    // Video metadata is logged only in debug builds; any failure here is printed and the preview
    // continues.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
        && Utils.isDebugBuild(ctx)
        && "video".equals(contentType)) {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
        retriever.setDataSource(filePath);
        String h = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        String w = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String d = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        String t = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        String b = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        Log.d(
            TAG, "Video Info: size:" + new File(filePath).length() +
                " type:" + t + " height:" + h + " width:" + w + " duration:" + d + " bitrate:" + b);
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        try {
          retriever.release();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    // Previews are cached next to the file with a ".thumb" suffix
    if (isCached) {
      bm = BitmapFactory.decodeFile(filePath + ".thumb", null);
      // A cached preview is returned as-is, so the download-failure badge reflects the state when
      // the cache was written.
      if (bm != null) return bm;
    }

    if ("image".equals(contentType)) {
      bm = decodeSampledBitmapFromFile(filePath, reqSize);
      if (bm == null) bm = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.msg_photo);
    } else if ("audio".equals(contentType)) {
      bm = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.msg_sound);
    } else if ("x-audio".equals(contentType)) {
      if (isLeft)
        bm = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_talk_left);
      else
        bm = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_talk_right);
    } else if ("video".equals(contentType)) {
      bm = getVideoPreviewFromFile(ctx, filePath, reqSize);
      if (bm == null) bm = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.msg_video);
    }
    // The badge and the cache write happen only when caching is enabled, so uncached previews
    // never get the error badge.
    if (isCached && bm != null) {
      if (isDownloadFailure) {
        bm =
            cornerOverlay(bm,
                BitmapFactory.decodeResource(ctx.getResources(), R.drawable.error_download));
      }
      FileOutputStream out;
      try {
        out = new FileOutputStream(filePath + ".thumb");
        bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return bm;
  }
}
