/*
 * Lets the user pick an image, frame a square part of it and save that part as a JPEG.
 * PictureStore wires the pick and save buttons and the storage-permission round trip.
 * onActivityResult decodes the picked image into a bitmap that both the view and the source field
 * hold, the slider feeds the crop scale to the view, and save asks the view for the cropped
 * bitmap.
 */
package com.taotao.tools.imagecrop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Toast;

import com.taotao.base.BaseActivity;
import com.taotao.calculator.R;
import com.taotao.tools.env.AdEnv;
import com.taotao.tools.utils.PictureStore;

/**
 * 裁剪头像: a picked image in {@link CropCanvasView} with a 1:1 box the user drags and sizes;
 * save writes the crop as JPEG to Pictures/ImageCrop.
 */
public class ImageCropActivity extends BaseActivity {

    private static final int REQ_PICK = 5401;
    private static final int REQ_STORAGE = 5402;
    private static final int MAX_DECODE = 4096;
    /** The slider runs 0..65 for a crop scale of 0.35..1, the range CropCanvasView allows. */
    private static final float MIN_SCALE = 0.35f;

    private CropCanvasView cropView;
    private SeekBar sbSize;
    private Button btnSave;
    private Bitmap source;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_crop);
        showToolbar(getString(R.string.tool_image_crop));

        cropView = findViewById(R.id.crop_view);
        cropView.setAspect(1, 1);
        sbSize = findViewById(R.id.sb_crop_size);
        sbSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress maps linearly onto the scale: 0 gives 0.35, 30 gives 0.65 and 65 gives
                // 1.0.
                cropView.setCropScale(MIN_SCALE + progress / 100f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        btnSave = findViewById(R.id.btn_save);
        PictureStore.bindButtons(this, findViewById(R.id.btn_pick), "image/*",
                getString(R.string.image_crop_pick), REQ_PICK, btnSave, REQ_STORAGE, this::save);
        // Save starts disabled because there is nothing to crop yet; onActivityResult turns it on
        // once the view holds a bitmap.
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
        try {
            Bitmap bmp = PictureStore.decodeSampled(this, uri, MAX_DECODE);
            if (bmp == null) {
                Toast.makeText(this, R.string.image_crop_decode_fail, Toast.LENGTH_SHORT).show();
                return;
            }
            cropView.setBitmap(bmp);
            // The old bitmap is recycled only after the view has been given the new one, so the
            // view is not left holding a freed bitmap.
            if (source != null) {
                source.recycle();
            }
            source = bmp;
            // setBitmap sets the crop back to full size.
            sbSize.setProgress(sbSize.getMax());
        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch to keep a
            // large picture from ending the activity.
            Toast.makeText(this, R.string.image_crop_oom, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, R.string.image_crop_decode_fail, Toast.LENGTH_SHORT).show();
        }
        // This runs after success and after a failure, so a failed pick leaves save enabled if an
        // earlier image is still in the view.
        btnSave.setEnabled(cropView.hasBitmap());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The outcome for REQ_STORAGE goes to PictureStore together with save and the message
        // string for the storage case.
        PictureStore.onStorageResult(this, requestCode, grantResults, REQ_STORAGE, this::save,
                R.string.image_crop_need_storage);
    }

    private void save() {
        Bitmap out = cropView.crop();
        if (out == null) {
            Toast.makeText(this, R.string.image_crop_pick_first, Toast.LENGTH_SHORT).show();
            return;
        }
        // The name comes from timedName with the CROP_ prefix and .jpg suffix, and the file goes
        // into the ImageCrop folder.
        boolean ok = PictureStore.saveJpeg(this, out, "ImageCrop", PictureStore.timedName("CROP_", ".jpg"));
        Toast.makeText(this, ok ? R.string.image_crop_save_ok : R.string.image_crop_save_fail,
                Toast.LENGTH_SHORT).show();
        // crop() hands back the source itself when the box covers the whole image.
        if (out != source) {
            out.recycle();
        }
    }

    @Override
    protected void onDestroy() {
        if (source != null) {
            source.recycle();
            // Clearing the field means no later path can recycle the same bitmap a second time.
            source = null;
        }
        super.onDestroy();
    }
}
