/*
 * Wraps a nullable list of T with a status code and a nullable message.
 */
package com.talletor.ipole.bean

data class BaseListData<T>(
    var status: Int,
    var data: List<T>?,
    var msg: String?
)
