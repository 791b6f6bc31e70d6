package com.velradex.dont.touch.my.phone.activities;

/**
 * Marker type for the listeners the Application keeps (addListener/removeListener).
 */
public interface LockListener {
}
