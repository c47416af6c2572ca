/*
 * Drives the post screens end to end under Robolectric: each test seeds the in-memory ForumServer
 * state directly, opens an activity through Device, taps views, and then asserts both on the
 * screen and on the server state the taps changed. setUp resets Device, adds bob straight to the
 * state and signs alice in before booting to the main screen, so every test acts as alice against
 * bob's content or her own. The post and reply helpers write rows into the state without going
 * through the app. open, pick, tapInDialog and tapInRow each end with Device.settle, so the next
 * assertion sees the screen after the app's calls have finished.
 */
package com.talletor.ipole

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.talletor.ipole.bean.Tags
import com.talletor.ipole.ui.post.CommentPostActivity
import com.talletor.ipole.ui.post.ComplaintActivity
import com.talletor.ipole.ui.post.PostDetailActivity
import com.talletor.ipole.ui.post.PostDetailNewActivity
import com.talletor.ipole.ui.post.PubPostActivity
import com.talletor.ipole.ui.set.ReportBackActivity
import com.talletor.ipole.ui.shop.ShopDetailActivity
import com.talletor.ipole.widget.croppic.ImageMainActivity
import com.talletor.ipole.widget.picker.bean.ImageItem
import forumserver.Account
import forumserver.ForumServer
import forumserver.Post
import forumserver.Reply
import forumserver.Tag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PostsTest {
    /**
     * A getter rather than a stored value, so ForumServer.state is read anew on each access and
     * the property never holds on to an object from an earlier test.
     */
    private val state get() = ForumServer.state
    private lateinit var alice: Account
    private lateinit var bob: Account

    @Before
    fun setUp() {
        Device.reset()
        // bob exists only on the server while alice is the signed-in user, so bob's posts count as
        // someone else's and alice's as her own in the menu tests below.
        bob = state.addUser("bob", "secret1", "13800000002")
        alice = Device.signIn("alice")
        Device.bootToMain()
    }

    /**
     * Seeds a post with one fixed picture path and the given tag ids, added straight to
     * state.posts under a fresh id from newId; with no tagIds the post has no tags, which the
     * similar-posts check relies on.
     */
    private fun post(author: Account, desc: String, vararg tagIds: Int) =
            Post(state.newId(), author.id, desc, listOf("uploads/p.jpg")).also { it.tagIds.addAll(tagIds.toList()); state.posts.add(it) }

    /**
     * The default parent 0 is what the top-level comments here use; passing another reply's id
     * makes an answer under that comment, as threadFromAMessageOpensTheCommentFirst does.
     */
    private fun reply(author: Account, post: Post, content: String, parentId: Int = 0) =
            Reply(state.newId(), post.id, author.id, content, parentId).also { state.replies.add(it) }

    private fun open(type: Class<out Activity>, vararg extras: Pair<String, Any>): Activity {
        val intent = Intent(Device.app, type)
        // Int values go in as Int extras and all others as their toString, so "commentCount" to 2
        // is read with getIntExtra while "targetType" to "REPLY" arrives as a String; a Long or
        // Boolean would also turn into text.
        extras.forEach { (k, v) -> if (v is Int) intent.putExtra(k, v) else intent.putExtra(k, v.toString()) }
        Device.start(intent)
        // The settled activity is returned so callers can keep a handle on the screen they opened
        // and later check whether it has left Device.activities.
        return Device.settle(2500)
    }

    private fun type(id: Int, text: String) = Device.top.findViewById<EditText>(id).setText(text)

    /** Picks item [position] of the open choice dialog (SelectDialog). */
    private fun pick(position: Int) {
        // Takes the newest dialog Robolectric has recorded, so this must be called right after the
        // tap that opened the choice dialog.
        val list = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.dialog_list)
        // performItemClick needs a row view; one is built from the adapter for that position, so
        // the click does not depend on the dialog's list having laid out children.
        list.performItemClick(list.adapter.getView(position, null, list), position, 0)
        Device.settle(2500)
    }

    private fun tapInDialog(id: Int) {
        ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
        Device.settle(2500)
    }

    private fun row(list: Int, position: Int): View {
        val recycler = Device.top.findViewById<RecyclerView>(list)
        // Robolectric does not lay out views on its own, so measuring and then laying out into a
        // 1080 by 4000 box makes the RecyclerView bind holders; a position outside what fits there
        // has no holder and the !! throws.
        recycler.measure(0, 0); recycler.layout(0, 0, 1080, 4000)
        return recycler.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun tapInRow(list: Int, position: Int, id: Int) {
        row(list, position).findViewById<View>(id).performClick()
        Device.settle(2500)
    }

    /** The picker answers as ImageMainActivity does: result 1004 with the chosen images. */
    private fun pickImage(name: String) {
        val picker = Device.top
        // Fails at once if the screen under test did not open the picker first, since the result
        // would otherwise go to the wrong activity.
        assertEquals(ImageMainActivity::class.java, picker.javaClass)
        val file = File(Device.app.filesDir, name)
        // A real 200 by 100 JPEG is written so the upload step receives an actual image file
        // rather than an empty one.
        file.outputStream().use { Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The result is set on the picker before it finishes, and finishing is what delivers it to
        // the activity that started the picker.
        picker.setResult(1004, Intent().putExtra("extra_result_items", arrayListOf(ImageItem().apply { path = file.path })))
        picker.finish()
        Device.settle(500)
    }

    /** The app's toasts carry their text in a custom view. */
    private fun toast() = Device.lastToast()?.toString()

    @Test
    fun publishFromTagPageWithPictureMentionAndTag() {
        // The tag belongs to bob; only its id, name and owner are copied into the Tags bean the
        // editor receives.
        val tag = Tag(state.newId(), "shoes", bob.id).also { state.tags.add(it) }
        // TagDetailActivity opens the editor with its tag
        val intent = Intent(Device.app, PubPostActivity::class.java).putExtra("upDateFlag", 2)
                .putExtra("tags", arrayListOf(Tags(tag.id, tag.name, bob.id)))
        Device.start(intent)
        Device.settle(1000)
        // The editor is expected to have opened the picker by now, which pickImage checks before
        // answering.
        pickImage("new.jpg")
        type(R.id.etContent, "new shoes @bob ")
        // Device.click returns the activity on top after waiting, here the detail screen the
        // editor moves to once publishing has finished.
        val detail = Device.click(R.id.tvPublish, 5000)
        val post = state.posts.single()
        assertEquals("new shoes @bob ", post.desc)
        assertEquals(listOf(tag.id), post.tagIds.toList())
        // Mentioning bob by name is enough for his id to be stored in atIds and, below, for an
        // "at" message to be sent to him.
        assertEquals(listOf(bob.id), post.atIds.toList())
        // The picture path saved on the post must be one the server recorded as uploaded, not the
        // local file path.
        assertTrue(post.pics.single() in state.uploads)
        assertTrue(state.messages.any { it.toUserId == bob.id && it.op == "at" && it.postId == post.id })
        assertEquals(PostDetailActivity::class.java, detail.javaClass)
        assertEquals("alice", detail.findViewById<TextView>(R.id.tvUserName).text.toString())
    }

    @Test
    fun noImageIsRefusedAndBackKeepsADraftForTheNextPost() {
        open(PubPostActivity::class.java, "upDateFlag" to 0)
        Device.top.finish() // the picker opened at once: nothing chosen
        Device.settle(500)
        // Cancelling the picker must leave the editor open rather than closing it as well.
        assertEquals(PubPostActivity::class.java, Device.top.javaClass)
        type(R.id.etContent, "only words")
        Device.click(R.id.tvPublish)
        // A post with text but no picture is refused with a toast, and nothing reaches the server.
        assertEquals(Device.app.getString(R.string.please_upload_an_image), toast())
        assertTrue(state.posts.isEmpty())
        Device.click(R.id.tvBack, 500)
        tapInDialog(R.id.tvRight) // retain
        // Keeping the draft closes the editor, and the text must come back when the editor is
        // opened again with the same flag.
        assertFalse(Device.activities.any { it is PubPostActivity })
        val next = open(PubPostActivity::class.java, "upDateFlag" to 0)
        assertEquals("only words", next.findViewById<EditText>(R.id.etContent).text.toString())
    }

    @Test
    fun editOwnPostFromTheDetailMenu() {
        val post = post(alice, "old text")
        open(PostDetailActivity::class.java, "postId" to post.id)
        // tvOperating opens the choice dialog; for alice's own post its first entry edits and its
        // second deletes, while for another user's post the first entry reports it (see
        // reportsOfAReplyAndOfAPostNeedAReason).
        Device.click(R.id.tvOperating, 500)
        pick(0) // edit
        val editor = Device.top as PubPostActivity
        assertEquals("old text", editor.findViewById<EditText>(R.id.etContent).text.toString())
        type(R.id.etContent, "new text")
        Device.click(R.id.tvPublish, 4000)
        // The same Post object is changed in place: the text is replaced, the single picture is
        // kept and no second post is created.
        assertEquals("new text", post.desc)
        assertEquals(1, post.pics.size)
        assertEquals(1, state.posts.size)
        // Either state passes, since a finishing editor may still be listed while it is being torn
        // down.
        assertTrue(editor.isFinishing || editor !in Device.activities)
    }

    @Test
    fun deleteOwnPostAfterConfirming() {
        val post = post(alice, "to go")
        val detail = open(PostDetailActivity::class.java, "postId" to post.id)
        Device.click(R.id.tvOperating, 500)
        pick(1) // delete
        // The delete waits for the confirmation; tvSure in that dialog performs it, and afterwards
        // the detail screen closes.
        tapInDialog(R.id.tvSure)
        assertTrue(state.posts.isEmpty())
        assertFalse(detail in Device.activities)
    }

    @Test
    fun detailLikesDislikesCollectsAndComments() {
        val carol = state.addUser("carol", "secret1", "13800000003")
        val tag = Tag(state.newId(), "hats", bob.id).also { state.tags.add(it) }
        val post = post(bob, "red hat", tag.id)
        // Only carol's post shares the hats tag, so the similar list holds 1 item: bob's green hat
        // has no tag, and the open post is not counted even though it carries the tag.
        post(carol, "blue hat", tag.id) // similar: same tag
        post(bob, "green hat") // recommended: same author
        val detail = open(PostDetailActivity::class.java, "postId" to post.id)
        assertEquals("bob", detail.findViewById<TextView>(R.id.tvUserName).text.toString())
        assertEquals(1, detail.findViewById<RecyclerView>(R.id.recyclerSimilarPostView).adapter!!.itemCount)

        Device.click(R.id.cbLike)
        assertEquals(setOf(alice.id), post.likes)
        assertTrue(state.messages.any { it.toUserId == bob.id && it.op == "like" })
        // Disliking after liking moves alice from likes to unLikes and unchecks the like box, so
        // the two states exclude each other.
        Device.click(R.id.cbDisLike)
        assertTrue(post.likes.isEmpty())
        assertEquals(setOf(alice.id), post.unLikes)
        assertFalse(detail.findViewById<CheckBox>(R.id.cbLike).isChecked)
        Device.click(R.id.cbCollect)
        assertEquals(setOf(alice.id), post.collects)

        // A comment of spaces only is not sent.
        type(R.id.etKeyWords1, "   ")
        Device.click(R.id.tvPublish)
        assertTrue(state.replies.isEmpty())
        type(R.id.etKeyWords1, "nice @carol ")
        // One reply notifies the post's author with a "reply" message and the mentioned carol with
        // an "at" message.
        Device.click(R.id.tvPublish, 3000)
        val reply = state.replies.single()
        assertEquals(listOf(carol.id), reply.atIds.toList())
        assertTrue(state.messages.any { it.toUserId == bob.id && it.op == "reply" })
        assertTrue(state.messages.any { it.toUserId == carol.id && it.op == "at" })

        // the author's page, opened from the author row, follows them
        assertTrue(Device.click(R.id.llUser, 2000) is ShopDetailActivity)
        Device.click(R.id.cbBtnFollow)
        // follows holds pairs of follower id to followed id.
        assertTrue((alice.id to bob.id) in state.follows)
    }

    @Test
    fun aPostGoneFromTheServerUndoesTheTapAndKeepsTheComment() {
        val post = post(bob, "soon gone")
        val detail = open(PostDetailActivity::class.java, "postId" to post.id)
        // The post is removed from the server after the screen has loaded, so the app still shows
        // it and only its server calls fail.
        state.posts.remove(post)
        Device.click(R.id.cbLike)
        // The failed like is rolled back on screen instead of staying checked.
        assertFalse(detail.findViewById<CheckBox>(R.id.cbLike).isChecked)
        type(R.id.etKeyWords1, "hello")
        Device.click(R.id.tvPublish)
        assertTrue(state.replies.isEmpty())
        // The comment text stays in the box after the failed send, so it can be sent again.
        assertEquals("hello", detail.findViewById<EditText>(R.id.etKeyWords1).text.toString())
    }

    @Test
    fun commentListRepliesLikesAndDeletes() {
        val post = post(bob, "shoes")
        val bobs = reply(bob, post, "first!")
        val mine = reply(alice, post, "mine")
        val list = open(CommentPostActivity::class.java, "postId" to post.id, "commentCount" to 2)
        assertEquals(2, list.findViewById<RecyclerView>(R.id.swipe_target).adapter!!.itemCount)
        // newest first: alice's own comment, then bob's
        tapInRow(R.id.swipe_target, 1, R.id.cbLikeNum)
        // Row 1 is bob's comment, so the like lands on bobs and not on alice's own comment.
        assertEquals(setOf(alice.id), bobs.likes)
        tapInRow(R.id.swipe_target, 1, R.id.cbUnLike)
        assertTrue(bobs.likes.isEmpty())
        assertEquals(setOf(alice.id), bobs.unLikes)

        // cbComment on a row makes the next sent text an answer to that comment, so its parentId
        // is bob's reply and bob gets a "reply" message that points at the answer.
        tapInRow(R.id.swipe_target, 1, R.id.cbComment)
        type(R.id.etKeyWords, "thanks")
        Device.click(R.id.tvPublish, 3000)
        val answer = state.replies.last()
        assertEquals(bobs.id, answer.parentId)
        assertTrue(state.messages.any { it.toUserId == bob.id && it.op == "reply" && it.replyId == answer.id })

        // Row 0 is alice's comment, whose menu begins with delete; once it is gone bob's comment
        // moves to row 0 and its menu begins with complain, so the same pick(0) does two different
        // things.
        tapInRow(R.id.swipe_target, 0, R.id.cbMore)
        pick(0) // delete own comment
        assertFalse(mine in state.replies)
        tapInRow(R.id.swipe_target, 0, R.id.cbMore)
        pick(0) // complain about bob's
        val complaint = Device.top as ComplaintActivity
        // The complaint screen receives the reply's id as an Int extra.
        assertEquals(bobs.id, complaint.intent.getIntExtra("targetId", 0))
    }

    @Test
    fun firstCommentCountsInTheTitle() {
        val post = post(bob, "shoes")
        val list = open(CommentPostActivity::class.java, "postId" to post.id, "commentCount" to 0)
        type(R.id.etKeyWords, "first")
        Device.click(R.id.tvPublish, 3000)
        assertEquals(1, state.replies.size)
        // Starting from commentCount 0, one sent comment must raise the title to the
        // how_many_comments text for 1.
        assertEquals(list.getString(R.string.how_many_comments, 1), list.findViewById<TextView>(R.id.tvBarTitle).text.toString())
    }

    @Test
    fun threadFromAMessageOpensTheCommentFirst() {
        val post = post(alice, "shoes")
        val old = reply(bob, post, "old comment")
        reply(bob, post, "newer comment")
        val answer = reply(bob, post, "an answer", old.id)
        // openId names the answer, yet the thread is expected to show its parent comment first.
        val thread = open(PostDetailNewActivity::class.java, "postId" to post.id, "openId" to answer.id)
        val comments = thread.findViewById<RecyclerView>(R.id.recyclerComment)
        // Three replies exist but there are only 2 rows: the answer, having a parent, gets no row
        // of its own, and the old comment comes before the newer one.
        assertEquals(2, comments.adapter!!.itemCount)
        assertTrue(row(R.id.recyclerComment, 0).findViewById<TextView>(R.id.tvContent).text.contains("old comment"))
        tapInRow(R.id.recyclerComment, 0, R.id.cbLike)
        // The like button in row 0 acts on the parent comment.
        assertEquals(setOf(alice.id), old.likes)
    }

    @Test
    fun reportsOfAReplyAndOfAPostNeedAReason() {
        val post = post(bob, "shoes")
        val bobs = reply(bob, post, "spam")
        // CommentPostActivity's menu opens it so (see commentListRepliesLikesAndDeletes)
        val complaint = open(ComplaintActivity::class.java, "targetType" to "REPLY", "targetId" to bobs.id)
        // Submitting with no reason chosen gives please_choose_first and records nothing.
        Device.click(R.id.tvSubmit)
        assertEquals(Device.app.getString(R.string.please_choose_first), toast())
        assertTrue(state.accusations.isEmpty())
        Device.click(R.id.llReport02, 200)
        Device.click(R.id.llReport05, 200)
        Device.click(R.id.tvSubmit)
        val report = state.accusations.single()
        // The two chosen reasons are sent as one comma-joined string, here 2 then 5.
        assertEquals("2,5", report.aimIds)
        assertEquals("REPLY", report.targetType)
        assertEquals(bobs.id, report.targetId)
        assertFalse(complaint in Device.activities)

        // another user's post: the detail's menu reports it
        open(PostDetailActivity::class.java, "postId" to post.id)
        Device.click(R.id.tvOperating, 500)
        // alice does not own bob's post, so the first entry reports it and opens
        // ReportBackActivity instead of the editor.
        pick(0)
        val reportBack = Device.top as ReportBackActivity
        Device.click(R.id.llReport03, 200)
        Device.click(R.id.tvSubmit)
        // The post report stores reason 3, type POST and the post's id, compared as strings in one
        // list.
        assertEquals(listOf("3", "POST", "${post.id}"), state.accusations.last().let { listOf(it.aimIds, it.targetType, "${it.targetId}") })
        assertFalse(reportBack in Device.activities)
    }
}
