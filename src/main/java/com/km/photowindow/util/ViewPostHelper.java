/*
 * Queues the callback with post, so it runs later on the UI thread; a null callback is skipped.
 */
package com.km.photowindow.util;

import android.view.View;

public final class ViewPostHelper {

    public static void postCallback(final View view, final ViewCallback callback) {
        view.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onViewReady(view);
                }
            }
        });
    }


    public interface ViewCallback {
        void onViewReady(View view);
    }


}
