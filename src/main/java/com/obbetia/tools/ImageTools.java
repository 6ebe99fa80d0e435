/*
 * Static bitmap and media helpers: pixel effects (a fading mirrored strip under an image, and
 * rounded-rectangle or circle cut-outs made with DST_IN compositing), stream copying, an HTTP
 * download of image bytes, a MediaStore thumbnail lookup, and sampled or stretched decoding of
 * image files. No state is shared between calls. Each method works only on its arguments and
 * returns a new bitmap, byte array or path, or null on failure. createMaskBitmap takes the masks
 * built by createRoundRecMask and createCircleMask, loadPhoto copies its body through
 * copyInputToOutput, and createAndSaveThumbnail decodes through createThumbnailBitmap before
 * writing a JPEG.
 */
package com.obbetia.tools;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.obbetia.util.android.FileLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageTools {

  private static final String TAG = "ImageTools - "; 


  // Appends below the image a mirrored copy of its bottom third that fades out line by line
public static Bitmap rotateImage(Bitmap a_Bitmap)
  {
    int lLastLineHeight = 0;
    Bitmap lBmp1 = null;
    Bitmap lBmp2 = null;
    int lHeight = 0;

    Bitmap lReturnBitmap = null;
    if (a_Bitmap != null)
    {
      // The strip is one third of the height, rounded down. A 300-pixel-tall image gives a 100-row
      // strip and a result 401 pixels tall: the original, one undrawn row, then the strip.
      lLastLineHeight = a_Bitmap.getHeight()/3;
      Matrix lMatrix = new Matrix();
      // A horizontal flip followed by a 180-degree rotation is a vertical flip, so the source's
      // bottom row becomes the strip's top row and sits next to the image like a reflection.
      lMatrix.preScale(-1,
              1);

      lMatrix.postRotate(180);
      lBmp1 = Bitmap.createBitmap(a_Bitmap, 0, a_Bitmap.getHeight() - lLastLineHeight, a_Bitmap.getWidth(),
          lLastLineHeight, lMatrix, false);
      // ARGB_4444 keeps an alpha channel for the fade, at four bits per channel.
      lReturnBitmap = Bitmap.createBitmap(a_Bitmap.getWidth(), a_Bitmap.getHeight() + lLastLineHeight + 1,
          Bitmap.Config.ARGB_4444);


      final int lMask = 0xff000000;
      final int lAlphaStart = 200;
      int lAlpha         = lAlphaStart;
      // The alpha step per row is truncated to an int. For a 100-row strip it is 200 / 100 = 2, so
      // alpha runs 200, 198 and so on down to 2 on the last row. A strip taller than 200 rows gets
      // a step of 0 and stays at 200 throughout. Because the step never exceeds 200 divided by the
      // row count, alpha never goes below zero.
      final float lExactDec = lAlphaStart / (float)lBmp1.getHeight();
      final int lDec     = (int) lExactDec;
      int lWidth = 0;
      lWidth =   lBmp1.getWidth();
      lHeight = lBmp1.getHeight();
      int[] lPixels = new int[lWidth * lHeight];
      lBmp1.getPixels(lPixels, 0, lWidth, 0, 0, lWidth, lHeight);
      int lIdLigne = 0;
      // The flat pixel array is in row order. lIdLigne counts columns so that alpha drops exactly
      // when a new row begins, and row 0 keeps lAlphaStart.
      for (int i = 0 ; i < lPixels.length ; i++)
      {
        if (lIdLigne == lWidth)
        {
          lIdLigne = 0;
          lAlpha -= lDec;
        }
        // Only pixels with some opacity are changed, and their alpha is replaced rather than
        // scaled. Fully transparent pixels stay transparent, while half-transparent ones take the
        // row's alpha.
        if ((lPixels[i] & lMask) != 0)
        {
          lPixels[i] = (lPixels[i] & ~lMask) | ((lAlpha << 24) & lMask);
        }

        lIdLigne++;
      }
      lBmp2 = Bitmap.createBitmap(lPixels, lWidth, lHeight, Bitmap.Config.ARGB_4444);

      Canvas lCanvas = new Canvas(lReturnBitmap);
      lCanvas.drawBitmap(a_Bitmap, 0, 0, null);
      // The strip starts one row below the original, which leaves the extra row of the result
      // undrawn.
      lCanvas.drawBitmap(lBmp2, 0, a_Bitmap.getHeight() + 1, null);
    }

    return lReturnBitmap;
  }

  /**
   * Returns a same-size ARGB_8888 copy of a_Bitmap with its corners rounded to radius a_Round, or
   * null when a_Bitmap is null. The image is drawn first, then a black rounded-rectangle mask is
   * composited over it.
   */
  public static Bitmap createRoundRecBitmap(Bitmap a_Bitmap, int a_Round)
  {
    Bitmap lReturnBitmap = null;
    if (a_Bitmap != null)
    {
      Paint lPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      Bitmap lMaskBitmap = Bitmap.createBitmap(a_Bitmap.getWidth(), a_Bitmap.getHeight(), Config.ARGB_8888);
      lReturnBitmap = Bitmap.createBitmap(a_Bitmap.getWidth(), a_Bitmap.getHeight(), Config.ARGB_8888);
      Canvas lCanvasDest = new Canvas(lReturnBitmap);
      Canvas lCanvasMask = new Canvas(lMaskBitmap);
      RectF lRectF = new RectF(0, 0, a_Bitmap.getWidth(), a_Bitmap.getHeight());

      lPaint.setStyle(Style.FILL);
      lCanvasDest.drawBitmap(a_Bitmap, 0, 0, lPaint);

      // Only the mask's alpha matters to DST_IN, and black is fully opaque.
      lPaint.setColor(Color.BLACK);
      lCanvasMask.drawRoundRect(lRectF, a_Round, a_Round, lPaint);

      // DST_IN keeps each destination pixel scaled by the mask's alpha at that spot. Corners
      // outside the shape are cleared, and the anti-aliased edges stay partly visible.
      lPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
      lCanvasDest.drawBitmap(lMaskBitmap, 0, 0, lPaint);
    }

    return lReturnBitmap;
  }

  /**
   * Builds a square a_Size mask holding an opaque rounded rectangle, for use with
   * createMaskBitmap.
   */
  public static Bitmap createRoundRecMask(int a_Size, int a_Round)
  {
    Paint lPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    RectF lRectF = new RectF(0, 0, a_Size, a_Size);
    Bitmap lMaskBitmap = Bitmap.createBitmap(a_Size, a_Size, Config.ARGB_8888);
    Canvas lCanvasMask = new Canvas(lMaskBitmap);

    lPaint.setStyle(Style.FILL);
    lPaint.setColor(Color.BLACK);
    lCanvasMask.drawRoundRect(lRectF, a_Round, a_Round, lPaint);

    return lMaskBitmap;
  }

  /**
   * The circle touches all four edges. Centre and radius both use a_Size / 2, so an odd size such
   * as 55 gives centre 27 and radius 27.
   */
  public static Bitmap createCircleMask(int a_Size)
  {
    Paint lPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    int lRound = a_Size / 2;
    Bitmap lMaskBitmap = Bitmap.createBitmap(a_Size, a_Size, Config.ARGB_8888);
    Canvas lCanvasMask = new Canvas(lMaskBitmap);

    lPaint.setStyle(Style.FILL);
    lPaint.setColor(Color.BLACK);
    lCanvasMask.drawCircle(lRound, lRound, lRound, lPaint);

    return lMaskBitmap;
  }

  /**
   * Cuts a_Bitmap to the opaque part of a_Mask, such as a mask from createRoundRecMask or
   * createCircleMask. Returns null when either argument is null.
   */
  public static Bitmap createMaskBitmap(Bitmap a_Bitmap, Bitmap a_Mask)
  {
    Bitmap lReturnBitmap = null;
    if ((a_Bitmap != null) && (a_Mask != null))
    {
      // The source is stretched to the mask's exact size without keeping its aspect ratio. A
      // 100x50 image against a 60x60 mask becomes 60x60, so the mask always covers the whole
      // picture.
      if (a_Bitmap.getWidth() != a_Mask.getWidth() || a_Bitmap.getHeight() != a_Mask.getHeight()) {
        a_Bitmap = Bitmap.createScaledBitmap(a_Bitmap, a_Mask.getWidth(), a_Mask.getHeight(), false);
      }
      Paint lPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      lReturnBitmap = Bitmap.createBitmap(a_Bitmap.getWidth(), a_Bitmap.getHeight(), Config.ARGB_8888);
      Canvas lCanvasDest = new Canvas(lReturnBitmap);

      lPaint.setStyle(Style.FILL);
      lCanvasDest.drawBitmap(a_Bitmap, 0, 0, lPaint);

      lPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
      lCanvasDest.drawBitmap(a_Mask, 0, 0, lPaint);
    }

    return lReturnBitmap;
  }

  /**
   * Copies a_InputStream to a_Output until end of stream and returns the number of bytes written.
   * It closes neither stream. The inner loop keeps reading until the buffer is full or read
   * returns -1. With a 1000-byte buffer and a 2500-byte stream, the writes are 1000, 1000 and a
   * 500-byte copy, and 2500 is returned.
   */
  public static long copyInputToOutput(InputStream a_InputStream, OutputStream a_Output, int a_BufferSize)
      throws IOException
  {
    long lReturn = 0;
    int lCount = 0;
    byte[] lBuffer = new byte[a_BufferSize];

    do
    {
      int lCountWB = 0;
      do
      {
        // A read of 0 bytes just repeats; only -1 ends both loops.
        lCount = a_InputStream.read(lBuffer, lCountWB, lBuffer.length - lCountWB);
        if (lCount > 0)
        {
          lCountWB += lCount;
        }
      } while (lCount >= 0 && lCountWB < lBuffer.length);

      if (lCountWB > 0)
      {
        byte[] lBufferEnd = lBuffer;
        // A short last chunk is copied into an exact-size array because write(byte[]) writes the
        // whole array. For a stream whose length is a multiple of the buffer size, the last pass
        // reads nothing and writes nothing.
        if (lCountWB < lBuffer.length)
        {
          lBufferEnd = new byte[lCountWB];
          System.arraycopy(lBuffer, 0, lBufferEnd, 0, lCountWB);
        }
        lReturn += lBufferEnd.length;
        a_Output.write(lBufferEnd);
      }
    } while (lCount >= 0);

    return lReturn;
  }

  /**
   * Fetches a_URL with one HTTP GET and returns the response body as bytes. It returns null for a
   * null or empty URL, and null after any exception, which is logged. The socket timeout is 60
   * seconds, and the body is buffered in memory through copyInputToOutput in 1000-byte chunks.
   */
  public static byte[] loadPhoto(String a_URL)
  {
    byte[] lReturn = null;
    ByteArrayOutputStream lBAOS = new ByteArrayOutputStream(2000);

    if (a_URL != null && a_URL.length() != 0)
    {
      try
      {
        HttpClient lHttpClient = new DefaultHttpClient();
        HttpGet lHttpRequest = new HttpGet(a_URL);
        lHttpRequest.getParams().setParameter("http.socket.timeout", new Integer(60000));
        HttpResponse lHttpResponse = lHttpClient.execute(lHttpRequest);
        HttpEntity lHttpEntity = lHttpResponse.getEntity();
        InputStream lHttpInputStream = lHttpEntity.getContent();
        if (lHttpInputStream != null)
        {

          copyInputToOutput(lHttpInputStream, lBAOS, 1000);
          lHttpInputStream.close();

          lReturn = lBAOS.toByteArray();
        }
        else
        {
          // Thrown only so that the catch below logs a missing body and returns null, the same as
          // any other failure.
          throw new IOException("Server closed connection");
        }

      }
      catch (Exception e)
      {
        Log.e("APPDIUNE", TAG + "loadPhoto", e);
        FileLogger.error("APPDIUNE", TAG + "loadPhoto", e);
      }
    }

    return lReturn;
  }

  /**
   * Returns the MediaStore thumbnail file path for the image with id a_Id. Returns null when the
   * query gives no cursor or no rows. Column 0 is KIND and column 1 is DATA, following the
   * projection.
   */
  public static String getThumbnailPath(Context a_Context, long a_Id)
  {
    String lReturn = null;

    Uri lUriBase = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
    ContentResolver lContentResolver = a_Context.getContentResolver();

    Cursor lCursor = lContentResolver.query(lUriBase, new String[] {
        MediaStore.Images.Thumbnails.KIND,
        MediaStore.Images.Thumbnails.DATA }, MediaStore.Images.Thumbnails.IMAGE_ID + "=?",
        new String[] { Long.toString(a_Id) }, MediaStore.Images.Thumbnails.KIND + " DESC");
    if (lCursor == null)
    {
      return lReturn;
    }

    if (lCursor.moveToFirst())
    {
      do
      {
        int kind = lCursor.getInt(0);
        // A MICRO_KIND row wins at once. A MINI_KIND row is remembered, but the scan goes on in
        // case a micro row comes later. Rows of other kinds count only through the fallback below.
        if (kind == MediaStore.Images.Thumbnails.MICRO_KIND)
        {
          lReturn = lCursor.getString(1);
          break;
        }
        else if (kind == MediaStore.Images.Thumbnails.MINI_KIND)
        {
          lReturn = lCursor.getString(1);
        }
      } while (lCursor.moveToNext());
      // With neither kind, the first row's thumbnail is taken.
      if (lReturn == null && lCursor.moveToFirst())
      {
        lReturn = lCursor.getString(1);
      }
      lCursor.close();
    }
    else
    {
      lCursor.close();
      return null;
    }

    return lReturn;
  }

  /**
   * Decodes a_FullPathIn down-sampled through createThumbnailBitmap and saves it as a JPEG at
   * quality 100 in a_FolderOut. Returns the decoded bitmap, or null if decoding failed. When
   * a_Path has at least one slot, a_Path[0] receives the saved file's path.
   */
  public static Bitmap createAndSaveThumbnail(Context a_Context, String a_FullPathIn, File a_FolderOut, int a_Width, int a_Height, String[] a_Path)
  {
    File lThumbSaved = null;
    // The path becomes a file URI so that the ContentResolver in createThumbnailBitmap can open
    // it.
    Uri lUri = Uri.parse("file://" + a_FullPathIn);
    Bitmap lBitmap = createThumbnailBitmap(a_Context, a_Width, a_Height, lUri);
    if (lBitmap != null)
    {
      // The output name is the source file name in lower case: photos/IMG_0001.JPG becomes
      // img_0001.jpg in a_FolderOut. Sources with the same name therefore write to the same
      // thumbnail file.
      lThumbSaved = new File(a_FolderOut, lUri.getLastPathSegment().toLowerCase());
      try
      {
        FileOutputStream lStream = new FileOutputStream(lThumbSaved);
        lBitmap.compress(CompressFormat.JPEG, 100, lStream);
        lStream.close();
      }
      catch (Exception e)
      {
        Log.e("APPDIUNE", TAG + "createAndSaveThumbnail", e);
        FileLogger.error("APPDIUNE", TAG + "createAndSaveThumbnail", e);
      }
    }

    // lThumbSaved is set before the write starts, so a_Path[0] is filled whenever decoding
    // succeeded, even if the write then threw and was only logged.
    if ((a_Path != null) && (a_Path.length > 0) && (lThumbSaved != null))
    {
      a_Path[0] = lThumbSaved.getPath();
    }

    return lBitmap;
  }

  /**
   * Decodes the file at full resolution, then stretches it to exactly a_Width by a_Height without
   * keeping the aspect ratio. Returns null for a null path or a file that cannot be decoded. No
   * sampling reduces memory while decoding.
   */
  public static Bitmap loadThumbnail(Context a_Context, String a_FullPath, int a_Width, int a_Height)
  {
    Bitmap lReturn = null;

    if (a_FullPath != null)
    {
      Bitmap lBitmap = BitmapFactory.decodeFile(a_FullPath);
      if (lBitmap != null){
        lReturn = Bitmap.createScaledBitmap(lBitmap, a_Width, a_Height, false);
      }
    }
    
    return lReturn;
  }

  /**
   * Decodes the image behind a_Uri with a power-of-two inSampleSize, so only a reduced bitmap is
   * allocated. Returns null when the URI cannot be opened or the data cannot be decoded. The
   * stream is opened twice, because the pass that reads only the bounds consumes the first one.
   */
  public static Bitmap createThumbnailBitmap(Context a_Context, int a_Width, int a_Height, Uri a_Uri)
  {

    InputStream lInput = null;
    try
    {
      lInput = a_Context.getContentResolver().openInputStream(a_Uri);

      BitmapFactory.Options lOnlyBoundsOptions = new BitmapFactory.Options();
      lOnlyBoundsOptions.inJustDecodeBounds = true;
      // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
      // allocated.
      BitmapFactory.decodeStream(lInput, null, lOnlyBoundsOptions);
      final int originalWidth = lOnlyBoundsOptions.outWidth;
      final int originalHeight = lOnlyBoundsOptions.outHeight;

      int lWidthTmp = originalWidth;
      int lHeightTmp = originalHeight;

      // Largest power of two sample size that keeps the smaller side above the requested size
      int lLastSign = 1;
      int lNewSign = 1;
      // Only the smaller side is compared: width against a_Width for a portrait image, and height
      // against a_Height otherwise, squares included. For 3000x4000 with a_Width 400, sizes 1, 2
      // and 4 give 3000, 1500 and 750. Size 8 gives 375, which is not above 400, so 4 is used and
      // the result is 750x1000. A side already at or below the target keeps a sample size of 1.
      if (lWidthTmp < lHeightTmp)
      {
        while ((lWidthTmp / lNewSign) > a_Width)
        {
          lLastSign = lNewSign;
          lNewSign *= 2;
        }
      }
      else
      {
        while ((lHeightTmp / lNewSign) > a_Height)
        {
          lLastSign = lNewSign;
          lNewSign *= 2;
        }
      }

      // When the loop ends, lNewSign is one doubling too far, so the previous value is used.
      lNewSign = lLastSign;
      BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
      bitmapOptions.inSampleSize = lNewSign;

      InputStream lDecodeInput = null;
      try
      {
        lDecodeInput = a_Context.getContentResolver().openInputStream(a_Uri);
        return BitmapFactory.decodeStream(lDecodeInput, null, bitmapOptions);
      }
      catch (FileNotFoundException e)
      {
        Log.e("APPDIUNE", TAG + "createThumbnailBitmap", e);
        FileLogger.error("APPDIUNE", TAG + "createThumbnailBitmap", e);
        return null;
      }
      finally
      {
        if (lDecodeInput != null)
        {
          try
          {
            lDecodeInput.close();
          }
          catch (IOException e)
          {
            Log.e("APPDIUNE", TAG + "createThumbnailBitmap", e);
            FileLogger.error("APPDIUNE", TAG + "createThumbnailBitmap", e);
          }
        }
      }
    }
    catch (FileNotFoundException e1)
    {
      Log.e("APPDIUNE", TAG + "createThumbnailBitmap", e1);
      FileLogger.error("APPDIUNE", TAG + "createThumbnailBitmap", e1);
    }
    finally
    {
      // This finally also runs after the inner return, so the bounds stream is closed on every
      // path.
      if (lInput != null)
      {
        try
        {
          lInput.close();
        }
        catch (IOException e2)
        {
          Log.e("APPDIUNE", TAG + "createThumbnailBitmap", e2);
          FileLogger.error("APPDIUNE", TAG + "createThumbnailBitmap", e2);
        }
      }
    }
    return null;

  }

  /**
   * Decodes a drawable resource and turns an OutOfMemoryError into a logged null result; other
   * errors are not caught here.
   */
  public static Bitmap loadRessource(Context a_Context, int a_IdRessource)
  {
    Bitmap lReturnBitmap = null;
    try
    {
      lReturnBitmap = BitmapFactory.decodeResource(a_Context.getResources(), a_IdRessource);
    }
    catch (OutOfMemoryError e)
    {
      Log.e("APPDIUNE", TAG + "loadRessource", e);
      FileLogger.error("APPDIUNE", TAG + "loadRessource", e);
    }

    return lReturnBitmap;
  }

  public final static int BITMAP_CUSTOM_WIDTH = 54;
  
  public static final int MASK_ROUND_RECT = 0;
  public static final int MASK_CIRCLE = 1;
}
