package com.taotao.tools.unit.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

/** Long-press on a result copies its text to the clipboard. */
public final class UnitCopyHelper {

    private UnitCopyHelper() {
    }

    public static void bindCopyOnLongClick(Context context, TextView view) {
        view.setOnLongClickListener(v -> {
            CharSequence text = view.getText();
            // Nothing to copy: the view keeps its own long-press (text selection in an EditText).
            if (TextUtils.isEmpty(text)) {
                return false;
            }
            ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm == null) {
                return false;
            }
            cm.setPrimaryClip(ClipData.newPlainText("unit", text.toString().trim()));
            Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show();
            return true;
        });
    }
}
