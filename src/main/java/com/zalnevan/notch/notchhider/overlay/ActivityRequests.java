/*
 * Holds the request code MainActivity passes when it asks for the overlay permission.
 */
package com.zalnevan.notch.notchhider.overlay;

/**
 * Request codes for startActivityForResult.
 */
public class ActivityRequests {
    public static final int OVERLAY_PERMISSION_REQUEST = 5469;
}
