package com.huawei.hms.ml.scan;

/**
 * Stand-in for Huawei ScanKit's decode result (a vendor scan service not served here).
 */
public class HmsScanResult {
    public HmsScan[] hmsScans;
}
