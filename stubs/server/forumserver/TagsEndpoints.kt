// Tags and @users: tag detail, tag select and create, the @user picker.
package forumserver

object TagsEndpoints {
    fun register(server: ForumServer) = with(server) {
        // hot tags (most followers and posts first) and all tags, for the tag picker
        on("GET", "tag/getHot") { _, _ ->
            ok(mapOf("hots" to state.tags.sortedByDescending { it.followers.size + postsOf(it).size }.take(10).map { tags(it) },
                    "tags" to state.tags.map { tags(it) }))
        }
        // a tag's posts: "new" newest first, "top" most liked first
        on("GET", "tag/listTagPosts") { r, _ ->
            val posts = state.tags.firstOrNull { it.id == r.int("tagId") }?.let { postsOf(it) }.orEmpty()
            val sorted = if (r.str("type") == "top") posts.sortedByDescending { it.likes.size } else posts.sortedByDescending { it.id }
            ok(sorted.page(r).map { mapOf("id" to it.id, "userId" to it.userId, "goodsId" to 0,
                    "headPics" to it.pics.firstOrNull().orEmpty(), "morePic" to (it.pics.size > 1)) })
        }
        on("GET", "tag/{tagId}") { r, v ->
            val tag = state.tags.firstOrNull { it.id == v["tagId"]?.toIntOrNull() } ?: return@on fail("no such tag")
            val posts = postsOf(tag)
            // related tags: the other tags on this tag's posts
            val related = posts.flatMap { it.tagIds }.distinct().filter { it != tag.id }.mapNotNull { id -> state.tags.firstOrNull { it.id == id } }
            ok(mapOf("tag" to tag(tag), "headPic" to tag.headPic, "postNum" to posts.size, "fansNum" to tag.followers.size,
                    "tags" to related.map { tag(it) }, "isFollow" to if (r.user?.id in tag.followers) 1 else 0))
        }
        // follow (implement true) or unfollow a tag or a user
        on("GET", "follow", needsUser = true) { r, _ ->
            val me = r.user!!
            val follow = r.str("implement") == "true"
            val id = r.int("targetId")
            if (r.str("targetType") == "tag") {
                val tag = state.tags.firstOrNull { it.id == id } ?: return@on fail("no such tag")
                if (follow) tag.followers.add(me.id) else tag.followers.remove(me.id)
            } else {
                state.user(id) ?: return@on fail("no such user")
                if (follow) state.follows.add(me.id to id) else state.follows.remove(me.id to id)
            }
            ok(if (follow) "followed" else "unfollowed", if (follow) "followed" else "unfollowed")
        }
        // a new tag; a name that exists answers status 0 with that tag
        on("POST", "tag/addTag", needsUser = true) { r, _ ->
            val name = r.str("name")?.trim().orEmpty()
            if (name.isEmpty()) return@on fail("please enter a tag name", 2)
            state.tags.firstOrNull { it.name == name }?.let { return@on fail("tag exists", 0, tags(it)) }
            ok(tags(Tag(state.newId(), name, r.user!!.id).also { state.tags.add(it) }))
        }
        // users to mention, by keyword, the signed-in user left out
        on("GET", "msg/atUser", needsUser = true) { r, _ ->
            val word = r.str("keyword").orEmpty()
            ok(state.users.filter { it != r.user && it.name.contains(word, ignoreCase = true) }.page(r).map {
                mapOf("userId" to it.id, "userName" to it.name, "headPic" to it.headPic, "desc" to it.description)
            })
        }
    }

    private fun ForumServer.postsOf(tag: Tag) = state.posts.filter { tag.id in it.tagIds }
    private fun tag(t: Tag) = mapOf("tagId" to t.id, "name" to t.name, "userId" to t.userId)
    private fun tags(t: Tag) = mapOf("id" to t.id, "name" to t.name, "userId" to t.userId, "headPic" to t.headPic)
}
