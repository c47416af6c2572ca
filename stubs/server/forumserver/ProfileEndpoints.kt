// Profile, shop, follow and goods endpoints of the forum server stand-in: own page, edit profile,
// collections, user/author pages, fans and follows, product detail and product comments.
package forumserver

import com.google.gson.JsonObject

object ProfileEndpoints {
    fun register(server: ForumServer) = with(server) {
        // own page and edit profile
        on("GET", "user/{id}/homePage", needsUser = true) { r, v ->
            val user = state.user(v["id"]!!.toInt()) ?: return@on fail("no such user")
            ok(mapOf("fansNum" to fans(user.id).size, "iFollows" to state.follows.count { it.first == user.id },
                    "isFollow" to ((r.user!!.id to user.id) in state.follows), "postNum" to postsOf(user.id).size,
                    "tags" to user.tagIds.mapNotNull { id -> state.tags.firstOrNull { it.id == id } }.map { tag(it) },
                    "user" to mapOf("id" to user.id, "authorId" to 0, "name" to user.name, "headPic" to user.headPic,
                            "description" to user.description, "email" to user.email, "mobile" to user.mobile,
                            "sex" to user.sex, "url" to user.url)))
        }
        on("POST", "user/check") { r, _ ->
            // by mobile: 1 not registered yet, 5 registered
            r.str("mobile")?.let { m -> return@on if (state.users.any { it.mobile == m }) fail("registered", 5, "This phone number is already registered") else ok("") }
            r.str("mobile")?.let { m -> // registration wants 1 for a free number, the password reset 5 for a known one
                return@on if (state.users.any { it.mobile == m }) fail("registered", 5, "The number $m is registered") else ok(m)
            }
            val name = r.str("name") ?: return@on ok("")
            when {
                name.isBlank() -> fail("empty name", data = "The name is empty")
                state.users.any { it.name == name && it != r.user } -> fail("name taken", data = "The name $name is taken")
                else -> ok(name)
            }
        }
        on("POST", "user/updateUser", needsUser = true) { r, _ ->
            val me = r.user!!
            me.name = r.str("name") ?: me.name
            me.description = r.str("description") ?: me.description
            me.email = r.str("email") ?: me.email
            me.url = r.str("url") ?: me.url
            me.headPic = r.str("headPic") ?: me.headPic
            me.sex = r.int("sex", me.sex)
            r.body.getAsJsonArray("tagIds")?.let { ids -> me.tagIds.clear(); ids.forEach { me.tagIds.add(it.asInt) } }
            ok(mapOf("userId" to me.id, "headPic" to me.headPic, "name" to me.name))
        }
        on("POST", "user/complete", needsUser = true) { r, _ ->
            val me = r.user!!
            r.str("headPic")?.let { me.headPic = it }
            r.str("name")?.let { me.name = it }
            r.body.getAsJsonArray("tagIds")?.let { ids -> me.tagIds.clear(); ids.forEach { me.tagIds.add(it.asInt) } }
            me.completed = true
            r.body.getAsJsonArray("tagIds")?.let { ids -> me.tagIds.clear(); ids.forEach { me.tagIds.add(it.asInt) }; me.completed = true }
            ok(mapOf("id" to me.id, "name" to me.name, "headPic" to me.headPic, "token" to me.token, "mobile" to me.mobile))
        }
        on("POST", "pics", needsUser = true) { r, _ ->
            val boundary = "--" + r.contentType.substringAfter("boundary=").trim('"')
            val text = String(r.raw, Charsets.ISO_8859_1)
            val urls = text.split(boundary).filter { it.contains("filename=") }.map { part ->
                val name = part.substringAfter("filename=\"").substringBefore('"')
                val url = "uploads/${state.newId()}-$name"
                state.uploads[url] = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
                url
            }
            if (urls.isEmpty()) fail("no picture") else ok(urls.joinToString(","))
        }
        // collections
        on("GET", "post/collection", needsUser = true) { r, _ ->
            val me = r.user!!
            val all = state.posts.filter { me.id in it.collects && it.status == 1 }.map {
                mapOf("postId" to it.id, "goodsId" to 0, "headPic" to it.pics.firstOrNull().orEmpty(), "morePic" to (it.pics.size > 1))
            } + me.collectedGoods.mapNotNull { goods(it) }.map {
                mapOf("postId" to 0, "goodsId" to it.int("id"), "headPic" to pics(it).firstOrNull().orEmpty(), "morePic" to (pics(it).size > 1))
            }
            ok(mapOf("list" to all.page(r), "count" to all.size))
        }
        on("POST", "post/delete/collect", needsUser = true) { r, _ ->
            val ids = r.body.getAsJsonArray("ids")?.map { it.asInt }.orEmpty()
            state.posts.filter { it.id in ids }.forEach { it.collects.remove(r.user!!.id) }
            ok()
        }
        // user and author pages
        on("GET", "user/{id}") { r, v ->
            val user = state.user(v["id"]!!.toInt()) ?: return@on fail("no such user")
            ok(shopUser(user.id, user.id, user.name, user.headPic, user.description, user.url, user.tagIds, r.user))
        }
        on("GET", "author/{id}") { r, v ->
            val a = author(v["id"]!!.toInt()) ?: return@on fail("no such author")
            ok(shopUser(a.int("id"), a.int("userId"), a.str("name"), a.str("headPic"), "", "", emptySet(), r.user))
        }
        on("GET", "post/list/byUser/{id}") { r, v -> ok(postsOf(v["id"]!!.toInt()).page(r).map { byAuthor(it, r.user) }) }
        on("GET", "post/list/byAuthor/{id}") { r, v ->
            ok(postsOf(author(v["id"]!!.toInt())?.int("userId") ?: -1).page(r).map { byAuthor(it, r.user) })
        }
        on("GET", "goods/list/byAuthor/{id}") { r, v ->
            ok(allGoods().filter { it.int("authorId") == v["id"]!!.toInt() }.page(r).map {
                mapOf("goodsId" to it.int("id"), "title" to it.str("title"), "desc" to it.str("desc"),
                        "headPic" to pics(it).firstOrNull().orEmpty(), "price" to it.get("price").asDouble, "tags" to emptyList<Any>())
            })
        }
        // fans, follows, blacklist
        // GET follow (follow/unfollow a user or tag) is in TagsEndpoints
        on("GET", "follow/search") { r, _ ->
            val key = r.q("keyword").orEmpty()
            val people = if (r.q("targetId") != null) {
                val id = r.int("targetId")
                if (r.q("targetType") == "tag") state.tags.firstOrNull { it.id == id }?.followers?.toList().orEmpty() else fans(id)
            } else state.follows.filter { it.first == r.int("userId") }.map { it.second }.sorted()
            ok(people.mapNotNull { state.user(it) }.filter { it.name.contains(key) }.page(r).map {
                mapOf("id" to it.id, "name" to it.name, "headPic" to it.headPic, "desc" to it.description,
                        "postNum" to postsOf(it.id).size, "hasFollowed" to (r.user != null && (r.user.id to it.id) in state.follows))
            })
        }
        on("GET", "follow/tag") { r, _ ->
            val uid = r.int("userId")
            ok(state.tags.filter { uid in it.followers && it.name.contains(r.q("keyword").orEmpty()) }.page(r).map {
                mapOf("id" to it.id, "name" to it.name, "headPic" to it.headPic, "desc" to "",
                        "postNum" to state.posts.count { p -> it.id in p.tagIds }, "hasFollowed" to (r.user?.id in it.followers))
            })
        }
        on("POST", "blacklist/add", needsUser = true) { r, _ ->
            val id = r.int("targetId")
            state.user(id) ?: return@on fail("no such user")
            r.user!!.blacklist.add(id)
            state.follows.remove(r.user.id to id)
            ok("Added to the blacklist", "Added to the blacklist")
        }
        // goods: detail, recommended and similar, like, unlike, collect, comments
        on("GET", "goods/recommend") { r, _ ->
            ok(allGoods().filter { it.int("authorId") == r.int("author_id") && it.int("id") != r.int("goods_id") }.map { little(it) })
        }
        on("GET", "goods/similar") { r, _ -> ok(allGoods().filter { it.int("categoryId") == r.int("category_id") }.map { little(it) }) }
        on("GET", "goods/listComments") { r, _ ->
            val gid = r.int("goodsId")
            ok(state.goodsComments.filter { it.postId == gid && it.parentId == 0 }.sortedByDescending { it.id }.page(r).map { c ->
                comment(c, r.user) + mapOf("goodsCommentReplyList" to state.goodsComments.filter { it.parentId == c.id }.map { comment(it, r.user) },
                        "replyCount" to state.goodsComments.count { it.parentId == c.id }, "isOpen" to false)
            })
        }
        on("POST", "goods/addComment", needsUser = true) { r, _ ->
            val gid = r.int("goodsId")
            goods(gid) ?: return@on fail("no such goods")
            val text = r.str("content").orEmpty().trim()
            if (text.isEmpty()) return@on fail("empty comment")
            val c = Reply(state.newId(), gid, r.user!!.id, text, r.int("parentId")).also { state.goodsComments.add(it) }
            ok(mapOf("id" to c.id, "goodsId" to gid, "userId" to c.userId, "content" to text, "parentId" to c.parentId,
                    "anonym" to false, "starLevel" to r.int("starLevel")), "Comment sent")
        }
        on("POST", "goods/{g}/{c}/commentLike", needsUser = true) { r, v -> rate(r, v, true) }
        on("POST", "goods/{g}/{c}/commentUnLike", needsUser = true) { r, v -> rate(r, v, false) }
        on("POST", "goods/{id}/like", needsUser = true) { r, v -> like(r, v["id"]!!.toInt(), true) }
        on("POST", "goods/{id}/unlike", needsUser = true) { r, v -> like(r, v["id"]!!.toInt(), false) }
        on("POST", "goods/{id}/collect", needsUser = true) { r, v ->
            val gid = v["id"]!!.toInt()
            goods(gid) ?: return@on fail("no such goods")
            val on = r.body.get("implement")?.asBoolean ?: false
            if (on) r.user!!.collectedGoods.add(gid) else r.user!!.collectedGoods.remove(gid)
            ok(mapOf("goodsId" to gid, "userId" to r.user.id, "op" to if (on) "collect" else "cancel"))
        }
        on("GET", "goods/{id}") { r, v ->
            val g = goods(v["id"]!!.toString().toIntOrNull() ?: -1) ?: return@on fail("no such goods")
            val gid = g.int("id")
            val me = r.user?.id ?: 0
            val comments = state.goodsComments.filter { it.postId == gid }
            ok(mapOf("goods" to g.deepCopy().also { it.add("author", author(g.int("authorId"))) },
                    "goodsCommentList" to comments.filter { it.parentId == 0 }.sortedByDescending { it.id }.take(3).map {
                        comment(it, r.user) + mapOf("replyCount" to comments.count { c -> c.parentId == it.id })
                    },
                    "commentCount" to comments.size, "likeCount" to state.goodsLikes.count { it.second == gid },
                    "unLikeCount" to state.goodsUnLikes.count { it.second == gid }, "shareCount" to 0,
                    "collectCount" to state.users.count { gid in it.collectedGoods },
                    "isCollected" to if (r.user?.collectedGoods?.contains(gid) == true) 1 else 0,
                    "isFollowed" to if ((me to g.int("authorId")) in state.follows) 1 else 0,
                    "state" to when { (me to gid) in state.goodsLikes -> 1; (me to gid) in state.goodsUnLikes -> 2; else -> 0 }))
        }
    }

