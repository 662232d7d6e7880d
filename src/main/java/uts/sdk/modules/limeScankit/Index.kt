/*
 * Runs the camera scan and the image-decode entry points and sends their results through one
 * Activity-result listener that is registered when the file loads. scanCode requests permissions,
 * then either stores the caller's ScanCodeOption in _scanOption and starts ScanKit with request
 * code 1001, or creates and starts a ZxingScanView. decodeImage stores the option in _albumOption
 * and opens the system picker with code 1002. The listener matches the request code, reads the
 * pending option, reports success then complete, or fail then complete, and clears that slot. Code
 * 1003 goes to the last ZxingScanView created. The ByJs variants wrap JSON options and use the
 * same flow.
 */
package uts.sdk.modules.limeScankit

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.provider.MediaStore

import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsScan
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions
import com.huawei.hms.ml.scan.HmsScanFrame
import com.huawei.hms.ml.scan.HmsScanFrameOptions

import io.dcloud.uts.numberEquals
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA

// 强制使用ZXing，跳过ScanKit检测
val FORCE_USE_ZXING = true

// 当前扫码回调（相机扫码用）
var _scanOption: ScanCodeOption? = null

// 当前相册解码回调
var _albumOption: ScanCodeOption? = null

// ZXing扫码View实例
var _zxingScanView: ZxingScanView? = null

// 注册 Activity 结果监听（扫码 + 相册）
val runBlock1 = UTSAndroid.onAppActivityResult(fun(requestCode: Int, resultCode: Int, data: Intent?) {
    // 相机扫码结果
    if (requestCode == 1001) {
        // With no pending camera option the whole listener returns, which is harmless because a
        // request code matches only one branch.
        val opt = _scanOption ?: return
        if (resultCode == Activity.RESULT_OK && data != null) {
            // 华为ScanKit扫码结果
            val hmsScan = data.getParcelableExtra("SCAN_RESULT") as HmsScan?
            if (hmsScan != null && hmsScan.originalValue != null) {
                // Success and complete both carry "scanCode:ok", and the charset is always
                // reported as "UTF-8".
                opt.success?.invoke(
                    ScanCodeSuccessCallbackResult(
                        hmsScan.originalValue,
                        mapScanType(hmsScan.scanType),
                        "UTF-8",
                        "scanCode:ok"
                    )
                )
                opt.complete?.invoke(GeneralCallbackResult("scanCode:ok"))
            } else {
                callFail(opt, "scanCode:fail no result")
            }
        } else {
            // Any non-OK result code, or an OK result with null data, is reported as a cancel.
            callFail(opt, "scanCode:fail cancel")
        }
        // Cleared after every outcome, so a stray later 1001 result finds no option and is
        // dropped.
        _scanOption = null
    }

    // 相册选图解码结果
    if (requestCode == 1002) {
        // Same early return as for 1001: an album result with no stored option is ignored.
        val opt = _albumOption ?: return
        if (resultCode == Activity.RESULT_OK && data != null) {
            try {
                val imageUri = data.data
                if (imageUri != null) {
                    // A null activity throws here, and the outer catch reports it as a decode
                    // failure with the exception message.
                    val inputStream = UTSAndroid.getUniActivity()!!.contentResolver.openInputStream(imageUri)
                    if (inputStream != null) {
                        val bitmap = BitmapFactory.decodeStream(inputStream)
                        inputStream.close()
                        if (bitmap != null) {
                            // 优先尝试ScanKit解码
                            if (canUseScanKit()) {
                                try {
                                    val hmsScanFrame = HmsScanFrame(bitmap)
                                    // Single-code photo mode: only one result is wanted from the
                                    // still image.
                                    val options = HmsScanFrameOptions.Creator().setHmsScanTypes(8191)
                                        .setPhotoMode(true)
                                        .setMultiMode(false)
                                        .create()
                                    val scanResult = ScanUtil.decode(UTSAndroid.getUniActivity()!!, hmsScanFrame, options)
                                    // Only the first entry is used; an empty or null list falls
                                    // through to ZXing.
                                    if (scanResult != null && scanResult.hmsScans != null && scanResult.hmsScans.size > 0) {
                                        val hmsScan = scanResult.hmsScans[0]
                                        if (hmsScan != null && hmsScan.originalValue != null) {
                                            opt.success?.invoke(
                                                ScanCodeSuccessCallbackResult(
                                                    hmsScan.originalValue,
                                                    mapScanType(hmsScan.scanType),
                                                    "UTF-8",
                                                    "decodeImage:ok"
                                                )
                                            )
                                            opt.complete?.invoke(GeneralCallbackResult("decodeImage:ok"))
                                        } else {
                                            zxingDecodeBitmap(bitmap, opt)
                                        }
                                    } else {
                                        zxingDecodeBitmap(bitmap, opt)
                                    }
                                } catch (e: Exception) {
                                    // A ScanKit exception does not fail the request; the bitmap is
                                    // retried with ZXing.
                                    zxingDecodeBitmap(bitmap, opt)
                                }
                            } else {
                                // 不可用ScanKit时直接用ZXing
                                zxingDecodeBitmap(bitmap, opt)
                            }
                        } else {
                            callFail(opt, "decodeImage:fail 图片解码失败")
                        }
                    } else {
                        callFail(opt, "decodeImage:fail 无法读取图片")
                    }
                } else {
                    callFail(opt, "decodeImage:fail 未选择图片")
                }
            } catch (e: Exception) {
                // String concatenation turns a null exception message into the text "null".
                callFail(opt, "decodeImage:fail " + e.message)
            }
        } else {
            callFail(opt, "decodeImage:fail cancel")
        }
        // Cleared whichever branch ran, so each picker result is reported to one option at most
        // once.
        _albumOption = null
    }

    // ZXing相册选图结果（转发给ZxingScanView）
    if (requestCode == 1003) {
        // A 1003 result is ignored when no ZXing view has been created.
        _zxingScanView?.onAlbumResult(resultCode, data)
    }
})


