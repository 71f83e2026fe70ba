/*
 * Lets the user pick an image, cuts the largest centred square into nine equal pieces, previews
 * them in a grid and saves them as JPEG files. A pick arrives in onActivityResult, which drops any
 * earlier pieces, decodes a sampled bitmap, splits it and fills the preview. The save button is
 * wired through PictureStore along with a storage permission request, and it calls save. The
 * pieces array is the shared state: the preview shows it, save writes it and clearPieces recycles
 * it.
 */
package com.taotao.tools.gridsplit;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.taotao.base.BaseActivity;
import com.taotao.calculator.R;
import com.taotao.tools.env.AdEnv;
import com.taotao.tools.utils.PictureStore;

/**
 * 九宫格切图: the centre square of a picked image cut into 3 × 3 pieces, shown as a preview and
 * saved in reading order to Pictures/GridSplit.
 */
public class GridSplitActivity extends BaseActivity {

    private static final int REQ_PICK = 5301;
    private static final int REQ_STORAGE = 5302;
    /**
     * Passed to decodeSampled as its size limit.
     */
    private static final int MAX_DECODE = 4096;
    private static final String FOLDER = "GridSplit";

    private GridLayout glPreview;
    private TextView tvInfo;
    private Button btnSave;
    /** The nine pieces, row by row, or null before an image is split. */
    private Bitmap[] pieces;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grid_split);
        showToolbar(getString(R.string.tool_grid_split));

        glPreview = findViewById(R.id.gl_grid_preview);
        tvInfo = findViewById(R.id.tv_grid_info);
        btnSave = findViewById(R.id.btn_save);
        PictureStore.bindButtons(this, findViewById(R.id.btn_pick), "image/*",
                getString(R.string.grid_split_pick), REQ_PICK, btnSave, REQ_STORAGE, this::save);
        // Save stays off until a split succeeds; clearPieces and the end of onActivityResult keep
        // the button in step with pieces.
        btnSave.setEnabled(false);

        AdEnv.initBannerAd(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri uri = PictureStore.picked(requestCode, resultCode, data, REQ_PICK);
        if (uri == null) {
            return;
        }
        // Cleared before decoding, so a failed pick leaves an empty preview rather than the old
        // pieces next to an enabled save button.
        clearPieces();
        try {
            Bitmap src = PictureStore.decodeSampled(this, uri, MAX_DECODE);
            if (src == null) {
                Toast.makeText(this, R.string.grid_split_decode_fail, Toast.LENGTH_SHORT).show();
                return;
            }
            pieces = split(src);
            // createBitmap returns new bitmaps for regions smaller than the source, so the decoded
            // source is no longer needed.
            src.recycle();
        } catch (OutOfMemoryError e) {
            Toast.makeText(this, R.string.grid_split_oom, Toast.LENGTH_SHORT).show();
            return;
        } catch (Exception e) {
            Toast.makeText(this, R.string.grid_split_decode_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        // Three cells per screen width: on a 1080 px screen each cell is 1080 / 3 - 8 = 352 px,
        // and with 2 px margins on each side a row takes 1068 px.
        int cell = getResources().getDisplayMetrics().widthPixels / 3 - 8;
        for (Bitmap piece : pieces) {
            ImageView iv = new ImageView(this);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setImageBitmap(piece);
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = cell;
            lp.height = cell;
            lp.setMargins(2, 2, 2, 2);
            glPreview.addView(iv, lp);
        }
        // All nine pieces share one size, so the first piece's width stands for every piece.
        tvInfo.setText(getString(R.string.grid_split_info_fmt, pieces[0].getWidth()));
        btnSave.setEnabled(true);
    }

    /** The largest centred square, in three rows of three equal pieces; any remainder is dropped. */
    private static Bitmap[] split(Bitmap src) {
        int side = Math.min(src.getWidth(), src.getHeight());
        // For 1000 × 750 the side is 750 and each piece is 250, so left = 125 and top = 0, and
        // piece 4 (the centre) starts at (375, 250). For 1001 × 1001 the pieces are 333, leaving
        // one pixel outside the square on each side.
        int piece = side / 3;
        int left = (src.getWidth() - piece * 3) / 2;
        int top = (src.getHeight() - piece * 3) / 2;
        Bitmap[] out = new Bitmap[9];
        for (int i = 0; i < 9; i++) {
            out[i] = Bitmap.createBitmap(src, left + (i % 3) * piece, top + (i / 3) * piece, piece, piece);
        }
        return out;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PictureStore.onStorageResult(this, requestCode, grantResults, REQ_STORAGE, this::save,
                R.string.grid_split_need_storage);
    }

    private void save() {
        if (pieces == null) {
            Toast.makeText(this, R.string.grid_split_pick_first, Toast.LENGTH_SHORT).show();
            return;
        }
        String base = PictureStore.timedName("GRID_", "_");
        for (int i = 0; i < pieces.length; i++) {
            // Files are named base plus 1 to 9 in reading order. The first failure stops the loop,
            // and pieces already written stay saved.
            if (!PictureStore.saveJpeg(this, pieces[i], FOLDER, base + (i + 1) + ".jpg")) {
                Toast.makeText(this, R.string.grid_split_save_fail, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        Toast.makeText(this, R.string.grid_split_save_ok, Toast.LENGTH_SHORT).show();
    }

    private void clearPieces() {
        // Views are removed before their bitmaps are recycled, so no ImageView is left drawing a
        // recycled bitmap.
        glPreview.removeAllViews();
        tvInfo.setText("");
        btnSave.setEnabled(false);
        if (pieces != null) {
            for (Bitmap b : pieces) {
                b.recycle();
            }
            pieces = null;
        }
    }

    @Override
    protected void onDestroy() {
        clearPieces();
        super.onDestroy();
    }
}