    private fun JsonObject.int(name: String) = get(name)?.takeIf { !it.isJsonNull }?.asInt ?: 0
    private fun JsonObject.str(name: String) = get(name)?.takeIf { !it.isJsonNull }?.asString ?: ""

    private fun ForumServer.allGoods() = state.data.getAsJsonArray("goods")?.map { it.asJsonObject }.orEmpty()
    private fun ForumServer.goods(id: Int) = allGoods().firstOrNull { it.int("id") == id }
    private fun ForumServer.author(id: Int) = state.data.getAsJsonArray("authors")?.map { it.asJsonObject }?.firstOrNull { it.int("id") == id }
    private fun pics(g: JsonObject) = g.getAsJsonArray("headPictures")?.map { it.asJsonObject.str("path") }.orEmpty()
    private fun little(g: JsonObject) = mapOf("id" to g.int("id"), "authorId" to g.int("authorId"), "headPics" to pics(g).joinToString(","))

    private fun ForumServer.fans(userId: Int) = state.follows.filter { it.second == userId }.map { it.first }.sorted()
    private fun ForumServer.postsOf(userId: Int) = state.posts.filter { it.userId == userId && it.status == 1 }.sortedByDescending { it.id }

    private fun ForumServer.tag(t: Tag) = mapOf("id" to t.id, "name" to t.name, "userId" to t.userId, "headPic" to t.headPic, "selected" to false)

