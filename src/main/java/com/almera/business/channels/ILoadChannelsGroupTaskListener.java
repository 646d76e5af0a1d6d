/*
 * Callback interface with one no-argument method that signals a channel group load has completed.
 */
package com.almera.business.channels;

public interface ILoadChannelsGroupTaskListener {
	public abstract void onLoadChannelsGroupCompleted ();
}
