/*
 * Lets the user pick an image through a system chooser, then shows a preview and a text summary of
 * its file and EXIF details. A click on the pick button starts the chooser. The result returns
 * through onActivityResult, which passes the content Uri to showInfo. showInfo reads the name and
 * size from the provider and decodes only the bounds to learn the dimensions. It then decodes a
 * downsampled bitmap for the preview and reads EXIF tags and GPS into one text block. Each step
 * opens its own stream or cursor on the same Uri, and the formatters turn missing values into a
 * dash.
 */
package com.taotao.tools.imginfo;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.taotao.base.BaseActivity;
import com.taotao.calculator.R;
import com.taotao.tools.env.AdEnv;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Locale;

public class ImageInfoActivity extends BaseActivity {

    /**
     * Request code that onActivityResult checks, so results from other requests are ignored.
     */
    private static final int REQ_PICK = 5101;

    private ImageView preview;
    private TextView tvInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_info);
        showToolbar(getString(R.string.tool_image_info));
        preview = findViewById(R.id.iv_preview);
        tvInfo = findViewById(R.id.tv_info);
        findViewById(R.id.btn_pick).setOnClickListener(v -> pickImage());
        AdEnv.initBannerAd(this);
    }

    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // CATEGORY_OPENABLE limits the chooser to items that can be opened as a stream, which
        // showInfo needs for its openInputStream calls.
        startActivityForResult(
                Intent.createChooser(intent, getString(R.string.img_info_pick)),
                REQ_PICK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, other request codes and results without a Uri are dropped silently.
        if (requestCode != REQ_PICK || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        showInfo(data.getData());
    }

    private void showInfo(Uri uri) {
        try {
            String name = queryName(uri);
            long size = querySize(uri);
            String mime = getContentResolver().getType(uri);
            if (mime == null) {
                mime = "—";
            }

            // With inJustDecodeBounds set, decodeStream allocates no pixels and only fills
            // outWidth, outHeight and outMimeType. If the image cannot be decoded, the sizes are
            // not positive and the resolution line falls back to a dash.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            InputStream in = getContentResolver().openInputStream(uri);
            if (in == null) {
                Toast.makeText(this, R.string.img_info_fail, Toast.LENGTH_SHORT).show();
                return;
            }
            BitmapFactory.decodeStream(in, null, bounds);
            in.close();

            int w = bounds.outWidth;
            int h = bounds.outHeight;
            String outMime = bounds.outMimeType != null ? bounds.outMimeType : mime;

            // 大图采样到约 1080 高宽，避免 OOM
            BitmapFactory.Options load = new BitmapFactory.Options();
            load.inSampleSize = sampleSize(w, h, 1080);
            in = getContentResolver().openInputStream(uri);
            if (in != null) {
                try {
                    Bitmap bmp = BitmapFactory.decodeStream(in, null, load);
                    preview.setImageBitmap(bmp);
                } finally {
                    in.close();
                }
            }

            StringBuilder sb = new StringBuilder();
            appendLine(sb, getString(R.string.img_info_name), name);
            appendLine(sb, getString(R.string.img_info_size), formatBytes(size));
            appendLine(sb, getString(R.string.img_info_resolution),
                    w > 0 && h > 0 ? (w + " × " + h) : "—");
            // The decoder's own MIME type is preferred for the format line, while the MIME line
            // still shows what the provider reported.
            appendLine(sb, getString(R.string.img_info_format), shortMime(outMime));
            appendLine(sb, getString(R.string.img_info_mime), mime);

            ExifInterface exif = readExif(uri);
            if (exif != null) {
                appendExif(sb, exif, ExifInterface.TAG_DATETIME, R.string.img_info_date);
                appendExif(sb, exif, ExifInterface.TAG_MAKE, R.string.img_info_make);
                appendExif(sb, exif, ExifInterface.TAG_MODEL, R.string.img_info_model);
                appendExif(sb, exif, ExifInterface.TAG_ORIENTATION, R.string.img_info_orientation);
                appendExif(sb, exif, ExifInterface.TAG_F_NUMBER, R.string.img_info_aperture);
                appendExif(sb, exif, ExifInterface.TAG_EXPOSURE_TIME, R.string.img_info_exposure);
                appendExif(sb, exif, ExifInterface.TAG_ISO_SPEED_RATINGS, R.string.img_info_iso);
                appendExif(sb, exif, ExifInterface.TAG_FOCAL_LENGTH, R.string.img_info_focal);
                appendGps(sb, exif);
            }

            tvInfo.setText(sb.toString().trim());
        } catch (OutOfMemoryError e) {
            Toast.makeText(this, R.string.img_info_oom, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, R.string.img_info_fail, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns null instead of throwing when the stream cannot be opened or the EXIF cannot be
     * parsed, so showInfo simply leaves out the EXIF lines.
     */
    private ExifInterface readExif(Uri uri) {
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            try {
                return new ExifInterface(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    private void appendExif(StringBuilder sb, ExifInterface exif, String tag, int labelRes) {
        String value = exif.getAttribute(tag);
        // Absent, blank and literal "0" values are skipped, so a field written as zero adds no
        // line.
        if (value == null || value.trim().isEmpty() || "0".equals(value)) {
            return;
        }
        if (ExifInterface.TAG_ORIENTATION.equals(tag)) {
            value = orientationLabel(value);
        }
        appendLine(sb, getString(labelRes), value);
    }

    private void appendGps(StringBuilder sb, ExifInterface exif) {
        float[] latLng = new float[2];
        // getLatLong fills latitude, then longitude, and returns false when the GPS tags are
        // absent or unusable, in which case no line is added.
        if (!exif.getLatLong(latLng)) {
            return;
        }
        // Locale.US keeps the decimal point a dot on any device locale, so 31.2304 and 121.4737
        // print as 31.23040, 121.47370.
        String coord = String.format(Locale.US, "%.5f, %.5f", latLng[0], latLng[1]);
        appendLine(sb, getString(R.string.img_info_gps), coord);
    }

    /**
     * Maps the standard EXIF orientation codes 1 to 8 to display labels, and shows any other value
     * as read.
     */
    private static String orientationLabel(String value) {
        switch (value) {
            case "1":
                return "正常";
            case "3":
                return "旋转 180°";
            case "6":
                return "顺时针 90°";
            case "8":
                return "逆时针 90°";
            case "2":
                return "水平翻转";
            case "4":
                return "垂直翻转";
            case "5":
                return "转置";
            case "7":
                return "横向";
            default:
                return value;
        }
    }

    /**
     * Takes the part after the last slash and upper-cases it, so image/jpeg becomes JPEG. A string
     * without a slash is upper-cased whole.
     */
    private static String shortMime(String mime) {
        if (mime == null) {
            return "—";
        }
        int slash = mime.lastIndexOf('/');
        String tail = slash >= 0 ? mime.substring(slash + 1) : mime;
        return tail.toUpperCase(Locale.US);
    }

    /**
     * Falls back to a dash when the cursor is null, has no row, the name is empty or the query
     * throws.
     */
    private String queryName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                if (name != null && !name.isEmpty()) {
                    return name;
                }
            }
        } catch (Exception ignored) {
        }
        return "—";
    }

    /**
     * Returns -1 as the unknown marker when the size column is missing or null or the query fails,
     * and formatBytes renders that as a dash.
     */
    private long querySize(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri,
                new String[]{OpenableColumns.SIZE}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
        } catch (Exception ignored) {
        }
        return -1L;
    }

    /**
     * Uses 1024-based units with at most one decimal: 512 gives 512 B, 1536 gives 1.5 KB, and
     * 1048576 gives 1 MB because the pattern drops a zero fraction.
     */
    private static String formatBytes(long bytes) {
        if (bytes < 0) {
            return "—";
        }
        if (bytes < 1024) {
            return bytes + " B";
        }
        DecimalFormat df = new DecimalFormat("#.#");
        if (bytes < 1024L * 1024L) {
            return df.format(bytes / 1024.0) + " KB";
        }
        return df.format(bytes / (1024.0 * 1024.0)) + " MB";
    }

    /**
     * Doubles the sample size until the longer side divided by it is at most targetMax, so the
     * result is always a power of two. For 4000 by 3000 with 1080, 4000 and 2000 exceed the target
     * and 1000 does not, so 4 is returned. Sizes of zero or less return 1.
     */
    private static int sampleSize(int width, int height, int targetMax) {
        int maxDim = Math.max(width, height);
        int size = 1;
        while (maxDim / size > targetMax) {
            size *= 2;
        }
        return size;
    }

    /**
     * Adds a newline only before entries after the first, so the text never starts with a blank
     * line. The label is followed by a full-width colon.
     */
    private static void appendLine(StringBuilder sb, String label, String value) {
        if (sb.length() > 0) {
            sb.append('\n');
        }
        sb.append(label).append("：").append(value);
    }
}