    private fun ForumServer.shopUser(id: Int, userId: Int, name: String, headPic: String, desc: String, url: String,
                                     tagIds: Set<Int>, me: Account?) = mapOf(
            "id" to id, "userId" to userId, "name" to name, "headPic" to headPic, "desc" to desc, "url" to url,
            "tags" to tagIds.mapNotNull { t -> state.tags.firstOrNull { it.id == t } }.map { tag(it) },
            "postNum" to postsOf(userId).size, "fansNum" to fans(userId).size,
            "followNum" to state.follows.count { it.first == userId },
            "hasFollowed" to (me != null && (me.id to userId) in state.follows), "newPost" to false)

    private fun ForumServer.byAuthor(p: Post, me: Account?): Map<String, Any?> {
        val user = state.user(p.userId)
        return mapOf("postId" to p.id, "goodsId" to 0, "userName" to user?.name, "userHeadPic" to user?.headPic, "desc" to p.desc,
                "picList" to p.pics.map { mapOf("width" to 800, "height" to 800, "path" to it) }, "morePic" to (p.pics.size > 1),
                "likeCount" to p.likes.size, "unLikeCount" to p.unLikes.size, "liked" to (me?.id in p.likes),
                "unLiked" to (me?.id in p.unLikes), "collected" to (me?.id in p.collects),
                "commentCount" to state.replies.count { it.postId == p.id }, "updated" to p.created,
                "tags" to p.tagIds.mapNotNull { t -> state.tags.firstOrNull { it.id == t } }.map { tag(it) },
                "ats" to p.atIds.mapNotNull { state.user(it) }.map { mapOf("userId" to it.id, "userName" to it.name) })
    }

