// State of the forum server stand-in (see ForumServer.kt): accounts, posts, follows and the rest, in memory.
package forumserver

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.UUID

class Account(val id: Int, var name: String, var password: String, var mobile: String) {
    var token: String? = null
    var headPic: String = ""
    var description: String = ""
    var sex: Int = 0
    var email: String = ""
    var url: String = ""
    var completed = false
    val tagIds = LinkedHashSet<Int>()
    val blacklist = LinkedHashSet<Int>()
    val collectedGoods = LinkedHashSet<Int>()
    var balance = 0.0
    var aliPayAccount = ""
    var aliPayName = ""
    var inviterId = 0 // the user whose invite code this one registered with
    var authorId = 0 // for an author of data.json: the author's id, which is also this account's
}

class Tag(val id: Int, var name: String, val userId: Int) {
    var headPic: String = ""
    val followers = LinkedHashSet<Int>()
}

class Post(val id: Int, val userId: Int, var desc: String, var pics: List<String>) {
    var status = 1
    val tagIds = ArrayList<Int>()
    val atIds = ArrayList<Int>()
    val likes = LinkedHashSet<Int>()
    val unLikes = LinkedHashSet<Int>()
    val collects = LinkedHashSet<Int>()
    val created = System.currentTimeMillis()
}

class Reply(val id: Int, val postId: Int, val userId: Int, var content: String, val parentId: Int) {
    val atIds = ArrayList<Int>()
    val likes = LinkedHashSet<Int>()
    val unLikes = LinkedHashSet<Int>()
    val created = System.currentTimeMillis()
}

/** A message for [toUserId] made by another user's action: op is at, reply, like or unLike. */
class Message(val id: Int, val toUserId: Int, val fromUserId: Int, val op: String, val postId: Int, val replyId: Int = 0) {
    var read = false
    var created = System.currentTimeMillis()
}

/** A money record of a user's wallet (share/balance). */
class MoneyRecord(val userId: Int, val amount: Double, val kind: String) {
    val created = System.currentTimeMillis()
}

class ForumState {
    val users = ArrayList<Account>()
    val posts = ArrayList<Post>()
    val replies = ArrayList<Reply>()
    val tags = ArrayList<Tag>()
    val follows = HashSet<Pair<Int, Int>>() // follower id, followed user id
    val messages = ArrayList<Message>()
    val money = ArrayList<MoneyRecord>()
    val accusations = ArrayList<Accusation>() // reports of posts and replies (PostsEndpoints)
    val feedback = ArrayList<JsonObject>() // feedback bodies as sent
    val searches = ArrayList<SearchEntry>() // search/history
    val goodsComments = ArrayList<Reply>() // comments on goods of data.json: postId is the goods id
    val goodsLikes = HashSet<Pair<Int, Int>>() // user id, goods id
    val goodsUnLikes = HashSet<Pair<Int, Int>>()
    /** Uploaded files by their URL path (served back under uploads/). */
    val uploads = LinkedHashMap<String, ByteArray>()
    /** The last SMS code made for each phone number; the server logs each one (ForumServer.log). */
    val smsCodes = HashMap<String, String>()
    val resetTokens = HashMap<String, String>() // token to phone
    private var nextId = 1

    /** The version the server offers (user/version); tests set a newer one. */
    var version = JsonObject().apply { addProperty("versionCode", 1); addProperty("versionName", "1.0"); addProperty("url", "") }
    /** goods, authors, banners and activities: the plain data file. */
    val data: JsonObject = ForumState::class.java.getResourceAsStream("/forumserver/data.json")
            ?.reader(Charsets.UTF_8)?.use { JsonParser().parse(it).asJsonObject } ?: JsonObject()

    init { // each author is an account under the author's id, which no login reaches
        data.getAsJsonArray("authors")?.map { it.asJsonObject }?.forEach { a ->
            users.add(Account(a.get("id").asInt, a.get("name").asString, UUID.randomUUID().toString(), "").also {
                it.authorId = it.id; it.headPic = a.get("headPic").asString
            })
        }
    }

    /** A new id, past the ids that accounts hold already (the authors'). */
    fun newId(): Int {
        while (user(nextId) != null) nextId++
        return nextId++
    }

    fun userByToken(token: String) = users.firstOrNull { it.token == token }

    fun user(id: Int) = users.firstOrNull { it.id == id }

    fun addUser(name: String, password: String, mobile: String): Account =
            Account(newId(), name, password, mobile).also { users.add(it) }

    fun login(user: Account): Account = user.also { it.token = UUID.randomUUID().toString() }

    /** Records a message for the owner of a post or reply, unless the actor is that owner. */
    fun notify(toUserId: Int, fromUserId: Int, op: String, postId: Int, replyId: Int = 0) {
        if (toUserId != fromUserId) messages.add(Message(newId(), toUserId, fromUserId, op, postId, replyId))
    }
}
