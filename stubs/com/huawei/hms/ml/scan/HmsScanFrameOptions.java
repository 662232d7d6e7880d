package com.huawei.hms.ml.scan;

/**
 * Stand-in for Huawei ScanKit's picture decode options (a vendor scan service not served here).
 */
public class HmsScanFrameOptions {

    public static class Creator {
        public Creator setHmsScanTypes(int type) {
            return this;
        }

        public Creator setPhotoMode(boolean photoMode) {
            return this;
        }

        public Creator setMultiMode(boolean multiMode) {
            return this;
        }

        public HmsScanFrameOptions create() {
            return new HmsScanFrameOptions();
        }
    }
}
