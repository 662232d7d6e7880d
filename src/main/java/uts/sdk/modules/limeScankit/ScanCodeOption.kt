package uts.sdk.modules.limeScankit

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * 扫码选项
 */
open class ScanCodeOption(
    public var scanType: UTSArray<String>? = null,
    public var onlyFromCamera: Boolean? = null,
    public var success: ((result: ScanCodeSuccessCallbackResult) -> Unit)? = null,
    public var fail: ((result: GeneralCallbackResult) -> Unit)? = null,
    public var complete: ((result: GeneralCallbackResult) -> Unit)? = null
) : UTSObject() {
}
