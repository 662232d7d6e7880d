package com.huawei.hms.ml.scan;

/**
 * Stand-in for Huawei ScanKit's camera scan options (a vendor scan service not served here).
 */
public class HmsScanAnalyzerOptions {

    public static class Creator {
        public Creator setHmsScanTypes(int type, int... moreTypes) {
            return this;
        }

        public HmsScanAnalyzerOptions create() {
            return new HmsScanAnalyzerOptions();
        }
    }
}