/**
 * 检测是否可用ScanKit
 */
fun canUseScanKit(): Boolean {
    // 强制跳过ScanKit
    if (FORCE_USE_ZXING) {
        // While FORCE_USE_ZXING is true this always returns false, and the reflection below is
        // never reached.
        return false
    }
    // 通过反射检查 HMS Core 是否可用
    try {
        // Looking the class up by name makes an absent HMS library throw here, which the catch
        // below handles.
        val apiAvailabilityClass = Class.forName("com.huawei.hms.api.HuaweiApiAvailability")
        val getInstance = apiAvailabilityClass.getMethod("getInstance")
        val instance = getInstance.invoke(null)
        val isAvailable = apiAvailabilityClass.getMethod("isHuaweiMobileServicesAvailable", Class.forName("android.content.Context")) 
        val result = isAvailable.invoke(instance, UTSAndroid.getUniActivity()!!) as Int
        // Only a status of 0 counts as available; any other code returns false.
        return result == 0
    } catch (e: Exception) {
        // 反射检测失败时按是否华为设备判断
        return ZxingScanView.isHuaweiDevice()
    }
}

/**
 * 将 HmsScan 类型映射为 uni-app scanType 字符串
 */
fun mapScanType(hmsScanType: Number): String {
    // numberEquals compares Number values, so an Int type code matches the HmsScan constant
    // whatever its boxed type.
    if (numberEquals(hmsScanType, HmsScan.QRCODE_SCAN_TYPE)) return "QR_CODE"
    if (numberEquals(hmsScanType, HmsScan.AZTEC_SCAN_TYPE)) return "AZTEC"
    if (numberEquals(hmsScanType, HmsScan.CODABAR_SCAN_TYPE)) return "CODABAR"
    if (numberEquals(hmsScanType, HmsScan.CODE39_SCAN_TYPE)) return "CODE_39"
    if (numberEquals(hmsScanType, HmsScan.CODE93_SCAN_TYPE)) return "CODE_93"
    if (numberEquals(hmsScanType, HmsScan.CODE128_SCAN_TYPE)) return "CODE_128"
    if (numberEquals(hmsScanType, HmsScan.DATAMATRIX_SCAN_TYPE)) return "DATA_MATRIX"
    if (numberEquals(hmsScanType, HmsScan.EAN8_SCAN_TYPE)) return "EAN_8"
    if (numberEquals(hmsScanType, HmsScan.EAN13_SCAN_TYPE)) return "EAN_13"
    if (numberEquals(hmsScanType, HmsScan.ITF14_SCAN_TYPE)) return "ITF"
    if (numberEquals(hmsScanType, HmsScan.PDF417_SCAN_TYPE)) return "PDF_417"
    if (numberEquals(hmsScanType, HmsScan.UPCCODE_A_SCAN_TYPE)) return "UPC_A"
    if (numberEquals(hmsScanType, HmsScan.UPCCODE_E_SCAN_TYPE)) return "UPC_E"
    // Types not listed above, including unknown codes, are reported as "QR_CODE".
    return "QR_CODE"
}

