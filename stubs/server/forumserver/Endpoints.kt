// Endpoints of the forum server stand-in (see ForumServer.kt), grouped by the jobs that call them.
package forumserver

object Endpoints {
    fun register(server: ForumServer) = with(server) {
        // uploaded files, served back
        on("GET", "uploads/{name}") { _, v -> state.uploads["uploads/" + v["name"]] ?: fail("no such file", 404) }
        // start-up and main screen
        on("POST", "user/version") { _, _ -> ok(state.version) }
        on("GET", "msg/unread") { r, _ -> ok(mapOf("newMsg" to state.messages.any { it.toUserId == r.user?.id && !it.read })) }
        on("GET", "user/home") { r, _ ->
            val me = r.user
            val followed = state.users.filter { me != null && (me.id to it.id) in state.follows }
            val others = state.users.filter { it != me && it !in followed }
            ok(mapOf("follow" to (listOfNotNull(me) + followed).map { homeUser(it, me) },
                    "recommend" to others.map { homeUser(it, me) },
                    "logged" to if (me != null) 1 else 0))
        }
        on("GET", "post/home") { r, _ ->
            ok(state.posts.sortedByDescending { it.id }.page(r).map { post ->
                val author = state.users.first { it.id == post.userId }
                mapOf("postId" to post.id, "userId" to post.userId, "userName" to author.name, "headPic" to post.pics.firstOrNull().orEmpty(),
                        "userheadPic" to author.headPic, "desc" to post.desc, "likeCount" to post.likes.size,
                        "state" to if (r.user?.id in post.likes) 1 else 0)
            })
        }
    }

    private fun ForumServer.homeUser(user: Account, me: Account?) = mapOf(
            "userId" to user.id, "userName" to user.name, "headPic" to user.headPic, "desc" to user.description,
            "num" to state.posts.count { it.userId == user.id },
            "hasFollowed" to (me != null && (me.id to user.id) in state.follows))
}
