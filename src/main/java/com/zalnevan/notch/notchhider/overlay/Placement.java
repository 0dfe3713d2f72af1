/*
 * Names the overlay's positions, with NONE standing for off.
 */
package com.zalnevan.notch.notchhider.overlay;

/**
 * Where the overlay sits, stored by name under "switchValue". NONE means the overlay is off.
 */
public enum Placement {
    NONE, FULL, LEFT, RIGHT, NOTCH
}
