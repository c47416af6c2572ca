/*
 * Robolectric tests of the message centre, system messages, push payloads and the unread badge
 * against the in-process forum server. seed signs alice in, adds bob, a post by alice and one
 * reply by bob, then adds messages from bob of one op, optionally back-dated so lists split into
 * today and earlier groups. rows() lays the RecyclerView out tall enough that every adapter
 * position has a view holder, then reads each row's first non-empty text. tapRow calls rows()
 * first for that reason. The tests check listed rows, started intents, popups, dialogs and server
 * state after clicks.
 */
package com.talletor.ipole

import android.app.NotificationManager
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.igexin.sdk.PushManager
import com.talletor.ipole.api.UserSession
import com.talletor.ipole.bean.EventRefresh
import com.talletor.ipole.ui.login.LoginFirstActivity
import com.talletor.ipole.ui.main.MainActivity
import com.talletor.ipole.ui.message.CommentMeFragment
import com.talletor.ipole.ui.message.LikeMeFragment
import com.talletor.ipole.ui.message.MessageMainActivity
import com.talletor.ipole.ui.message.SystemMsgActivity
import com.talletor.ipole.ui.post.PostDetailActivity
import com.talletor.ipole.ui.post.PostDetailNewActivity
import com.talletor.ipole.ui.shop.ShopDetailActivity
import forumserver.ForumServer
import forumserver.Message
import forumserver.Post
import forumserver.Reply
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import android.content.Intent
import androidx.test.platform.app.InstrumentationRegistry

@RunWith(RobolectricTestRunner::class)
class MessagesTest {
    private val state get() = ForumServer.state
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    private val day = 24 * 3600 * 1000L

    @Before
    fun setUp() = Device.reset()

    private fun string(id: Int) = Device.app.getString(id)

    /** alice (signed in) with a post that bob acts on; [messages] of op are made by bob, the first [old] of them 60 days old. */
    private fun seed(op: String, messages: Int = 1, old: Int = 0): Post {
        val alice = Device.signIn()
        val bob = state.addUser("bob", "secret1", "13800000002")
        val post = Post(state.newId(), alice.id, "my shoes", listOf("uploads/p.jpg")).also { state.posts.add(it) }
        val reply = Reply(state.newId(), post.id, bob.id, "nice shoes", 0).also { state.replies.add(it) }
        repeat(messages) { i ->
            state.messages.add(Message(state.newId(), alice.id, bob.id, op, post.id, if (op == "reply") reply.id else 0)
                    .apply { if (i < old) created -= 60 * day })
        }
        // Tests use post.userId as alice's id and state.users.last() as bob.
        return post
    }

    private fun open(pageType: String) = Device.start(Intent(Device.app, MessageMainActivity::class.java)
            .putExtra("pageType", pageType)).also { Device.settle() }

    private fun list() = Device.top.findViewById<RecyclerView>(R.id.swipe_target)