/**
 * 构建ScanKit扫码选项
 */
fun buildScanOptions(scanTypes: UTSArray<String>?): HmsScanAnalyzerOptions {
    val builder = HmsScanAnalyzerOptions.Creator()
    // Only the first entry decides the set: ["barCode", "qrCode"] selects the nine barcode types
    // and ignores "qrCode"; an empty or null array takes the else branch.
    if (scanTypes != null && !numberEquals(scanTypes.length, 0)) {
        when (scanTypes[0]) {
            "qrCode" -> builder.setHmsScanTypes(HmsScan.QRCODE_SCAN_TYPE)
            "barCode" -> builder.setHmsScanTypes(
                HmsScan.EAN13_SCAN_TYPE, HmsScan.EAN8_SCAN_TYPE,
                HmsScan.UPCCODE_A_SCAN_TYPE, HmsScan.UPCCODE_E_SCAN_TYPE,
                HmsScan.CODE128_SCAN_TYPE, HmsScan.CODE39_SCAN_TYPE,
                HmsScan.CODE93_SCAN_TYPE, HmsScan.CODABAR_SCAN_TYPE,
                HmsScan.ITF14_SCAN_TYPE
            )
            "pdf417" -> builder.setHmsScanTypes(HmsScan.PDF417_SCAN_TYPE)
            "datamatrix" -> builder.setHmsScanTypes(HmsScan.DATAMATRIX_SCAN_TYPE)
            "aztec" -> builder.setHmsScanTypes(HmsScan.AZTEC_SCAN_TYPE)
            else -> builder.setHmsScanTypes(8191)
        }
    } else {
        builder.setHmsScanTypes(8191)
    }
    return builder.create()
}

/**
 * 回调失败
 */
fun callFail(opt: ScanCodeOption, msg: String) {
    // fail and complete receive the same result object, with fail called first.
    val result = GeneralCallbackResult(msg)
    opt.fail?.invoke(result)
    opt.complete?.invoke(result)
}

/**
 * 权限列表
 */
fun getPermissions(): UTSArray<String> {
    val permissions: UTSArray<String> = _uA("android.permission.CAMERA")
    // On API 33 and above this adds READ_MEDIA_IMAGES, below 30 it adds READ_EXTERNAL_STORAGE, and
    // on API 30 to 32 only CAMERA is requested.
    if (android.os.Build.VERSION.SDK_INT >= 33) {
        permissions.push("android.permission.READ_MEDIA_IMAGES")
    } else if (android.os.Build.VERSION.SDK_INT < 30) {
        permissions.push("android.permission.READ_EXTERNAL_STORAGE")
    }
    return permissions
}

/**
 * 相册权限
 */
fun getStoragePermissions(): UTSArray<String> {
    // Unlike getPermissions, API 30 to 32 still requests READ_EXTERNAL_STORAGE, since every level
    // below 33 takes the else branch.
    val permissions: UTSArray<String> = _uA()
    if (android.os.Build.VERSION.SDK_INT >= 33) {
        permissions.push("android.permission.READ_MEDIA_IMAGES")
    } else {
        permissions.push("android.permission.READ_EXTERNAL_STORAGE")
    }
    return permissions
}

