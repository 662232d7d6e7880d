package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Context;

import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;
import com.huawei.hms.ml.scan.HmsScanFrame;
import com.huawei.hms.ml.scan.HmsScanFrameOptions;
import com.huawei.hms.ml.scan.HmsScanResult;

/**
 * Stand-in for Huawei ScanKit's entry points (a vendor scan service not served here). There is
 * no scanning service behind it: startScan opens nothing and decode finds no code, so callers
 * fall back to ZXing.
 */
public class ScanUtil {
    public static final int ERROR_NO_SERVICE = -1;

    public static int startScan(Activity activity, int requestCode, HmsScanAnalyzerOptions options) {
        return ERROR_NO_SERVICE;
    }

    public static HmsScanResult decode(Context context, HmsScanFrame frame, HmsScanFrameOptions options) {
        return new HmsScanResult();
    }
}
