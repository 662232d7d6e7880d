// Stand-in for the UTS runtime's object types, callback and annotation (host program, not served).
package io.dcloud.uts

open class UTSObject

open class UTSJSONObject : UTSObject()

interface UTSCallback {
    fun invoke(vararg args: Any?)
}

@Retention(AnnotationRetention.RUNTIME)
annotation class JsonNotNull
