/*
 * Base activity that creates a PermissionAdapter for itself, styles the status bar after each
 * resume, and offers helpers for the toolbar, full screen, brightness and view models. The status
 * bar style is applied by one shared Runnable: onResume posts it with a 400 ms delay,
 * onEnterAnimationComplete cancels that post and runs it at once, and onPause cancels it.
 * statusBarApplied keeps it from applying twice within one resume. Subclasses pick light or dark
 * icons through useLightStatusBar or useDarkToolbarStatusBar, and every showToolbar overload
 * resets the choice to dark.
 */
package com.taotao.base;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.taotao.calculator.R;
import com.taotao.tools.utils.StatusBarHelper;

public class BaseActivity extends AppCompatActivity {

    /**
     * Set to this in onCreate and null before that.
     */
    protected BaseActivity mContext;
    /**
     * Created in onCreate and given every permission result from onRequestPermissionsResult below,
     * so requests made through it get their answers.
     */
    public PermissionAdapter mPermissionAdapter;
    /**
     * True once the style has been applied in the current resume; onResume and onPause reset it so
     * the next resume applies it again.
     */
    private boolean statusBarApplied;
    /**
     * Read when the runnable runs, not when it is posted, so a change made during the 400 ms delay
     * still takes effect.
     */
    private boolean lightStatusBarIcons = false;
    private final Runnable statusBarRunnable = new Runnable() {
        @Override
        public void run() {
            // Skips a second run in the same resume, such as a late delayed post after the enter
            // animation already applied the style, and skips an activity that is finishing.
            if (!statusBarApplied && !isFinishing()) {
                statusBarApplied = true;
                if (lightStatusBarIcons){
                    StatusBarHelper.applyLightPage(BaseActivity.this);
                }else{
                    StatusBarHelper.applyDarkToolbar(BaseActivity.this);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mPermissionAdapter = new PermissionAdapter(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every result is forwarded; the adapter acts only on its own request codes 1 to 8.
        mPermissionAdapter.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }

    protected void useLightStatusBar() {
        lightStatusBarIcons = true;
    }

    protected void useDarkToolbarStatusBar() {
        lightStatusBarIcons = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        statusBarApplied = false;
        View decorView = getWindow().getDecorView();
        // Removing first keeps repeated resumes from leaving two pending posts; the delayed run
        // applies the style only if onEnterAnimationComplete has not already done so.
        decorView.removeCallbacks(statusBarRunnable);
        decorView.postDelayed(statusBarRunnable,400);
    }

    @Override
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();
        // Applies the style right when the enter animation ends and drops the pending delayed
        // post.
        getWindow().getDecorView().removeCallbacks(statusBarRunnable);
        statusBarRunnable.run();
    }

    @Override
    protected void onPause() {
        // Cancelling before super.onPause keeps the runnable from firing while paused; clearing
        // the flag lets the next resume apply the style again.
        getWindow().getDecorView().removeCallbacks(statusBarRunnable);
        statusBarApplied = false;
        super.onPause();
    }

    protected void showToolbar(String titleStr){
        new ToolBarBuilder().setToolbar(findViewById(R.id.toolBar))
               .setTitle(titleStr)
               .hideBackIcon(false)
               .build(this);
        // Each overload switches back to dark icons, so a subclass wanting light icons has to call
        // useLightStatusBar after showToolbar.
        useDarkToolbarStatusBar();
    }

    protected void showToolbar(String titleStr, String titleTextColor, int navigationIconId){
        new ToolBarBuilder().setToolbar(findViewById(R.id.toolBar))
               .setTitle(titleStr)
               .setTitleTextColor(titleTextColor)
               .hideBackIcon(false)
               .setNavigationIconId(navigationIconId)
               .build(this);
        useDarkToolbarStatusBar();
    }

    protected void showToolbar(String titleStr, String titleTextColor,boolean hideBackIcon){
        new ToolBarBuilder().setToolbar(findViewById(R.id.toolBar))
               .setTitle(titleStr)
               .setTitleTextColor(titleTextColor)
               .hideBackIcon(hideBackIcon)
               .build(this);
        useDarkToolbarStatusBar();
    }

    protected void showToolbar(String titleStr,boolean hideBackIcon){
        new ToolBarBuilder().setToolbar(findViewById(R.id.toolBar))
               .setTitle(titleStr)
               .hideBackIcon(hideBackIcon)
               .build(this);
        useDarkToolbarStatusBar();
    }

    protected void showToolbar(String titleStr, boolean hideBackIcon, String rightStr, View.OnClickListener rightListener){
        new ToolBarBuilder().setToolbar(findViewById(R.id.toolBar))
               .setTitle(titleStr)
               .hideBackIcon(hideBackIcon)
               .hideRight(false)
               .setRightStr(rightStr)
               .setRightClickListener(rightListener)
               .build(this);
        useDarkToolbarStatusBar();
    }

    protected void setFullScreen() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    protected void setScreenBrightness(float val) {
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // screenBrightness takes values from 0 to 1, and a negative value hands control back to
        // the system setting.
        layoutParams.screenBrightness = val;
        window.setAttributes(layoutParams);
    }

    protected <T extends BaseViewModel> T getViewModel(Class<T> viewModelClass) {
        // Uses the application-wide AndroidViewModelFactory with this activity as owner, so the
        // same instance per class survives configuration changes.
        ViewModelProvider.AndroidViewModelFactory factory = ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication());
        return new ViewModelProvider(this,factory).get(viewModelClass);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
