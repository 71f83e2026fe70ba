package com.taotao.tools.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.taotao.tools.home.manager.Function;
import com.taotao.tools.home.manager.FunctionManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Opens a tool as the home screen does: its Function by name, through FunctionManager.open. */
public final class OpenTool {

    private OpenTool() {
    }

    public static <T extends Activity> ActivityController<T> open(String name, Class<T> screen) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FunctionManager mgr = FunctionManager.getMgr(main);
        for (Function f : mgr.getAllFunctions()) {
            if (name.equals(f.getName())) {
                mgr.open(main, f);
            }
        }
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }
}
