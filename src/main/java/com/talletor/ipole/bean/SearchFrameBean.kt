/*
 * Holds search records and the listed users; both lists default to null rather than empty.
 */
package com.talletor.ipole.bean

data class SearchFrameBean(
        var searchRecords: List<SearchRecord>? = null,
        var users: List<SearchUser>? = null//名人
)
