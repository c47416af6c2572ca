/*
 * Wraps a single T payload with a status code and a nullable message.
 */
package com.talletor.ipole.bean

data class BaseData<T>(
    var status: Int,
    var data: T,
    var msg: String?
)
