package com.taotao.tools.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.taotao.tools.home.manager.Function;
import com.taotao.tools.home.manager.FunctionManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** Steps the tool screens' tests share. */
public final class ToolScreens {

    private ToolScreens() {
    }

    /** Opens a tool as the tools tab does: its Function by name, FunctionManager.open from MainActivity. */
    public static <T extends Activity> T open(String name, Class<T> screen) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FunctionManager mgr = FunctionManager.getMgr(main);
        for (Function f : mgr.getAllFunctions()) {
            if (f.getName().equals(name)) {
                mgr.open(main, f);
                Intent intent = shadowOf(main).getNextStartedActivity();
                return Robolectric.buildActivity(screen, intent).setup().get();
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    /** Taps the view that opens a date dialog, sets the date there and presses OK. */
    public static void pickDate(View dateView, Calendar date) {
        dateView.performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Now moved by whole days on the calendar. */
    public static Calendar daysFromNow(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        return c;
    }
}
