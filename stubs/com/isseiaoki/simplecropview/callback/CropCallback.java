// Stand-in for simplecropview's CropCallback (the library is not served): receives the cropped
// picture, or the failure, on the UI thread.
package com.isseiaoki.simplecropview.callback;

import android.graphics.Bitmap;

public interface CropCallback {
    void onSuccess(Bitmap cropped);

    void onError(Throwable e);
}
