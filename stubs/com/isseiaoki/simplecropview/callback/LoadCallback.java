// Stand-in for simplecropview's LoadCallback (the library is not served): told on the UI thread
// when CropImageView has loaded its picture or failed to.
package com.isseiaoki.simplecropview.callback;

public interface LoadCallback {
    void onSuccess();

    void onError(Throwable e);
}
