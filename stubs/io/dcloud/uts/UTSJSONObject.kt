// Stands in for the host app's runtime (io.dcloud.uts), which no registry serves: the base class of
// every result object handed to script.
package io.dcloud.uts

import java.lang.reflect.Modifier

open class UTSJSONObject {
    /** The object's fields, its superclasses' first, as the JSON that the script side receives. */
    override fun toString(): String =
        generateSequence<Class<*>>(javaClass) { it.superclass }
            .takeWhile { it != UTSJSONObject::class.java }.toList().asReversed()
            .flatMap { c -> c.declaredFields.filter { !it.isSynthetic && !Modifier.isStatic(it.modifiers) } }
            .joinToString(",", "{", "}") { it.isAccessible = true; quote(it.name) + ":" + json(it.get(this)) }
}

private fun quote(s: String) = "\"" + Regex("[\"\\\\\\x00-\\x1f]").replace(s) { "\\u%04x".format(it.value[0].code) } + "\""

private fun json(value: Any?): String = when (value) {
    null, is Number, is Boolean, is UTSJSONObject -> value.toString()
    is Collection<*> -> value.joinToString(",", "[", "]") { json(it) }
    else -> quote(value.toString())
}
