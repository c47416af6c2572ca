/*
 * Holds two non-null lists of Tags, hots and tags, each defaulting to empty.
 */
package com.talletor.ipole.bean

data class TagResultBean(
    var hots: List<Tags> = emptyList(),
    var tags: List<Tags> = emptyList()
)
