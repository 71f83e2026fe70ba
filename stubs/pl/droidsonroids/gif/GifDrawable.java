// Stand-in for android-gif-drawable's GifDrawable (the served AAR needs a native library that
// cannot load on the JVM): decodes through the JDK's javax.imageio GIF reader, composes the frames
// by their disposal and animates as a Drawable. Only the members the app calls.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

import org.w3c.dom.Node;

/**
 * Reads each frame's position, size, delay and disposal up front, then composes frames on demand
 * into one ARGB pixel array, starting again from frame 0 whenever an earlier frame is asked for.
 * draw schedules advance by the shown frame's delay, and recycle disposes the reader and closes
 * the input. The library decodes natively, but this class reads frames through javax.imageio,
 * which a standard Android runtime does not include.
 */
public class GifDrawable extends Drawable implements Animatable {

    private static final String[] DISPOSALS = {"none", "doNotDispose", "restoreToBackgroundColor",
            "restoreToPrevious"};

    private final ImageInputStream input;
    private final ImageReader reader;
    private final int width;
    private final int height;
    private final int[] left;
    private final int[] top;
    private final int[] frameW;
    private final int[] frameH;
    private final int[] delayMs;
    private final int[] disposal;
    /** Times to play; 0 plays forever. */
    private int loopCount = 1;

    private final int[] screen;
    private int[] saved;
    private int composed = -1;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Runnable advance = this::advance;
    private Bitmap shown;
    private int shownFrame;
    private int loopsDone;
    private boolean running = true;
    private boolean scheduled;
    private boolean recycled;

    public GifDrawable(byte[] bytes) throws IOException {
        this(new MemoryCacheImageInputStream(new ByteArrayInputStream(bytes)));
    }

    public GifDrawable(File file) throws IOException {
        this(new FileImageInputStream(file));
    }

    private GifDrawable(ImageInputStream in) throws IOException {
        input = in;
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
        reader = readers.next();
        try {
            reader.setInput(in, false, false);
            int n = reader.getNumImages(true);
            if (n <= 0) {
                throw new IOException("no frames");
            }
            Node lsd = child(reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"),
                    "LogicalScreenDescriptor");
            width = intAttr(lsd, "logicalScreenWidth", 0);
            height = intAttr(lsd, "logicalScreenHeight", 0);
            left = new int[n];
            top = new int[n];
            frameW = new int[n];
            frameH = new int[n];
            delayMs = new int[n];
            disposal = new int[n];
            for (int i = 0; i < n; i++) {
                Node root = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                Node desc = child(root, "ImageDescriptor");
                left[i] = intAttr(desc, "imageLeftPosition", 0);
                top[i] = intAttr(desc, "imageTopPosition", 0);
                frameW[i] = intAttr(desc, "imageWidth", 0);
                frameH[i] = intAttr(desc, "imageHeight", 0);
                Node gce = child(root, "GraphicControlExtension");
                delayMs[i] = intAttr(gce, "delayTime", 0) * 10;
                disposal[i] = gce == null ? 0
                        : Math.max(0, Arrays.asList(DISPOSALS).indexOf(attr(gce, "disposalMethod")));
                readLoop(child(root, "ApplicationExtensions"));
            }
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
        if (width <= 0 || height <= 0) {
            throw new IOException("bad size");
        }
        screen = new int[width * height];
    }

    /** NETSCAPE2.0 block: sub-block 1 holds the loop count, 0 meaning forever. */
    private void readLoop(Node apps) {
        for (Node a = apps == null ? null : apps.getFirstChild(); a != null; a = a.getNextSibling()) {
            Object data = ((IIOMetadataNode) a).getUserObject();
            if ("NETSCAPE".equals(attr(a, "applicationID")) && data instanceof byte[]
                    && ((byte[]) data).length >= 3 && ((byte[]) data)[0] == 1) {
                byte[] b = (byte[]) data;
                loopCount = (b[1] & 0xFF) | (b[2] & 0xFF) << 8;
            }
        }
    }

    private static Node child(Node parent, String name) {
        for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (name.equals(c.getNodeName())) {
                return c;
            }
        }
        return null;
    }

    private static String attr(Node node, String name) {
        Node a = node.getAttributes().getNamedItem(name);
        return a == null ? null : a.getNodeValue();
    }

    private static int intAttr(Node node, String name, int def) {
        String v = node == null ? null : attr(node, name);
        return v == null ? def : Integer.parseInt(v);
    }