    /**
     * The 1080 × 20000 layout lets the list bind a view holder for every position; a position
     * without one fails the !!. The ids are tried in order, so tvContent wins over the others, and
     * a row with no text gives "".
     */
    private fun rows(): List<String> = list().let { rv ->
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY)); rv.layout(0, 0, 1080, 20000)
        (0 until rv.adapter!!.itemCount).map { i ->
            val view = rv.findViewHolderForAdapterPosition(i)!!.itemView
            listOf(R.id.tvContent, R.id.tvUserName, R.id.tvTitle, R.id.tvMsgTp, R.id.post_content)
                    .mapNotNull { (view.findViewById<View>(it) as? TextView)?.text?.toString() }.firstOrNull { it.isNotEmpty() } ?: ""
        }
    }

    /**
     * Laying the list out first makes sure the holder at position exists before the click.
     */
    private fun tapRow(position: Int, id: Int) {
        rows()
        list().findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(id).performClick()
    }

    @Test
    fun messageCentreOpensFromMainAndSwitchesTabsByTheTitleMenu() {
        val post = seed("at")
        // A reply message is added too, but the mentions list shows only the today header and the
        // mention; the reply appears on the comment tab.
        state.messages.add(Message(state.newId(), post.userId, state.users.last().id, "reply", post.id, state.replies[0].id))
        Device.bootToMain()
        Device.click(R.id.flMsg)
        assertTrue(Device.top is MessageMainActivity)
        assertEquals(listOf(string(R.string.today), "bob" + string(R.string.mentioned_you) + "my shoes"), rows())
        tapRow(1, R.id.tvContent)
        val opened = shadowOf(Device.app).nextStartedActivity
        assertEquals(PostDetailActivity::class.java.name, opened.component!!.className)
        assertEquals(post.id, opened.getIntExtra("postId", 0))

        // The bar title opens a popup menu; choosing comments closes it, renames the title and
        // swaps in the commentMe fragment.
        Device.click(R.id.dbBarTitle)
        val menu = shadowOf(Device.app).latestPopupWindow
        menu.contentView.findViewById<View>(R.id.rbCommentMe).performClick()
        Device.settle()
        assertFalse(menu.isShowing)
        assertEquals(string(R.string.comment), Device.top.findViewById<TextView>(R.id.dbBarTitle).text)
        assertTrue((Device.top as MessageMainActivity).supportFragmentManager.findFragmentByTag("commentMe") is CommentMeFragment)
        assertEquals("bob" + string(R.string.commented_on) + "nice shoes", rows()[1])
        // Tapping a comment row opens the thread with the reply's id as openId.
        tapRow(1, R.id.clRecycler)
        val thread = shadowOf(Device.app).nextStartedActivity
        assertEquals(PostDetailNewActivity::class.java.name, thread.component!!.className)
        assertEquals(state.replies[0].id, thread.getIntExtra("openId", 0))
    }

    @Test
    fun likesArePagedByTwentyAndGroupedAndADeletedLastRowTakesItsGroupTitle() {
        // 21 likes, the first one 60 days old, so it falls into the second page and the earlier
        // group.
        seed("like", messages = 21, old = 1)
        open("likeMe")
        assertEquals(21, rows().size) // today + 20 rows
        // Load-more appends an earlier header and bob's old like, giving 23 rows at positions 0 to
        // 22.
        Device.top.findViewById<com.aspsine.swipetoloadlayout.SwipeToLoadLayout>(R.id.refreshLayout).isLoadingMore = true
        Device.settle()
        assertEquals(listOf(string(R.string.earlier), "bob"), rows().takeLast(2))

        // Deleting row 22, the only earlier row, also removes its header: back to 21 rows, and 20
        // messages remain on the server.
        tapRow(22, R.id.llDel)
        Device.settle()
        assertEquals(21, rows().size)
        assertFalse(rows().contains(string(R.string.earlier)))
        assertEquals(20, state.messages.size)

        // The avatar of row 1 opens bob's shop.
        tapRow(1, R.id.imgPic)
        val user = shadowOf(Device.app).nextStartedActivity
        assertEquals(ShopDetailActivity::class.java.name, user.component!!.className)
        assertEquals(state.users.last().id, user.getIntExtra("userId", 0))
    }

    @Test
    fun clearAllAsksThenEmptiesTheTabAndAnEmptyTabSaysSo() {
        // Page type disLikeMe lists messages of op unLike.
        seed("unLike", messages = 2)
        open("disLikeMe")
        assertEquals("bob", rows()[1])
        Device.click(R.id.tvRight)
        // Confirming the dialog deletes the tab's messages on the server and shows the empty view.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvSure).performClick()
        Device.settle()
        assertTrue(state.messages.none { it.op == "unLike" })
        assertEquals(View.VISIBLE, Device.top.findViewById<View>(R.id.relEmpty).visibility)
        // With nothing left, a second clear only shows a toast.
        Device.click(R.id.tvRight)
        assertEquals(string(R.string.you_have_emptied), ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.toast_des).text)
    }

    @Test
    fun aCommentIsAnsweredFromItsRowInTheMessageCentre() {
        seed("reply")
        open("commentMe")
        tapRow(1, R.id.tvContent)
        val popup = shadowOf(Device.app).latestPopupWindow.contentView
        popup.findViewById<EditText>(R.id.etKeyWords).setText("thanks")
        // The popup's input becomes a reply whose parentId is bob's comment; the check below then
        // finds a reply message addressed to bob.
        popup.findViewById<View>(R.id.tvSubmit).performClick()
        Device.settle()
        val answer = state.replies.last()
        assertEquals("thanks" to state.replies[0].id, answer.content to answer.parentId)
        assertEquals("reply", state.messages.last { it.toUserId == state.users.last().id }.op)
    }

    @Test
    fun anExpiredLoginInTheMessageCentreLeadsToTheLoginScreen() {
        // Removing alice's token makes the centre's request fail as an expired login.
        seed("at").let { state.user(it.userId)!!.token = null }
        open("toMe")
        Device.settle(3000)
        assertTrue(Device.top is LoginFirstActivity)
    }

    @Test
    fun systemMessagesListTheMentionsAndOpenThePost() {
        val post = seed("at", messages = 2)
        Device.start(Intent(Device.app, SystemMsgActivity::class.java)); Device.settle()
        // Exactly two rows: this list has no date header, unlike the message centre.
        assertEquals(List(2) { "bob" + string(R.string.mentioned_you) + "my shoes" }, rows())
        tapRow(0, R.id.container)
        assertEquals(post.id, shadowOf(Device.app).nextStartedActivity.getIntExtra("postId", 0))
    }

    @Test
    fun pushPayloadShowsANotificationThatOpensItsTab() {
        seed("like")
        Device.bootToMain()
        val notifications = shadowOf(Device.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // The text query parameter of the payload becomes the notification text.
        assertTrue(PushManager.getInstance().deliverTransmitMessage("t1", "m1", "localword://ipole/like?text=bob likes it".toByteArray()))
        val shown = notifications.allNotifications.single()
        assertEquals("bob likes it", shadowOf(shown).contentText)
        // The notification's saved intent opens the centre on the likes tab.
        val tap = shadowOf(shown.contentIntent).savedIntent
        Device.start(tap); Device.settle()
        assertTrue((Device.top as MessageMainActivity).supportFragmentManager.findFragmentByTag("likeMe") is LikeMeFragment)
        assertEquals("bob", rows()[1])

        // An empty payload adds no notification.
        PushManager.getInstance().deliverTransmitMessage("t2", "m2", ByteArray(0))
        assertEquals(1, notifications.allNotifications.size)
    }

    @Test
    fun upgradePayloadStartsTheUpdateCheck() {
        Device.signIn()
        Device.bootToMain()
        val before = ForumServer.log.count { it.startsWith("POST user/version") }
        PushManager.getInstance().deliverTransmitMessage("t3", "m3", "ipole_upgrade 2.0".toByteArray())
        Device.settle()
        // (screens of earlier tests stay subscribed to the app-wide EventBus, so count at least one more)
        assertTrue(ForumServer.log.count { it.startsWith("POST user/version") } > before)
    }

    @Test
    fun loginBindsThePushAliasAndLogoutUnbindsIt() {
        val alice = Device.signIn()
        // Signing in binds the alias to alice's id as text; logout clears it.
        assertEquals(alice.id.toString(), PushManager.getInstance().alias)
        UserSession.logout()
        assertNull(PushManager.getInstance().alias)
    }

    @Test
    fun unreadBadgeShowsNewMessagesUntilTheyAreListed() {
        val post = seed("at")
        Device.bootToMain()
        val main = Device.activities.first { it is MainActivity }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.vMsgDot).visibility)
        // Opening the centre lists the unread message, so the dot is gone once main resumes.
        Device.click(R.id.flMsg)
        Device.click(R.id.tvBack)
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(main); callActivityOnResume(main) } // main shows again
        Device.settle()
        assertEquals(View.GONE, main.findViewById<View>(R.id.vMsgDot).visibility)

        // A new like on the server and a msgUnread event bring the dot back.
        state.notify(post.userId, state.users.last().id, "like", post.id)
        EventBus.getDefault().post(EventRefresh().apply { refresh = "msgUnread" })
        Device.settle()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.vMsgDot).visibility)
    }
}
