/*
 * Completion callback carrying an int result and the caller's own data object.
 */
package com.belsalin.hbydt.manager.callback;

public interface FinishCallback {
    void onFinish(int result, Object userData);
}
