/*
 * Declares an empty VideoView class with no fields or methods.
 */
package com.almera.lib.video.widget;

public class VideoView {
}
