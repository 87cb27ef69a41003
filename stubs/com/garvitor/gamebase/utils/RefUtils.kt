// Stand-in for the maker's base library com.garvitor.gamebase, which no registry serves:
// only the members that sepservice calls.
package com.garvitor.gamebase.utils

object RefUtils {
    /** Reads a field declared by the object's class, private ones included. */
    fun getFieldValue(obj: Any, fieldName: String): Any? {
        val field = obj.javaClass.getDeclaredField(fieldName)
        field.isAccessible = true
        return field.get(obj)
    }
}