    public int getNumberOfFrames() {
        return delayMs.length;
    }

    /** Delay of frame i in milliseconds. */
    public int getFrameDuration(int i) {
        return delayMs[i];
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    /** The logical screen with frames 0..i composed, as a new bitmap; null once recycled or on bad data. */
    public synchronized Bitmap seekToFrameAndGet(int i) {
        // The library's seekToFrameAndGet also moves the animation to frame i, but this only
        // composes and copies that frame. shownFrame is left as it was, so if i lies past the next
        // frame, the next advance recomposes from frame 0.
        if (recycled || !composeTo(i)) {
            return null;
        }
        return Bitmap.createBitmap(screen, width, height, Bitmap.Config.ARGB_8888);
    }

    /** Brings the screen to frame i, restarting from frame 0 when i lies behind. */
    private boolean composeTo(int i) {
        if (i < composed) {
            composed = -1;
        }
        try {
            while (composed < i) {
                int f = composed + 1;
                if (f == 0) {
                    Arrays.fill(screen, 0);
                } else if (disposal[f - 1] == 2) {
                    clearFrameArea(f - 1);
                } else if (disposal[f - 1] == 3 && saved != null) {
                    System.arraycopy(saved, 0, screen, 0, screen.length);
                }
                if (disposal[f] == 3) {
                    saved = screen.clone();
                }
                drawFrame(f);
                composed = f;
            }
            return true;
        } catch (IOException | RuntimeException e) {
            composed = -1;
            return false;
        }
    }

    /** Clears frame f's area to transparent. */
    private void clearFrameArea(int f) {
        for (int y = Math.max(0, top[f]); y < Math.min(height, top[f] + frameH[f]); y++) {
            int from = y * width + Math.max(0, left[f]);
            Arrays.fill(screen, from, y * width + Math.min(width, left[f] + frameW[f]), 0);
        }
    }

    /** Draws frame f's opaque pixels over the screen. */
    private void drawFrame(int f) throws IOException {
        BufferedImage img = reader.read(f);
        int w = img.getWidth();
        int h = img.getHeight();
        int[] px = img.getRGB(0, 0, w, h, null, 0, w);
        for (int y = 0; y < h; y++) {
            int sy = top[f] + y;
            for (int x = 0; x < w && sy >= 0 && sy < height; x++) {
                int sx = left[f] + x;
                int c = px[y * w + x];
                if (c >>> 24 != 0 && sx >= 0 && sx < width) {
                    screen[sy * width + sx] = c;
                }
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        synchronized (this) {
            if (recycled) {
                return;
            }
            if (shown == null) {
                if (!composeTo(0)) {
                    return;
                }
                shown = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                shown.setPixels(screen, 0, width, 0, 0, width, height);
                shownFrame = 0;
            }
            canvas.drawBitmap(shown, null, getBounds(), paint);
        }
        if (running && !scheduled && getNumberOfFrames() > 1) {
            scheduled = true;
            // Frames without a delay wait 100 ms, as viewers commonly play them.
            int d = delayMs[shownFrame];
            scheduleSelf(advance, SystemClock.uptimeMillis() + (d > 0 ? d : 100));
        }
    }

    /** Shows the next frame; after the last, starts over until the loop count is played. */
    private void advance() {
        scheduled = false;
        synchronized (this) {
            if (recycled || !running) {
                return;
            }
            int next = shownFrame + 1;
            if (next == getNumberOfFrames()) {
                loopsDone++;
                if (loopCount > 0 && loopsDone >= loopCount) {
                    running = false;
                    return;
                }
                next = 0;
            }
            if (!composeTo(next)) {
                return;
            }
            shown.setPixels(screen, 0, width, 0, 0, width, height);
            shownFrame = next;
        }
        invalidateSelf();
    }

    @Override
    public void start() {
        if (!running && !recycled) {
            running = true;
            loopsDone = 0;
            invalidateSelf();
        }
    }

    @Override
    public void stop() {
        running = false;
        scheduled = false;
        unscheduleSelf(advance);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /** Stops the animation and frees the frames; drawing afterwards does nothing. */
    public void recycle() {
        stop();
        synchronized (this) {
            recycled = true;
            if (shown != null) {
                shown.recycle();
                shown = null;
            }
            saved = null;
            reader.dispose();
            try {
                input.close();
            } catch (IOException ignored) {
                // Nothing is left to read.
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
