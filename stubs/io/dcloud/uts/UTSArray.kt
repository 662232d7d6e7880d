// Stand-in for the UTS runtime's array and number helpers (host program, not served).
package io.dcloud.uts

open class UTSArray<E> : ArrayList<E>() {
    val length: Number
        get() = size

    fun push(vararg items: E): Number {
        addAll(items)
        return size
    }
}

fun <E> _uA(vararg items: E): UTSArray<E> {
    val array = UTSArray<E>()
    array.push(*items)
    return array
}

fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble()
