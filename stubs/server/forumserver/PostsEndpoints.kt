// Posts: publish and edit, delete, detail (similar, recommended), replies and their likes, the comment
// thread of a message, names to users and tags, reports.
package forumserver

/** A report (user/accusation) of a post or reply: the reasons chosen, "1,3". */
class Accusation(val userId: Int, val targetType: String, val targetId: Int, val aimIds: String)

object PostsEndpoints {
    fun register(server: ForumServer) = with(server) {
        // new post, or the edit of an own post when postId names one
        on("POST", "post/addPost", needsUser = true) { r, _ ->
            val me = r.user!!
            val pics = r.str("headPics").orEmpty().split(',').filter { it.isNotBlank() }
            val old = state.posts.firstOrNull { it.id == r.int("postId") && it.userId == me.id }
            val post = old?.also { it.desc = r.str("desc").orEmpty(); it.pics = pics }
                    ?: Post(state.newId(), me.id, r.str("desc").orEmpty(), pics).also { state.posts.add(it) }
            post.tagIds.clear(); post.tagIds.addAll(r.ids("tagIds"))
            val newAts = r.ids("atIds").filter { it !in post.atIds }
            post.atIds.clear(); post.atIds.addAll(r.ids("atIds"))
            newAts.forEach { state.notify(it, me.id, "at", post.id) }
            ok(pubPost(post))
        }
        on("POST", "post/deletePost", needsUser = true) { r, _ ->
            val post = state.posts.firstOrNull { it.id == r.int("postId") && it.userId == r.user!!.id } ?: return@on fail("no such post")
            state.posts.remove(post)
            state.replies.removeIf { it.postId == post.id }
            ok(pubPost(post).plus("status" to 0))
        }
        // other posts sharing a tag; the author's other posts
        on("GET", "post/similar") { r, _ ->
            val post = state.posts.firstOrNull { it.id == r.int("postId") } ?: return@on fail("no such post")
            ok(state.posts.filter { it != post && it.tagIds.any { t -> t in post.tagIds } }.map { little(it) })
        }
        on("GET", "post/recommend") { r, _ ->
            ok(state.posts.filter { it.userId == r.int("userId") && it.id != r.int("postId") }.sortedByDescending { it.id }.map { little(it) })
        }
        // the thread a message leads to: the comment holding replyId first
        on("GET", "post/postAtDesc") { r, _ ->
            val post = state.posts.firstOrNull { it.id == r.int("postId") } ?: return@on fail("no such post")
            ok(detail(post, r.user) + mapOf("users" to likers(post).map { user(it) },
                    "replyListVos" to comments(post, r.int("replyId")).page(r).map { comment(it, r.user) }))
        }
        on("GET", "post/{postId}") { r, v ->
            val post = state.posts.firstOrNull { it.id == v["postId"]?.toIntOrNull() } ?: return@on fail("no such post")
            ok(detail(post, r.user) + mapOf("users" to likers(post).map { mapOf("userId" to it.id, "name" to it.name, "headPic" to it.headPic) },
                    "postReplyList" to comments(post, 0).take(3).map { c ->
                        comment(c, r.user).minus("headPic").plus("userHeadPic" to author(c).headPic) }))
        }
        // replies: parentId 0 comments the post, else answers a comment or a reply
        on("POST", "post/addReply", needsUser = true) { r, _ ->
            val me = r.user!!
            val post = state.posts.firstOrNull { it.id == r.int("postId") } ?: return@on fail("no such post")
            val parent = state.replies.firstOrNull { it.id == r.int("parentId") }
            val reply = Reply(state.newId(), post.id, me.id, r.str("content").orEmpty(), parent?.id ?: 0)
            reply.atIds.addAll(r.ids("atIds"))
            state.replies.add(reply)
            state.notify(parent?.userId ?: post.userId, me.id, "reply", post.id, reply.id)
            reply.atIds.forEach { state.notify(it, me.id, "at", post.id, reply.id) }
            ok(mapOf("id" to reply.id, "postId" to post.id, "userId" to me.id, "content" to reply.content, "parentId" to reply.parentId,
                    "anonym" to false, "status" to 1, "starLevel" to 0, "commentNum" to state.replies.count { it.postId == post.id }))
        }
        on("GET", "post/{postId}/listReply") { r, v ->
            val post = state.posts.firstOrNull { it.id == v["postId"]?.toIntOrNull() } ?: return@on fail("no such post")
            ok(comments(post, r.int("replyId")).page(r).map { comment(it, r.user) })
        }
        for (op in listOf("replyLike", "replyUnLike")) on("POST", "post/{replyId}/$op", needsUser = true) { r, v ->
            val reply = state.replies.firstOrNull { it.id == v["replyId"]?.toIntOrNull() } ?: return@on fail("no such reply")
            val me = r.user!!.id
            val (mine, other) = if (op == "replyLike") reply.likes to reply.unLikes else reply.unLikes to reply.likes
            if (r.str("implement") == "true") { mine.add(me); other.remove(me) } else mine.remove(me)
            ok(mapOf("likeCount" to reply.likes.size, "unLikeCount" to reply.unLikes.size))
        }
        on("POST", "post/del/reply", needsUser = true) { r, _ ->
            val reply = state.replies.firstOrNull { it.id == r.int("id") && it.userId == r.user!!.id } ?: return@on fail("no such reply")
            val gone = HashSet<Int>().apply { add(reply.id) }
            while (state.replies.removeIf { it.id in gone }) state.replies.filter { it.parentId in gone }.forEach { gone.add(it.id) }
            ok()
        }
        // names typed after @ and # to accounts and tags
        on("POST", "user/getUserByName") { r, _ ->
            val names = r.body.getAsJsonArray("names")?.map { it.asString }.orEmpty()
            ok(state.users.filter { it.name in names }.map { mapOf("id" to it.id, "name" to it.name, "headPic" to it.headPic) })
        }
        on("POST", "tag/getTagByName") { r, _ ->
            val names = r.body.getAsJsonArray("tagNames")?.map { it.asString }.orEmpty()
            ok(state.tags.filter { it.name in names }.map { mapOf("id" to it.id, "name" to it.name, "userId" to it.userId, "headPic" to it.headPic) })
        }
        on("POST", "user/accusation", needsUser = true) { r, _ ->
            if (r.str("aimIds").isNullOrEmpty()) return@on fail("choose a reason")
            state.accusations.add(Accusation(r.user!!.id, r.str("targetType").orEmpty(), r.int("targetId"), r.str("aimIds")!!))
            ok("Thanks, the report was sent")
        }
    }