/**
 * 扫描码接口
 */
fun scanCode(options: ScanCodeOption) {
    val activity = UTSAndroid.getUniActivity()!!
    UTSAndroid.requestSystemPermission(activity, getPermissions(), fun(allRight: Boolean, grantedList: UTSArray<String>) {
        // A partial grant also reaches the denied callback, which reports the failure.
        if (!allRight) return
        // While canUseScanKit returns false, the ZXing branch is the one that runs.
        if (canUseScanKit()) {
            // 可用时使用ScanKit
            _scanOption = options
            val scanOptions = buildScanOptions(options.scanType)
            // The result comes back to the listener as request code 1001, where _scanOption is
            // read.
            ScanUtil.startScan(activity, 1001, scanOptions)
        } else {
            // 否则使用ZXingScanView
            val sv = ZxingScanView(activity)
            // Kept in the shared variable so a 1003 picker result can be forwarded to this view.
            _zxingScanView = sv
            sv.start(ZxingScanCallbackImpl(options))
        }
    }, fun(allRight: Boolean, deniedList: UTSArray<String>) {
        // Runs for a partial grant as well, reporting failure then complete.
        callFail(options, "scanCode:fail permission denied")
    })
}

/**
 * 解码本地图片接口
 */
fun decodeImage(options: ScanCodeOption) {
    // 保存回调
    _albumOption = options
    val activity = UTSAndroid.getUniActivity()!!
    // _albumOption is set before the request so the 1002 result can find it; the grant callback
    // ignores allRight and always opens the picker.
    UTSAndroid.requestSystemPermission(activity, getStoragePermissions(), fun(allRight: Boolean, grantedList: UTSArray<String>) {
        // 打开系统相册
        activity.startActivityForResult(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1002)
    }, fun(allRight: Boolean, deniedList: UTSArray<String>) {
        callFail(options, "decodeImage:fail permission denied")
        // Cleared after the denial is reported so that a later 1002 result cannot reuse this
        // option.
        _albumOption = null
    })
}

/**
 * ZXing解码Bitmap辅助方法
 */
fun zxingDecodeBitmap(bitmap: Bitmap, opt: ScanCodeOption) {
    // A null result from ZXing is reported as "未识别到码" through fail and complete.
    val result = ZxingScanView.decodeFromBitmap(bitmap)
    if (result != null) {
        opt.success?.invoke(
            ScanCodeSuccessCallbackResult(
                result.text,
                ZxingScanView.mapFormat(result.barcodeFormat),
                "UTF-8",
                "decodeImage:ok"
            )
        )
        opt.complete?.invoke(GeneralCallbackResult("decodeImage:ok"))
    } else {
        callFail(opt, "decodeImage:fail 未识别到码")
    }
}

/**
 * 扫描码接口（Js内部使用）
 */
fun scanCodeByJs(options: ScanCodeOptionJSONObject) {
    // Each wrapper forwards the typed result to the matching UTSCallback, and an absent callback
    // is skipped.
    scanCode(ScanCodeOption(options.scanType, options.onlyFromCamera, fun(result: ScanCodeSuccessCallbackResult){
        options.success?.invoke(result)
    }, fun(result: GeneralCallbackResult){
        options.fail?.invoke(result)
    }, fun(result: GeneralCallbackResult){
        options.complete?.invoke(result)
    }))
}

/**
 * 解码本地图片接口（Js内部使用）
 */
fun decodeImageByJs(options: ScanCodeOptionJSONObject) {
    // Same adapter as scanCodeByJs, but it feeds the album decode flow, so the replies use the
    // decodeImage messages.
    decodeImage(ScanCodeOption(options.scanType, options.onlyFromCamera, fun(result: ScanCodeSuccessCallbackResult){
        options.success?.invoke(result)
    }, fun(result: GeneralCallbackResult){
        options.fail?.invoke(result)
    }, fun(result: GeneralCallbackResult){
        options.complete?.invoke(result)
    }))
}
