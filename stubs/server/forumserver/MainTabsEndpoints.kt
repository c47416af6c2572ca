// Main tabs: home feed, update check, recommended users, discover (specials, friends), search tab,
// keyword search with its history; the likes, dislikes and collects of posts these lists show.
package forumserver

/** A saved search of a user (search/history): the picked user, post, tag or goods. */
class SearchEntry(val id: Int, val userId: Int, val targetId: Int, val targetType: String, val keyword: String) {
    val created = System.currentTimeMillis()
}

object MainTabsEndpoints {
    fun register(server: ForumServer) = with(server) {
        // start-up and main screen
        on("POST", "user/version") { _, _ -> ok(state.version) }
        on("GET", "msg/unread") { r, _ -> ok(mapOf("newMsg" to state.messages.any { it.toUserId == r.user?.id && !it.read })) }
        // the app puts the signed-in user first itself; follow holds the followed users only
        on("GET", "user/home") { r, _ ->
            val me = r.user
            val followed = state.users.filter { me != null && (me.id to it.id) in state.follows }
            ok(mapOf("follow" to followed.map { homeUser(it, me) }, "recommend" to recommended(me).map { homeUser(it, me) },
                    "logged" to if (me != null) 1 else 0))
        }
        on("GET", "user/home/more") { r, _ -> ok(recommended(r.user).map { homeUser(it, r.user) }) }
        on("GET", "post/home") { r, _ ->
            ok(state.posts.sortedByDescending { it.id }.page(r).map { post ->
                val author = author(post)
                mapOf("postId" to post.id, "userId" to post.userId, "userName" to author.name, "headPic" to post.pics.firstOrNull().orEmpty(),
                        "userheadPic" to author.headPic, "desc" to post.desc, "likeCount" to post.likes.size,
                        "state" to if (r.user?.id in post.likes) 1 else 0, "commonFriends" to commonFollows(r.user, author))
            })
        }
        // like / dislike (implement true) or take it back; one cancels the other
        for (op in listOf("like", "unLike")) on("POST", "post/{postId}/$op", needsUser = true) { r, v ->
            val post = state.posts.firstOrNull { it.id == v["postId"]?.toIntOrNull() } ?: return@on fail("no such post")
            val me = r.user!!.id
            val (mine, other) = if (op == "like") post.likes to post.unLikes else post.unLikes to post.likes
            if (r.str("implement") == "true") {
                mine.add(me); other.remove(me); state.notify(post.userId, me, op, post.id)
            } else mine.remove(me)
            ok(mapOf("likeCount" to post.likes.size, "unLikeCount" to post.unLikes.size))
        }
        on("POST", "post/{postId}/collect", needsUser = true) { r, v ->
            val post = state.posts.firstOrNull { it.id == v["postId"]?.toIntOrNull() } ?: return@on fail("no such post")
            if (r.str("implement") == "true") post.collects.add(r.user!!.id) else post.collects.remove(r.user!!.id)
            ok()
        }
        // discover: specials and the share activity from the data file; posts of and liked by followed users
        on("GET", "goods/banner") { r, _ -> ok(state.data.getAsJsonArray("banners").toList().page(r)) }
        on("GET", "share/showActivity") { _, _ -> ok(state.data.getAsJsonArray("activities")) }
        on("GET", "post/friend", needsUser = true) { r, _ ->
            val me = r.user!!
            val friends = state.users.filter { (me.id to it.id) in state.follows }.map { it.id }.toSet()
            ok(state.posts.filter { it.userId in friends || it.likes.any { l -> l in friends } }.sortedByDescending { it.id }.page(r).map { post ->
                val author = author(post)
                mapOf("postId" to post.id, "userId" to post.userId, "userName" to author.name, "userHeadPic" to author.headPic,
                        "desc" to post.desc, "picList" to post.pics.map { mapOf("path" to it, "width" to 100, "height" to 100) },
                        "tags" to state.tags.filter { it.id in post.tagIds }.map { mapOf("id" to it.id, "name" to it.name, "userId" to it.userId) },
                        "friendName" to if (post.userId in friends) "" else state.user(post.likes.first { it in friends })!!.name,
                        "likeCount" to post.likes.size, "unLikeCount" to post.unLikes.size, "liked" to (me.id in post.likes),
                        "unLiked" to (me.id in post.unLikes), "collected" to (me.id in post.collects),
                        "replyCount" to state.replies.count { it.postId == post.id }, "updated" to post.created)
            })
        }
        // search tab: tags, tag communities with their posts, recommended posts
        on("GET", "search/homeTag") { r, _ ->
            ok(state.tags.page(r).map { mapOf("id" to it.id, "name" to it.name, "headPic" to it.headPic, "userId" to it.userId, "type" to 1) })
        }
        on("GET", "search/homePopular") { r, _ ->
            ok(state.tags.sortedByDescending { t -> state.posts.count { t.id in it.tagIds } }.page(r).map { t ->
                val posts = state.posts.filter { t.id in it.tagIds }
                mapOf("id" to t.id, "name" to t.name, "userId" to t.userId, "headPic" to t.headPic, "type" to 1,
                        "fansNum" to t.followers.size, "isFollow" to if (r.user?.id in t.followers) 1 else 0, "postNum" to posts.size,
                        "postVos" to posts.take(4).map { mapOf("id" to it.id, "headPics" to it.pics.firstOrNull().orEmpty(), "morePic" to (it.pics.size > 1)) })
            })
        }
        on("GET", "search/homeRecommend") { r, _ ->
            ok(state.posts.sortedByDescending { it.likes.size }.page(r).map { post ->
                val author = author(post)
                mapOf("id" to post.id, "userId" to post.userId, "userName" to author.name, "userheadPic" to author.headPic,
                        "desc" to post.desc, "headPic" to post.pics.firstOrNull().orEmpty(), "morePic" to (post.pics.size > 1),
                        "likeCount" to post.likes.size, "liked" to (r.user?.id in post.likes), "width" to 100, "height" to 100,
                        "commentCount" to state.replies.count { it.postId == post.id }, "updated" to post.created,
                        "tags" to state.tags.filter { it.id in post.tagIds }.map { mapOf("tagId" to it.id, "name" to it.name) })
            })
        }
        // keyword search: recommended users and the user's history; results by type
        on("GET", "search/frame") { r, _ ->
            val me = r.user
            ok(mapOf("users" to recommended(me).take(5).map { mapOf("id" to it.id, "name" to it.name, "headPic" to it.headPic, "description" to it.description) },
                    "searchRecords" to state.searches.filter { it.userId == me?.id }.sortedByDescending { it.id }.map { s ->
                        val name = when (s.targetType) {
                            "user" -> state.user(s.targetId)?.name
                            "tag" -> state.tags.firstOrNull { it.id == s.targetId }?.name
                            else -> state.posts.firstOrNull { it.id == s.targetId }?.desc
                        }
                        mapOf("id" to s.id, "targetId" to s.targetId, "targetType" to s.targetType, "keyword" to s.keyword,
                                "targetName" to name.orEmpty(), "created" to s.created)
                    }))
        }
        on("GET", "search/type") { r, _ ->
            val word = r.str("keyWord").orEmpty()
            val type = r.str("type")
            fun wants(t: String) = type == t || type == "all"
            ok(mapOf(
                    "userVos" to if (!wants("user")) null else state.users.filter { it.name.contains(word, true) }.page(r)
                            .map { mapOf("id" to it.id, "authorId" to it.authorId, "name" to it.name, "headPic" to it.headPic, "description" to it.description) },
                    "postVos" to if (!wants("post")) null else state.posts.filter { it.desc.contains(word, true) }.page(r)
                            .map { mapOf("id" to it.id, "title" to it.desc, "desc" to it.desc, "headPics" to it.pics.firstOrNull().orEmpty(), "userName" to author(it).name) },
                    "tags" to if (!wants("tag")) null else state.tags.filter { it.name.contains(word, true) }.page(r).map { t ->
                        mapOf("id" to t.id, "name" to t.name, "userId" to t.userId, "headPic" to t.headPic, "type" to 1,
                                "postNum" to state.posts.count { t.id in it.tagIds })
                    },
                    "goods" to if (!wants("goods")) null else state.data.getAsJsonArray("goods").map { it.asJsonObject }
                            .filter { it.get("title").asString.contains(word, true) }.page(r).map { g ->
                        mapOf("id" to g.get("id").asInt, "goodsId" to g.get("id").asInt, "title" to g.get("title").asString, "desc" to g.get("desc").asString,
                                "headPics" to g.getAsJsonArray("headPictures").firstOrNull()?.asJsonObject?.get("path")?.asString.orEmpty())
                    }))
        }
        on("POST", "search/history", needsUser = true) { r, _ ->
            state.searches.add(SearchEntry(state.newId(), r.user!!.id, r.int("targetId"), r.str("targetType").orEmpty(), r.str("keyword").orEmpty()))
            ok("saved")
        }
        on("GET", "search/delete", needsUser = true) { r, _ ->
            if (state.searches.removeIf { it.id == r.int("historyId") && it.userId == r.user!!.id }) ok(null, "deleted") else fail("no such record")
        }
    }

    private fun ForumServer.author(post: Post) = state.user(post.userId)!!

    /** Everyone but the user and those the user follows. */
    private fun ForumServer.recommended(me: Account?) =
            state.users.filter { it != me && (me == null || (me.id to it.id) !in state.follows) }

    /** The users whom [me] follows and who follow [user]. */
    private fun ForumServer.commonFollows(me: Account?, user: Account) =
            state.users.count { me != null && (me.id to it.id) in state.follows && (it.id to user.id) in state.follows }

    private fun ForumServer.homeUser(user: Account, me: Account?) = mapOf(
            "userId" to user.id, "authorId" to user.authorId, "userName" to user.name, "headPic" to user.headPic, "desc" to user.description,
            "num" to commonFollows(me, user),
            "hasFollowed" to (me != null && (me.id to user.id) in state.follows))
}
