/*
 * Routes ZxingScanView outcomes to the caller's ScanCodeOption: a success reports result and
 * scanType with a fixed charset and ok message, then runs complete.
 */
package uts.sdk.modules.limeScankit

class ZxingScanCallbackImpl(private val option: ScanCodeOption) : ZxingScanView.ScanCallback {
    override fun onSuccess(result: String, scanType: String): Unit {
        val res = ScanCodeSuccessCallbackResult(result = result, scanType = scanType, charSet = "UTF-8", errMsg = "scanCode:ok")
        option.success?.invoke(res)
        val resComplete = GeneralCallbackResult(errMsg = "scanCode:ok")
        option.complete?.invoke(resComplete)
        // Cleared only after both callbacks have run; onFail clears it too.
        _zxingScanView = null
    }

    override fun onFail(msg: String): Unit {
        callFail(opt = option, msg = msg)
        _zxingScanView = null
    }

}
