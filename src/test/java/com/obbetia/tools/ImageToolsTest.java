/*
 * Checks ImageTools' bitmap effects on a 30 by 30 red image with one blue corner pixel. It also
 * checks thumbnail lookup, creation, saving and loading. Native graphics mode gives the bitmaps
 * real pixels, so single pixels can be compared. Lookup reads a thumbnails table registered with
 * SqlProvider under the media authority, and creation writes a PNG into a temporary folder that
 * the JUnit rule removes after each test.
 */
package com.obbetia.tools;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** ImageTools.loadPhoto is in HttpUtilsTest. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class ImageToolsTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void imagesAreReflectedRoundedAndMasked() {
        Bitmap image = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        // The bottom-left pixel is blue, so the flip in the reflection can be seen.
        image.setPixel(0, 29, Color.BLUE);

        // Below a gap row, the bottom third mirrored upside down, fading from alpha 200.
        Bitmap reflected = ImageTools.rotateImage(image);
        // The height is 30 rows of image, one gap row and 10 rows of reflection, a third of 30.
        assertEquals(41, reflected.getHeight());
        assertEquals(0, reflected.getPixel(0, 30));
        // Row 31 mirrors the source's bottom row, so it holds the blue pixel at alpha 0xc8 = 200.
        // Row 40 mirrors source row 20, so it is red at alpha 0x14 = 20.
        assertEquals(0xc80000ff, reflected.getPixel(0, 31));
        assertEquals(0x14ff0000, reflected.getPixel(0, 40));

        Bitmap rounded = ImageTools.createRoundRecBitmap(image, 8);
        // Rounding with radius 8 cuts off the corner, while the centre stays red.
        assertEquals(0, rounded.getPixel(0, 0));
        assertEquals(Color.RED, rounded.getPixel(15, 15));
        assertEquals(0, ImageTools.createRoundRecMask(20, 8).getPixel(0, 0));

        Bitmap masked = ImageTools.createMaskBitmap(image, ImageTools.createCircleMask(10));
        // The result takes the mask's size, 10 wide. Its corner, outside the circle, is
        // transparent.
        assertEquals(10, masked.getWidth());
        assertEquals(0, masked.getPixel(0, 0));
        assertEquals(Color.RED, masked.getPixel(5, 5));
    }

    @Test
    public void thumbnailsAreFoundMadeSavedAndLoaded() throws Exception {
        // content://media/external/images/thumbnails
        SqlProvider.register("media", a_Uri -> "thumbnails",
                "CREATE TABLE thumbnails (image_id INTEGER, kind INTEGER, _data TEXT)",
                "INSERT INTO thumbnails VALUES (5, 1, '/mini.jpg'), (5, 3, '/micro.jpg'), (6, 3, '/x.jpg')");
        // Image 5 has a kind 1 row and a kind 3 row; the kind 3 path is returned. The image 6 row
        // is never used.
        assertEquals("/micro.jpg", ImageTools.getThumbnailPath(mContext, 5));

        File photo = mFolder.newFile("Photo.PNG");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 100 by 60 PNG is saved under a mixed-case name.
            Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String[] path = new String[1];
        // The largest power of two sample that keeps the height above 20: 2.
        Bitmap thumbnail = ImageTools.createAndSaveThumbnail(mContext, photo.getPath(),
                mFolder.newFolder(), 20, 20, path);
        // Sample 2 gives 50 by 30, while sample 4 would give 15 rows, below 20, so the height is
        // 30.
        assertEquals(30, thumbnail.getHeight());
        // path[0] receives the saved file, whose name is in lower case.
        assertEquals("photo.png", new File(path[0]).getName());
        // Loading that file at 16 by 12 gives 12 rows.
        assertEquals(12, ImageTools.loadThumbnail(mContext, path[0], 16, 12).getHeight());
    }
}
