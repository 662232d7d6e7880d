package com.huawei.hms.ml.scan;

import android.graphics.Bitmap;

/**
 * Stand-in for Huawei ScanKit's picture wrapper (a vendor scan service not served here).
 */
public class HmsScanFrame {
    public HmsScanFrame(Bitmap bitmap) {
    }
}
