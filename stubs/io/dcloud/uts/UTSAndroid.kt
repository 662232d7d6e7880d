// Stand-in for the UTS runtime's Android bridge (host program, not served). The host sets the
// activity and hands activity results back through dispatchActivityResult; permissions are
// answered from what the app holds: the granted ones go to success (allRight when none is
// denied), the denied ones to fail, so a partial grant calls both.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

object UTSAndroid {
    private var uniActivity: Activity? = null
    private val activityResultListeners = mutableListOf<(Int, Int, Intent?) -> Unit>()

    fun setUniActivity(activity: Activity?) {
        uniActivity = activity
    }

    fun getUniActivity(): Activity? = uniActivity

    fun onAppActivityResult(callback: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
        activityResultListeners.add(callback)
    }

    fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        activityResultListeners.toList().forEach { it(requestCode, resultCode, data) }
    }

    fun requestSystemPermission(
        context: Context,
        requestPermission: UTSArray<String>,
        success: (allRight: Boolean, grantedList: UTSArray<String>) -> Unit,
        fail: (allRight: Boolean, deniedList: UTSArray<String>) -> Unit
    ) {
        val granted = _uA<String>()
        val denied = _uA<String>()
        requestPermission.forEach {
            if (ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED) granted.push(it) else denied.push(it)
        }
        if (granted.isNotEmpty()) success(denied.isEmpty(), granted)
        if (denied.isNotEmpty()) fail(false, denied)
    }
}
