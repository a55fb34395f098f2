// Stand-in: the scanner screen of the zxing Android app, which the first commit's sample screen
// com.example.qrcodescan.MainActivity starts. No registry serves it; the app's own scanner is
// activity.friends.ScanQrActivity. It shows nothing and closes.
package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Bundle;

public class CaptureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
