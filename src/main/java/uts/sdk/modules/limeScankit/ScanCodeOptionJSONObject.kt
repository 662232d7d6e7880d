/*
 * A JSON-object form of the scan options, with untyped UTSCallback fields that the ByJs functions
 * wrap into ScanCodeOption.
 */
package uts.sdk.modules.limeScankit

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * 扫码选项
 */
open class ScanCodeOptionJSONObject : UTSJSONObject() {
    public var scanType: UTSArray<String>? = null
    public var onlyFromCamera: Boolean? = null
    public var success: UTSCallback? = null
    public var fail: UTSCallback? = null
    public var complete: UTSCallback? = null
}
