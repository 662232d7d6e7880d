package com.pelrevex.plugin.bluetooth.utils;

/**
 * UUID 工具
 */
public class UuidUtils {
    /**
     * 16位UUID转换为128位：放入蓝牙基础UUID 0000xxxx-0000-1000-8000-00805F9B34FB，
     * 例如 "1101" 转为 "00001101-0000-1000-8000-00805F9B34FB"
     */
    public static String uuid16To128(String uuid16) {
        return "0000" + uuid16 + "-0000-1000-8000-00805F9B34FB";
    }
}
