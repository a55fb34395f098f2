/*
 * Teardown hook, implemented by Channel to release its helpers.
 */
package com.belsalin.hbydt.manager.device;

public interface DeviceCallback {
    void onDestroy();
}
