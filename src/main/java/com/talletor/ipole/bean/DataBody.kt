/*
 * A string-keyed map whose add stores a pair and returns the map itself, so calls can be chained.
 */
package com.talletor.ipole.bean

class DataBody : HashMap<String, Any>() {
    fun add(key: String, value: Any): DataBody {
        super.put(key, value)
        return this
    }
}
