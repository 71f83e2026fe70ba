/*
 * Writes three 160×120 frames into memory with AnimatedGifEncoder and decodes them with the JDK
 * GIF reader. The encoder calls run in the order start, setSize, addFrame for each frame, then
 * finish, and each must report success. The checks cover the frame count, the size, the NETSCAPE
 * loop block and the per-frame delay. They also need exact colours for a frame of 256 colours, a
 * bounded error for a gradient that must be quantised, and correct transparency and disposal
 * flags.
 */
package com.taotao.tools.gifmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

/** The GIF writer, read back by the JDK's own GIF reader. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnimatedGifEncoderTest {

    private static Bitmap bitmap(int w, int h, int[] argb) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.setPixels(argb, 0, w, 0, 0, w, h);
        return b;
    }

    @Test
    public void framesReadBackWithTheirSizeCountDelayLoopAndColours() throws Exception {
        int w = 160;
        int h = 120;
        // A fixed seed makes the palette and the noise identical on every run.
        Random rnd = new Random(7);
        int[] colours = new int[256];
        for (int i = 0; i < 256; i++) {
            colours[i] = 0xFF000000 | rnd.nextInt(0x1000000);
        }
        // Noise over 256 colours (exact palette; the LZW table fills and clears often), a gradient
        // of far more than 256 colours, and a left half transparent beside orange.
        int[] noise = new int[w * h];
        int[] ramp = new int[w * h];
        int[] half = new int[w * h];
        for (int i = 0; i < noise.length; i++) {
            noise[i] = colours[rnd.nextInt(256)];
            // Red follows x and green follows y across 0–255, with blue fixed at 0x80, which gives
            // far more than 256 colours.
            ramp[i] = 0xFF000000 | (i % w * 255 / w) << 16 | (i / w * 255 / h) << 8 | 0x80;
            // Pixels with x below 80 are fully transparent (0); the rest are opaque orange.
            half[i] = i % w < w / 2 ? 0 : 0xFFFF8800;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AnimatedGifEncoder enc = new AnimatedGifEncoder();
        enc.setDelay(120);
        enc.setQuality(10);
        assertTrue(enc.start(out));
        enc.setSize(w, h);
        for (int[] px : new int[][]{noise, ramp, half}) {
            assertTrue(enc.addFrame(bitmap(w, h, px)));
        }
        assertTrue(enc.finish());

        ImageReader r = GifTestKit.reader(out.toByteArray());
        assertEquals(3, r.getNumImages(true));
        IIOMetadataNode app = (IIOMetadataNode) ((IIOMetadataNode) r.getImageMetadata(0)
                .getAsTree("javax_imageio_gif_image_1.0")).getElementsByTagName("ApplicationExtension").item(0);
        assertEquals("NETSCAPE", app.getAttribute("applicationID"));
        byte[] loop = (byte[]) app.getUserObject();
        // Bytes 1 and 2 of the NETSCAPE block hold the loop count, and 0 means loop forever.
        assertEquals(0, loop[1] | loop[2]);
        for (int f = 0; f < 3; f++) {
            // setDelay(120) is in milliseconds and becomes 12 hundredths of a second.
            assertEquals("12", GifTestKit.meta(r, f, "GraphicControlExtension", "delayTime"));
        }

        BufferedImage f0 = r.read(0);
        assertEquals(w, f0.getWidth());
        assertEquals(h, f0.getHeight());
        int[] back = f0.getRGB(0, 0, w, h, null, 0, w);
        for (int i = 0; i < noise.length; i++) {
            assertEquals("noise pixel " + i, noise[i], back[i]);
        }
        back = r.read(1).getRGB(0, 0, w, h, null, 0, w);
        int worst = 0;
        for (int i = 0; i < ramp.length; i++) {
            // Shifts 0, 8 and 16 compare blue, green and red; alpha is not compared.
            for (int s = 0; s <= 16; s += 8) {
                worst = Math.max(worst, Math.abs((ramp[i] >> s & 0xFF) - (back[i] >> s & 0xFF)));
            }
        }
        assertTrue("gradient off by " + worst, worst <= 20);
        back = r.read(2).getRGB(0, 0, w, h, null, 0, w);
        // x = 10 lies in the transparent half, and w − 10 = 150 lies in the orange half.
        assertEquals(0, back[10] >>> 24);
        assertEquals(0xFFFF8800, back[w - 10]);
        assertEquals("restoreToBackgroundColor", GifTestKit.meta(r, 1, "GraphicControlExtension", "disposalMethod"));
        assertEquals("TRUE", GifTestKit.meta(r, 2, "GraphicControlExtension", "transparentColorFlag"));
    }
}
