// Stands in for the host app's runtime (io.dcloud.uts), which no registry serves: the script array
// and string helpers that the module calls.
package io.dcloud.uts

import kotlin.text.split as splitText

class UTSArray<E> : ArrayList<E>() {
    val length: Int get() = size

    /** Appends the element and returns the new length. */
    fun push(element: E): Number {
        add(element)
        return size
    }

    /** Removes and returns the first element, or null when empty. */
    fun shift(): E? = if (isEmpty()) null else removeAt(0)
}

fun <E> utsArrayOf(vararg elements: E): UTSArray<E> = UTSArray<E>().apply { addAll(elements) }

/** Script split: every part between the separators, in order. */
fun String.split(separator: String): UTSArray<String> = UTSArray<String>().apply { addAll(splitText(separator)) }

object console {
    fun log(vararg values: Any?) = println(values.joinToString(" "))
}
