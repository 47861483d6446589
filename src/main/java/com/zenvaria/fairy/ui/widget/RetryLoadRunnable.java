/*
 * Deferred task that reruns ImageViewUtils.loadImageAndFallback with the views, fallback URL and
 * radius held by its RetryImageListener.
 */
package com.zenvaria.fairy.ui.widget;

class RetryLoadRunnable implements Runnable {
    final RetryImageListener listener;

    RetryLoadRunnable(RetryImageListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        RetryImageListener l = this.listener;
        ImageViewUtils.loadImageAndFallback(l.imageView, l.fallbackView, l.fallbackUrl, l.size);
    }
}
