/*
 * Groups search results into articles, posts and topics; each list is nullable but defaults to
 * empty.
 */
package com.talletor.ipole.bean

data class SearchBean(
        //文章
        var fashions: List<Fashion>? = listOf(),
        //帖子
        var postVos: List<SearchPost>? = listOf(),
        //话题
        var tags: List<SearchTag>? = listOf()
)
