/*
 * Callbacks fired by VideoPlayerWrapper. onVideoError's return value becomes MediaPlayer's onError
 * result, where true means handled.
 */
package com.almera.lib.video;

public interface VideoPlayerWrapperListener {
    void onVideoBufferingUpdate(VideoPlayerWrapper player, int percent);
    boolean onVideoError(VideoPlayerWrapper player, int what, int extra);
    void onVideoCompletion(VideoPlayerWrapper player);
    void onVideoTrackLagging(VideoPlayerWrapper player);
    void onVideoToggleFullScreen(VideoPlayerWrapper player, boolean fullscreen);
}
