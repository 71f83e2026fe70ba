package com.taotao.tools.gifmaker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import com.taotao.calculator.R;
import com.taotao.tools.home.MainActivity;
import com.taotao.tools.home.manager.Function;
import com.taotao.tools.home.manager.FunctionManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

/** What the image-tool tests share: opening a tool, answering its picker, waiting, and a gallery. */
public final class GifTestKit {

    private GifTestKit() {
    }

    /** Opens the tool by name from the main screen, as a tap on it does. */
    public static <T extends Activity> T open(String name, Class<T> screen) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FunctionManager mgr = FunctionManager.getMgr(main);
        for (Function f : mgr.getAllFunctions()) {
            if (name.equals(f.getName())) {
                mgr.open(main, f);
            }
        }
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Answers the picker the screen just started with these files. */
    public static void pick(Activity screen, Intent data) {
        ShadowActivity shadow = shadowOf(screen);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(request.intent, Activity.RESULT_OK, data);
    }

    /** Opens the tool and picks this file with its btn_pick. */
    public static <T extends Activity> T openWith(String name, Class<T> screen, Uri picked) {
        T a = open(name, screen);
        a.findViewById(R.id.btn_pick).performClick();
        pick(a, new Intent().setData(picked));
        return a;
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the condition holds (the screens work on their own threads). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 120_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A file in the app's cache, where the tests put what they pick. */
    public static File cache(String name) {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
    }

    public static Uri writeFile(File file, byte[] bytes) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return Uri.fromFile(file);
    }

    /** A GIF of one solid colour a frame, each frame with its delay in ms. */
    public static Uri gif(File file, int w, int h, int[] colours, int[] delays) throws Exception {
        AnimatedGifEncoder enc = new AnimatedGifEncoder();
        try (FileOutputStream out = new FileOutputStream(file)) {
            enc.start(out);
            for (int i = 0; i < colours.length; i++) {
                Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                b.eraseColor(colours[i]);
                enc.setDelay(delays[i]);
                enc.addFrame(b);
            }
            enc.finish();
        }
        return Uri.fromFile(file);
    }

    public static ImageReader reader(byte[] gif) throws Exception {
        ImageReader r = ImageIO.getImageReadersByFormatName("gif").next();
        r.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(gif)));
        return r;
    }

    /** Attribute of a node under the GIF image metadata root, e.g. delayTime of GraphicControlExtension. */
    public static String meta(ImageReader r, int frame, String node, String attr) throws Exception {
        IIOMetadataNode root = (IIOMetadataNode) r.getImageMetadata(frame).getAsTree("javax_imageio_gif_image_1.0");
        return ((IIOMetadataNode) root.getElementsByTagName(node).item(0)).getAttribute(attr);
    }

    /** MediaStore for the tests: each insert is written to a file at Pictures/<dir>/<name> in the app's files. */
    public static class Gallery extends ContentProvider {
        public final List<File> files = new ArrayList<>();
        /** Entries inserted as pending and not yet published. */
        public int pending;

        public static Gallery install() {
            return Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            File dir = new File(getContext().getFilesDir(), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            dir.mkdirs();
            File file = new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            files.add(file);
            Uri item = ContentUris.withAppendedId(uri, files.size());
            shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(item, () -> {
                try {
                    return new FileOutputStream(file);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            });
            if (Integer.valueOf(1).equals(values.getAsInteger(MediaStore.MediaColumns.IS_PENDING))) {
                pending++;
            }
            return item;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            if (Integer.valueOf(0).equals(values.getAsInteger(MediaStore.MediaColumns.IS_PENDING))) {
                pending--;
            }
            return 1;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }
}
