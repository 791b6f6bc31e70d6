package com.velradex.dont.touch.my.phone.activities;

/**
 * Screen size in pixels, set by the Application in onCreate.
 */
public class ScreenMetrics {
    public static int width;
    public static int height;
}
