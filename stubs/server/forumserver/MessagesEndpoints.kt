// Message centre endpoints: a user's messages (made by ForumState.notify) by type, paged and grouped by age.
package forumserver

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

object MessagesEndpoints {
    fun register(server: ForumServer) = with(server) {
        // Listing a page of messages counts them as read (msg/unread).
        on("GET", "msg/list", needsUser = true) { r, _ ->
            val page = state.messages.filter { it.toUserId == r.user!!.id && it.op == r.q("op") }
                    .sortedWith(compareByDescending<Message> { it.created }.thenByDescending { it.id }).page(r)
            page.forEach { it.read = true }
            val groups = page.groupBy { age(it.created) }
            ok(mapOf("day" to rows(groups["day"]), "week" to rows(groups["week"]),
                    "month" to rows(groups["month"]), "earlier" to rows(groups["earlier"])))
        }
        on("POST", "msg/del", needsUser = true) { r, _ ->
            if (state.messages.removeIf { it.id == r.int("msgId") && it.toUserId == r.user!!.id }) ok("") else fail("no such message")
        }
        on("POST", "msg/delete/{op}", needsUser = true) { r, v ->
            state.messages.removeIf { it.toUserId == r.user!!.id && it.op == v["op"] }
            ok()
        }
    }

    private fun age(created: Long): String {
        val days = ChronoUnit.DAYS.between(Instant.ofEpochMilli(created).atZone(ZoneId.systemDefault()).toLocalDate(), LocalDate.now())
        return when { days < 1 -> "day"; days < 7 -> "week"; days < 30 -> "month"; else -> "earlier" }
    }

    private fun ForumServer.row(m: Message): Map<String, Any?> {
        val from = state.user(m.fromUserId)
        val post = state.posts.firstOrNull { it.id == m.postId }
        val reply = state.replies.firstOrNull { it.id == m.replyId }
        return mapOf("msgId" to m.id, "created" to m.created, "userId" to m.fromUserId, "userName" to from?.name,
                "userHeadPic" to from?.headPic, "postId" to m.postId, "postHeadPic" to post?.pics?.firstOrNull(),
                "replyId" to m.replyId, "parentId" to (reply?.parentId ?: 0), "content" to (reply?.content ?: post?.desc))
    }

    private fun ForumServer.rows(list: List<Message>?) = list.orEmpty().map { row(it) }
}
