/*
 * Callback that reports whether a data preparation step succeeded.
 */
package com.almera.model;

public interface IPrepareDataListener {
    public abstract void onPrepareDataResult(boolean success);
}
