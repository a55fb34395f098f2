/*
 * Callback with hooks for foreground, background and memory-trim level changes.
 */
package com.belsalin.hbydt.manager.callback;

public interface ApplicationCallback {
    void onForeground();

    void onBackground();

    void onTrimMemory(int level);
}
