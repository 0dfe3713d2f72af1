/*
 * Names the three kinds of content the notch bar can show.
 */
package com.zalnevan.notch.notchhider.overlay;

/**
 * What NotchService draws in its bar, stored by name under "overlay": nothing, plain black, or a
 * style image.
 */
public enum OverlayType {
    NONE, NOTCH, STYLES
}
