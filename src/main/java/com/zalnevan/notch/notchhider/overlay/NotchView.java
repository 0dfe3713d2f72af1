/*
 * A one-pixel overlay view that tells a ScreenListener whether the screen looks full-screen.
 * getInstance builds one shared instance, which registers as its own visibility and global-layout
 * listener on attach and unregisters on detach. Each event reads the window's visible frame and
 * reports true when the flags differ from baseVisibility or the frame starts at the top edge.
 * Layout events also report true when the frame is wider than the width saved by
 * measureInitialWidth.
 */
package com.zalnevan.notch.notchhider.overlay;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class NotchView extends View implements View.OnSystemUiVisibilityChangeListener, ViewTreeObserver.OnGlobalLayoutListener {

    private final ScreenListener callback;
    /**
     * Holds the last flags from onSystemUiVisibilityChange, which onGlobalLayout reuses. It is 0
     * until the first visibility event.
     */
    private int uiVisibility;
    private static NotchView instance;
    /**
     * Stays 0 until measureInitialWidth runs, so until then onGlobalLayout treats any nonzero
     * width as grown.
     */
    private int initialWidth;

    /**
     * Flags treated as the normal, non-full-screen state. It equals 0, the same value uiVisibility
     * starts with.
     */
    int baseVisibility = View.SYSTEM_UI_FLAG_VISIBLE;

    public final WindowManager.LayoutParams layoutParams;
    private final Rect visibleFrame;
    /**
     * When false, visibility events report nothing, and layout events rely only on the width
     * check.
     */
    private boolean enabled;

    private NotchView(Context context, ScreenListener callback, boolean enabled) {
        super(context);

        this.callback = callback;

        // A one-pixel-wide, full-height strip that takes no focus or touches, so input reaches the
        // apps below.
        this.layoutParams = new WindowManager.LayoutParams();
        this.layoutParams.width = 1;
        this.layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        // This window type exists from API 26 and needs the draw-over-apps permission before the
        // view can be added.
        this.layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        this.layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        this.layoutParams.format = PixelFormat.TRANSLUCENT;

        this.visibleFrame = new Rect();

        this.enabled = enabled;
    }

    /**
     * Only the first call builds the view; later calls return it and ignore their context,
     * callback and enabled until clearInstance runs.
     */
    public static NotchView getInstance(Context context, ScreenListener callback, boolean enabled) {
        if (NotchView.instance == null) {
            synchronized (NotchView.class) {
                NotchView.instance = new NotchView(context, callback, enabled);
                NotchView.instance.baseVisibility = SYSTEM_UI_FLAG_VISIBLE;
            }
        }
        return NotchView.instance;
    }

    public static NotchView getHelper() {
        return NotchView.instance;
    }

    public static void clearInstance() {
        NotchView.instance = null;
    }

    /**
     * Reads the frame of the window the view is attached to, so it gives a useful width only after
     * attachment.
     */
    public void measureInitialWidth() {
        this.getWindowVisibleDisplayFrame(visibleFrame);
        this.initialWidth = visibleFrame.width();
        Log.d("TAG", "initial width: " + this.initialWidth);
    }

    /**
     * Works on the shared instance, so getInstance must have run since the last clearInstance.
     */
    public static void remeasure() {
        NotchView.getHelper().measureInitialWidth();
    }

    @SuppressLint("NewApi")
    @Override
    public void onSystemUiVisibilityChange(int sysUiVisibility) {
        // Below API 26 the event is dropped, and uiVisibility keeps its last value.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){

            Log.d("TAG", "UI visibility change :v");

            this.uiVisibility = sysUiVisibility;

            if (this.callback != null && this.enabled) {
                this.getWindowVisibleDisplayFrame(visibleFrame);
                Log.d("TAG", "rectHeight: " + this.visibleFrame.height());
                // Example: flags equal to baseVisibility but a frame with top 0 still report true.
                callback.onScreenStateChanged(uiVisibility != baseVisibility || visibleFrame.top == 0);
            }
        }else{
            Log.d("TAG", "UI visibility ignored");
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing both listeners mirrors onAttachedToWindow, so a reattached view does not
        // register twice.
        this.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        this.setOnSystemUiVisibilityChangeListener(null);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        this.getViewTreeObserver().addOnGlobalLayoutListener(this);
        this.setOnSystemUiVisibilityChangeListener(this);
    }

    @Override
    public void onGlobalLayout() {
        Log.d("TAG", "Global Layout change :v");
        if (this.callback != null) {
            this.getWindowVisibleDisplayFrame(visibleFrame);
            // a wider visible frame than at start means the system bars were hidden
            boolean widthGrew = this.visibleFrame.width() > this.initialWidth;
            // Unlike the visibility handler, a disabled view still reports here, driven by
            // widthGrew alone.
            boolean currentVisibility = this.enabled && (this.uiVisibility != baseVisibility || visibleFrame.top == 0);
            callback.onScreenStateChanged(currentVisibility || widthGrew);
        }
    }
}
