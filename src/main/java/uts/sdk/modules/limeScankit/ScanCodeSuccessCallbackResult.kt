/*
 * Holds the four strings passed to a scan's success callback, each marked JsonNotNull.
 */
package uts.sdk.modules.limeScankit

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

class ScanCodeSuccessCallbackResult(result: String, scanType: String, charSet: String, errMsg: String) : UTSObject() {


    @JsonNotNull
    var result = result

    @JsonNotNull
    var scanType = scanType
    @JsonNotNull
    var charSet = charSet
    @JsonNotNull
    var errMsg = errMsg
}
