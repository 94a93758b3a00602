/*
 * HandlerThread that creates its Handler on its own looper the first time work is posted, so
 * posting, delayed posting and removal all go through one handler.
 */
package com.dorderia.ab;

import android.os.Handler;
import android.os.HandlerThread;

public class MktoThread extends HandlerThread {

    private Handler handler = null;

    public MktoThread(String label) {
        super(label);
    }

    Handler getHandler() {
        return handler;
    }

    void post(Runnable runnable) {
        healthCheck();
        handler.post(runnable);
    }

    void postDelayed(Runnable runnable, long delay) {
        healthCheck();
        handler.postDelayed(runnable, delay);
    }

    void removeCallbacks(Runnable runnable) {
        healthCheck();
        handler.removeCallbacks(runnable);
    }

    /**
     * Synchronized so that simultaneous first posts create a single handler; getLooper waits until
     * the started thread has prepared its looper.
     */
    private synchronized void healthCheck() {
        if (handler == null) {
            handler = new Handler(this.getLooper());
        }
    }
}
