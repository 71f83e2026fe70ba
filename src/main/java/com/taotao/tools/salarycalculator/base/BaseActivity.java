/*
 * Base activity for pages with a shared toolbar and a status bar style. A flag set through
 * useLightStatusBar or useDarkToolbarStatusBar decides which StatusBarHelper style a shared
 * runnable applies; the toolbar helpers pick dark. onResume schedules the runnable 400 ms later on
 * the decor view, onEnterAnimationComplete runs it at once, and onPause cancels it. A per-resume
 * flag makes the style apply only once. Full-screen and window brightness helpers are also
 * offered.
 */
package com.taotao.tools.salarycalculator.base;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.taotao.calculator.R;
import com.taotao.tools.utils.StatusBarHelper;

public class BaseActivity extends AppCompatActivity {

    /** Selects which status bar style is applied: light page or dark toolbar. */
    private boolean lightStatusBarIcons = false;

    /**
     * Applies the selected status bar style once per resume, either shortly after
     * the page resumes or when its enter animation completes.
     */
    private boolean statusBarApplied;
    private final Runnable statusBarRunnable = new Runnable() {
        @Override
        public void run() {
            // Whichever of the delayed post and the enter-animation callback runs second does
            // nothing, and a finishing activity skips the style.
            if (statusBarApplied || isFinishing()) return;
            statusBarApplied = true;
            if (lightStatusBarIcons) {
                StatusBarHelper.applyLightPage(BaseActivity.this);
            } else {
                StatusBarHelper.applyDarkToolbar(BaseActivity.this);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /** Use the light-page status bar style. */
    protected void useLightStatusBar() {
        lightStatusBarIcons = true;
    }

    /** Use the dark-toolbar status bar style. */
    protected void useDarkToolbarStatusBar() {
        lightStatusBarIcons = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is reset so each resume applies the style again, and removing before posting
        // keeps repeated resumes from queueing two runs.
        statusBarApplied = false;
        View decor = getWindow().getDecorView();
        decor.removeCallbacks(statusBarRunnable);
        // If no enter animation completes first, this delayed post applies the style.
        decor.postDelayed(statusBarRunnable, 400);
    }

    @Override
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();
        // Enter animation finished; cancel the pending delayed runnable
        // and apply the style immediately.
        View decor = getWindow().getDecorView();
        decor.removeCallbacks(statusBarRunnable);
        statusBarRunnable.run();
    }

    @Override
    protected void onPause() {
        View decor = getWindow().getDecorView();
        decor.removeCallbacks(statusBarRunnable);
        // Cleared with the callback removed, so nothing from this resume counts as done for the
        // next one.
        statusBarApplied = false;
        super.onPause();
    }

    protected void showToolbar(String title) {
        new ToolBarBuilder()
                .setToolbar(findViewById(R.id.toolBar))
                .setTitle(title)
                .hideBackIcon(false)
                .build(this);
        // This only sets the flag; the style appears on the runnable's next run, so calling
        // showToolbar from onCreate takes effect after resume.
        useDarkToolbarStatusBar();
    }

    protected void showToolbar(String title, boolean hideBackIcon) {
        new ToolBarBuilder()
                .setToolbar(findViewById(R.id.toolBar))
                .setTitle(title)
                .hideBackIcon(hideBackIcon)
                .build(this);
        useDarkToolbarStatusBar();
    }

    protected void showToolbar(String title, boolean hideBackIcon, String rightStr,
                               View.OnClickListener rightListener) {
        new ToolBarBuilder()
                .setToolbar(findViewById(R.id.toolBar))
                .setTitle(title)
                .hideBackIcon(hideBackIcon)
                .hideRight(false)
                .setRightStr(rightStr)
                .setRightClickListener(rightListener)
                .build(this);
        useDarkToolbarStatusBar();
    }

    protected void fullScreen() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Affects only this window: values from 0 to 1 set the level, and a negative value returns to
     * the system brightness.
     */
    protected void setScreenBrightness(float brightness) {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.screenBrightness = brightness;
        window.setAttributes(params);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
