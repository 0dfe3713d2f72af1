/*
 * Callback carrying one flag, which is true while the system bars are hidden.
 */
package com.zalnevan.notch.notchhider.overlay;

/**
 * Told by NotchView whether the system bars are hidden (fullscreen) or shown.
 */
public interface ScreenListener {
    void onScreenStateChanged(boolean hideStatusBar);
}
