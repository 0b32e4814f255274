/*
 * Opens the editor on generated JPEGs and checks what it draws and loads. It covers where the
 * photo lands in the view, the six nested quads and which one is selected, and the power-of-two
 * downsampling and EXIF rotation done by the private loadScaledBitmap. It also checks that a file
 * which will not decode makes the activity finish.
 */
package com.km.photowindow.photoeffect;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;

import com.km.photowindow.Photos;
import com.km.photowindow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PhotoWindowActivityTest {

    @Test
    public void opensThePhotoFittedWithSixNestedQuadsTheFirstSelected() throws Exception {
        PhotoWindowActivity editor = Photos.openEditor(Photos.jpeg("photo.jpg", Photos.gradient(400, 300)));
        // Stopping the zoom first keeps the drawn frame still, so the pixel checks can be
        // repeated.
        Photos.animateSwitch(editor).setChecked(false);
        WindowView windowView = editor.findViewById(R.id.windowview);
        Bitmap shown = Photos.draw(windowView);

        // 320x365 view: the 400x300 photo fits as 320x240 from y 62.5; the first quad is its middle half.
        assertEquals(0, shown.getPixel(5, 30));
        // Blue is 128 everywhere in the gradient, and the tolerance of 8 absorbs JPEG error.
        assertEquals(128, Color.blue(shown.getPixel(5, 182)), 8);
        // Red rises across the photo and starts again at the left edge of each nested quad.
        for (int left : new int[]{80, 120, 140, 150}) {
            assertTrue("quad at x " + left, Color.red(shown.getPixel(left - 1, 182)) > Color.red(shown.getPixel(left + 1, 182)) + 20);
        }
        List<QuadSelection> quads = ReflectionHelpers.getField(windowView, "polygonShapes");
        assertEquals(6, quads.size());
        assertSame(quads.get(0), ReflectionHelpers.getField(windowView, "selectedPolygon"));
        // The selected quad has white corner handles and the accent stroke; the next quad has neither.
        for (int[] corner : new int[][]{{80, 123}, {240, 123}, {240, 242}, {80, 242}}) {
            assertEquals(Color.WHITE, shown.getPixel(corner[0], corner[1]));
        }
        // The accent stroke along the top edge at y 122 shows green above 20.
        assertTrue(Color.green(shown.getPixel(160, 122)) > 20);
        // The second quad's top edge is at 122.5 + 120 / 4 = 152.5. It has no accent, so green
        // stays near the gradient's 0.
        assertEquals(0, Color.green(shown.getPixel(160, 152)), 4);
        // (120, 153) is the second quad's top-left corner, where there is no handle.
        assertTrue(shown.getPixel(120, 153) != Color.WHITE);
    }

    @Test
    public void downsamplesByPowersOfTwoAgainstTheScreensShorterSide() throws Exception {
        PhotoWindowActivity editor = Photos.openEditor(Photos.jpeg("photo.jpg", Photos.gradient(40, 30)));
        // The screen is 320x470: halving goes on while both halves stay at 320 or more.
        assertSize(325, 325, load(editor, Photos.jpeg("square.jpg", Photos.gradient(1300, 1300))));
        // Halving 1300x630 would give 315 on the short side, below 320, so the photo loads at full
        // size.
        assertSize(1300, 630, load(editor, Photos.jpeg("wide.jpg", Photos.gradient(1300, 630))));
    }

    @Test
    public void turnsThePhotoUprightFromExif() throws Exception {
        PhotoWindowActivity editor = Photos.openEditor(Photos.jpeg("photo.jpg", Photos.gradient(40, 30)));
        Bitmap redTopLeft = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        redTopLeft.eraseColor(Color.BLUE);
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 10; y++) {
                redTopLeft.setPixel(x, y, Color.RED);
            }
        }
        File plain = Photos.jpeg("plain.jpg", redTopLeft);
        Bitmap asIs = load(editor, plain);
        assertSize(40, 20, asIs);
        assertRed(asIs, 5, 5);

        // Each row gives the orientation, the expected width and height, and a pixel expected to
        // be red. Red starts in the top-left 20x10 of the 40x20 image, so a quarter turn clockwise
        // puts it top right at (15, 5), a half turn bottom right at (35, 15), and three quarters
        // bottom left at (5, 35).
        int[][] cases = {
                {ExifInterface.ORIENTATION_ROTATE_90, 20, 40, 15, 5},
                {ExifInterface.ORIENTATION_ROTATE_180, 40, 20, 35, 15},
                {ExifInterface.ORIENTATION_ROTATE_270, 20, 40, 5, 35}};
        for (int[] c : cases) {
            File rotated = Photos.jpeg("rotated" + c[0] + ".jpg", redTopLeft);
            ExifInterface exif = new ExifInterface(rotated.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(c[0]));
            exif.saveAttributes();
            Bitmap upright = load(editor, rotated);
            assertSize(c[1], c[2], upright);
            assertRed(upright, c[3], c[4]);
        }
    }

    @Test
    public void aFileThatDoesNotDecodeButHasExifClosesTheEditor() throws Exception {
        File photo = Photos.jpeg("photo.jpg", Photos.gradient(40, 30));
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // Keeps the start marker and the EXIF segment, then ends the file: no image data is left.
        byte[] bytes = Files.readAllBytes(photo.toPath());
        // Bytes 0 to 3 are the start marker and the first segment's marker. Bytes 4 and 5 hold
        // that segment's big-endian length, which counts those two bytes, so the segment ends at 4
        // + length. A length of 0x0040, for example, gives an end of 68.
        int end = 4 + ((bytes[4] & 0xff) << 8 | bytes[5] & 0xff);
        ByteArrayOutputStream onlyExif = new ByteArrayOutputStream();
        onlyExif.write(bytes, 0, end);
        onlyExif.write(new byte[]{(byte) 0xff, (byte) 0xd9});
        Files.write(photo.toPath(), onlyExif.toByteArray());

        // The editor is expected to finish itself rather than show a photo it could not decode.
        assertTrue(Photos.openEditor(photo).isFinishing());
    }

    private static Bitmap load(PhotoWindowActivity editor, File photo) {
        // Calls the private loader by name through reflection, with one String path.
        return ReflectionHelpers.callInstanceMethod(editor, "loadScaledBitmap",
                ClassParameter.from(String.class, photo.getPath()));
    }

    private static void assertSize(int width, int height, Bitmap bitmap) {
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    private static void assertRed(Bitmap bitmap, int x, int y) {
        int pixel = bitmap.getPixel(x, y);
        // The pixel in hex serves as the failure message. Red above 200 and blue below 60 leave
        // room for JPEG bleed near the block's edge.
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.blue(pixel) < 60);
    }
}
