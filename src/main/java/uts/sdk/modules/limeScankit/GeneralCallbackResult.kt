package uts.sdk.modules.limeScankit

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 通用回调结果
 */
open class GeneralCallbackResult(
    @JsonNotNull
    public var errMsg: String
) : UTSObject() {
}