    private fun Request.ids(name: String) = body.getAsJsonArray(name)?.map { it.asInt }?.filter { it > 0 }.orEmpty()

    /** Uploaded pictures are kept as uploads/<name>; the app gets them as full URLs. */
    private fun ForumServer.url(path: String) = if (path.startsWith("http")) path else "http://127.0.0.1:$port/$path"

    private fun ForumServer.author(post: Post) = state.user(post.userId)!!
    private fun ForumServer.author(reply: Reply) = state.user(reply.userId)!!
    private fun ForumServer.likers(post: Post) = post.likes.mapNotNull { state.user(it) }
    private fun user(a: Account) = mapOf("id" to a.id, "name" to a.name, "headPic" to a.headPic, "description" to a.description, "sex" to a.sex)
    private fun likeState(me: Account?, likes: Set<Int>, unLikes: Set<Int>) = when (me?.id) { in likes -> 1; in unLikes -> 2; else -> 0 }

    private fun ForumServer.pubPost(post: Post) = mapOf("postId" to post.id, "userId" to post.userId, "desc" to post.desc,
            "headPics" to post.pics.joinToString(",") { url(it) }, "status" to post.status, "atIds" to post.atIds, "tagIds" to post.tagIds)

    private fun ForumServer.little(post: Post) = mapOf("postId" to post.id, "userId" to post.userId, "headPics" to post.pics.firstOrNull()?.let { url(it) }.orEmpty())

    /** The fields PostDetailBean and PostDetailNewBean share. */
    private fun ForumServer.detail(post: Post, me: Account?): Map<String, Any?> {
        val author = author(post)
        return mapOf("post" to mapOf("id" to post.id, "userId" to post.userId, "desc" to post.desc, "status" to post.status,
                "headPics" to post.pics.joinToString(",") { url(it) }, "created" to post.created, "updated" to post.created,
                "headPictures" to post.pics.map { mapOf("path" to url(it), "width" to 1, "height" to 1) }, "user" to user(author)),
                "ats" to post.atIds.mapNotNull { state.user(it) }.map { mapOf("userId" to it.id, "userName" to it.name) },
                "tags" to post.tagIds.mapNotNull { id -> state.tags.firstOrNull { it.id == id } }
                        .map { mapOf("id" to it.id, "name" to it.name, "userId" to it.userId, "headPic" to it.headPic) },
                "likeCount" to post.likes.size, "unLikeCount" to post.unLikes.size, "state" to likeState(me, post.likes, post.unLikes),
                "collectCount" to post.collects.size, "isCollected" to if (me?.id in post.collects) 1 else 0,
                "isFollowed" to if (me != null && (me.id to post.userId) in state.follows) 1 else 0,
                "commentCount" to state.replies.count { it.postId == post.id }, "shareCount" to 0)
    }

    /** The post's comments (parentId 0), newest first; the one holding [replyId] first of all. */
    private fun ForumServer.comments(post: Post, replyId: Int): List<Reply> {
        val all = state.replies.filter { it.postId == post.id && it.parentId == 0 }.sortedByDescending { it.id }
        val open = state.replies.firstOrNull { it.id == replyId }?.let { root(it) }
        return if (open == null) all else listOf(open) + all.filter { it != open }
    }

    private fun ForumServer.root(reply: Reply): Reply =
            state.replies.firstOrNull { it.id == reply.parentId }?.let { root(it) } ?: reply

    private fun ForumServer.comment(c: Reply, me: Account?): Map<String, Any?> {
        val answers = state.replies.filter { it != c && root(it) == c }.sortedBy { it.id }
        return reply(c, me) + mapOf("replyCount" to answers.size, "replys" to answers.map { reply(it, me) })
    }

    private fun ForumServer.reply(x: Reply, me: Account?): Map<String, Any?> {
        val author = author(x)
        return mapOf("id" to x.id, "postId" to x.postId, "parentId" to x.parentId, "userId" to x.userId, "userName" to author.name,
                "headPic" to author.headPic, "content" to x.content, "created" to x.created, "anonym" to false, "status" to 1,
                "starLevel" to 0, "likeCount" to x.likes.size, "unLikeCount" to x.unLikes.size, "state" to likeState(me, x.likes, x.unLikes),
                "ats" to x.atIds.mapNotNull { state.user(it) }.map { mapOf("userId" to it.id, "userName" to it.name) })
    }
}