    private fun ForumServer.comment(c: Reply, me: Account?): Map<String, Any?> {
        val user = state.user(c.userId)
        return mapOf("id" to c.id, "goodsId" to c.postId, "userId" to c.userId, "userName" to user?.name, "name" to user?.name,
                "userHeadPic" to user?.headPic, "content" to c.content, "created" to c.created, "anonym" to false, "starLevel" to 0,
                "status" to 1, "likeCount" to c.likes.size, "unLikeCount" to c.unLikes.size,
                "state" to when (me?.id) { in c.likes -> 1; in c.unLikes -> 2; else -> 0 })
    }

    /** Like (up) or dislike a goods comment; implement false takes it back. */
    private fun ForumServer.rate(r: Request, v: Map<String, String>, up: Boolean): Answer {
        val c = state.goodsComments.firstOrNull { it.id == v["c"]!!.toInt() } ?: return fail("no such comment")
        val on = r.body.get("implement")?.asBoolean ?: false
        val me = r.user!!.id
        if (on) { (if (up) c.likes else c.unLikes).add(me); (if (up) c.unLikes else c.likes).remove(me) }
        else (if (up) c.likes else c.unLikes).remove(me)
        return ok(mapOf("likeCount" to c.likes.size, "unLikeCount" to c.unLikes.size))
    }

    private fun ForumServer.like(r: Request, gid: Int, up: Boolean): Answer {
        goods(gid) ?: return fail("no such goods")
        val on = r.body.get("implement")?.asBoolean ?: false
        val me = r.user!!.id to gid
        if (on) { (if (up) state.goodsLikes else state.goodsUnLikes).add(me); (if (up) state.goodsUnLikes else state.goodsLikes).remove(me) }
        else (if (up) state.goodsLikes else state.goodsUnLikes).remove(me)
        return ok(mapOf("likeCount" to state.goodsLikes.count { it.second == gid }, "unLikeCount" to state.goodsUnLikes.count { it.second == gid }))
    }
}
