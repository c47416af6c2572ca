/*
 * Covers the signed-in user's own pages: the profile reached from the main screen's "mine" tab,
 * the profile editor, collections, footprint, the "me" page, the own-post list and mentions in the
 * own description. Each test resets Device, signs alice in and seeds ForumServer.state directly
 * before opening a screen. It then checks the views and the state objects that the app changed.
 * Image picking is answered by hand through Robolectric's shadow of the activity, which feeds back
 * result 1004 with a file path.
 */
package com.talletor.ipole

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.widget.EditText
import android.widget.TextView
import com.talletor.ipole.ui.userinfo.UserUpdateActivity
import com.talletor.ipole.ui.userinfo.CollectActivity
import com.talletor.ipole.ui.userinfo.FootPrintActivity
import com.talletor.ipole.ui.userinfo.UserActivity
import android.widget.CheckBox
import android.widget.ListView
import android.widget.RadioButton
import android.view.View
import org.robolectric.shadows.ShadowDialog
import com.talletor.ipole.api.UserSession
import com.talletor.ipole.ui.main.MainActivity
import com.talletor.ipole.ui.userinfo.UserMainActivity
import com.talletor.ipole.ui.post.PostDetailActivity
import com.talletor.ipole.ui.shop.ShopDetailActivity
import android.text.Spanned
import android.text.style.ClickableSpan
import com.talletor.ipole.widget.picker.bean.ImageItem
import forumserver.ForumServer
import forumserver.Post
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @Before
    fun fresh() = Device.reset()

    /**
     * A getter, so each read goes to ForumServer.state after fresh has reset Device.
     */
    private val state get() = ForumServer.state

    private fun text(id: Int) = Device.top.findViewById<TextView>(id).text.toString()

    /** The app's toasts carry their text in a custom view. */
    private fun toast() = Device.lastToast()?.toString()

    /** Signed in, from the main screen's "mine" tab. */
    private fun openOwnPage(): UserMainActivity {
        Device.bootToMain()
        // The tab is clicked on the MainActivity found in the activity list, not on whatever
        // screen is on top.
        Device.activities.first { it is MainActivity }.findViewById<android.view.View>(R.id.tvTabMine).performClick()
        // The cast fails if the tab opened any other screen.
        return Device.settle(2000) as UserMainActivity
    }

    @Test
    fun ownPageShowsProfileAndPostsAndChangesTheAvatar() {
        val me = Device.signIn("alice")
        val bob = state.addUser("bob", "secret1", "13800000002")
        state.posts.add(Post(state.newId(), me.id, "my first post", listOf("uploads/p1.jpg")))
        // follows pairs run from follower to followed, so bob following alice makes her fan count
        // 1.
        state.follows.add(bob.id to me.id)
        val page = openOwnPage()
        assertEquals("alice", text(R.id.tvTitle))
        assertEquals("1", text(R.id.tvPostNum))
        assertEquals("1", text(R.id.tvFan))
        // recyclerShop holds alice's one post, matching the post count above.
        assertEquals(1, page.findViewById<RecyclerView>(R.id.recyclerShop).adapter!!.itemCount)

        Device.click(R.id.relHeader)
        // The avatar tap starts the picker for a result; Robolectric records that start, and its
        // intent is used to send back result 1004 as if the picker had answered.
        val pick = shadowOf(page).nextStartedActivityForResult
        val file = File.createTempFile("head", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        shadowOf(page).receiveResult(pick.intent, 1004,
                Intent().putExtra("extra_result_items", arrayListOf(ImageItem().apply { path = file.path })))
        Device.settle(2000)
        // The stored avatar is the server's upload path, and the session copy must match it.
        assertTrue(me.headPic.startsWith("uploads/"))
        assertEquals(me.headPic, UserSession.headPic)
    }

    @Test
    fun editProfileSavesNameDescriptionAndAvatarAndTheOwnPageShowsThem() {
        val me = Device.signIn("alice")
        val page = openOwnPage()
        val edit = Device.click(R.id.cbEditProfile) as UserUpdateActivity
        assertEquals("alice", edit.findViewById<EditText>(R.id.etNickname).text.toString())
        edit.findViewById<EditText>(R.id.etNickname).setText("alicia")
        edit.findViewById<EditText>(R.id.etPersonalProfile).setText("I climb poles")
        Device.click(R.id.pImgHeader)
        val file = File.createTempFile("head", ".jpg").apply { writeBytes(byteArrayOf(4, 5, 6)) }
        shadowOf(edit).receiveResult(shadowOf(edit).nextStartedActivityForResult.intent, 1004,
                Intent().putExtra("extra_result_items", arrayListOf(ImageItem().apply { path = file.path })))
        // Screens other than the editor, the own page and the main screen are finished, so the
        // editor is on top again when tvRight is clicked.
        Device.activities.filter { it !is UserUpdateActivity && it !is UserMainActivity && it !is MainActivity }.forEach { it.finish() }
        Device.settle(300)
        Device.click(R.id.tvRight, 3000)
        assertTrue(edit.isFinishing)
        assertEquals("alicia", me.name)
        assertEquals("I climb poles", me.description)
        assertTrue(me.headPic.startsWith("uploads/"))
        // The own page is expected to reload on resume, so calling onResume directly is what makes
        // it show the new name.
        android.app.Instrumentation().callActivityOnResume(page) // back on the own page
        Device.settle(1500)
        assertEquals("alicia", text(R.id.tvTitle))
    }

    @Test
    fun emptyOrTakenNicknameIsRefused() {
        val me = Device.signIn("alice")
        state.addUser("bob", "secret1", "13800000002")
        openOwnPage()
        val edit = Device.click(R.id.cbEditProfile)
        edit.findViewById<EditText>(R.id.etNickname).setText("")
        // Clearing the field already shows not_input_info before any submit; the later submit
        // shows the server's own message.
        assertEquals(edit.getString(R.string.not_input_info), toast())
        Device.click(R.id.tvRight)
        assertEquals("The name is empty", toast())
        edit.findViewById<EditText>(R.id.etNickname).setText("bob")
        Device.click(R.id.tvRight)
        // A name another user holds is refused too, and each failure leaves alice's name and the
        // open editor as they were.
        assertEquals("The name bob is taken", toast())
        assertEquals("alice", me.name)
        assertTrue(!edit.isFinishing)
    }

    @Test
    fun collectionsListPostsAndGoodsAndDeleteTheSelected() {
        val me = Device.signIn("alice")
        // One collected post plus one collected goods id make the title count 2 and the list 2
        // rows.
        val post = Post(state.newId(), me.id, "kept", listOf("uploads/p1.jpg")).also { state.posts.add(it); it.collects.add(me.id) }
        me.collectedGoods.add(2)
        openOwnPage()
        val collect = Device.click(R.id.imgCollect) as CollectActivity
        assertEquals(collect.getString(R.string.collect_title, 2), text(R.id.tvBarTitle))
        assertEquals(2, collect.findViewById<RecyclerView>(R.id.swipe_target).adapter!!.itemCount)
        // tvRight switches the list into select mode, which the select-all box and tvDelete need.
        Device.click(R.id.tvRight, 300)
        Device.click(R.id.cbSelectAll, 300)
        Device.click(R.id.tvDelete, 300)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvSure).performClick()
        Device.settle(2000)
        // Deleting everything clears both the post's collects and the goods set, and the title
        // count drops to 0.
        assertTrue(post.collects.isEmpty())
        assertTrue(me.collectedGoods.isEmpty())
        assertEquals(collect.getString(R.string.collect_title, 0), text(R.id.tvBarTitle))
    }

    @Test
    fun deletingWithNothingSelectedAsksToChooseFirst() {
        val me = Device.signIn("alice")
        me.collectedGoods.add(2)
        openOwnPage()
        val collect = Device.click(R.id.imgCollect)
        Device.click(R.id.tvRight, 300)
        Device.click(R.id.tvDelete, 300)
        // With select mode on but nothing chosen, delete only shows a toast and goods id 2 stays.
        assertEquals(collect.getString(R.string.please_choose_first), toast())
        assertEquals(setOf(2), me.collectedGoods)
    }

    @Test
    fun footprintShowsItsEmptyState() {
        Device.signIn("alice")
        openOwnPage()
        val footprint = Device.click(R.id.imgFootprint) as FootPrintActivity
        assertEquals(footprint.getString(R.string.footprint), text(R.id.tvBarTitle))
        // With no footprint data seeded, the empty view is what shows.
        assertTrue(footprint.findViewById<View>(R.id.relEmpty).isShown)
    }

    /** Nothing in the app starts the "me" page; it is started as its class would be. */
    @Test
    fun mePageShowsTheHeaderAndOpensCollections() {
        val me = Device.signIn("alice")
        me.description = "pole fan"
        state.posts.add(Post(state.newId(), me.id, "one", listOf("uploads/p1.jpg")))
        Device.bootToMain()
        Device.start(Intent(Device.app, UserActivity::class.java))
        Device.settle(2000)
        assertEquals("alice", text(R.id.tvUserName))
        // The post count and the description come from the server state seeded above.
        assertEquals("1", text(R.id.tvPostNum))
        assertEquals("pole fan", text(R.id.tvDesc))
        assertTrue(Device.click(R.id.tvCollect) is CollectActivity)
    }

    @Test
    fun ownPostsAreLikedAndDeletedFromTheList() {
        val me = Device.signIn("alice")
        state.posts.add(Post(state.newId(), me.id, "my old pole", listOf("uploads/p1.jpg")))
        val page = openOwnPage()
        // Posted after the grid tab loaded: the list tab shows it first, and its picture opens it.
        val post = Post(state.newId(), me.id, "my pole", listOf("uploads/p2.jpg")).also { state.posts.add(it) }
        // Checking the second radio button switches to the list tab, which loads again and so sees
        // the newer post.
        page.findViewById<RadioButton>(R.id.imgDetail2).isChecked = true
        Device.settle(1500)
        val list = page.findViewById<RecyclerView>(R.id.recyclerShop)
        // Returns the view with that id in the first laid-out row that holds one, which is the
        // newest post, "my pole".
        fun rowView(id: Int) = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<View>(id) }.first()
        rowView(R.id.photo_view).performClick()
        // The picture opens the detail screen with that post's id.
        assertEquals(post.id, (Device.settle(1000) as PostDetailActivity).intent.extras!!.get("postId"))
        Device.top.finish()
        Device.settle(500)
        rowView(R.id.cbThumbsUp).performClick()
        Device.settle(1000)
        assertTrue(me.id in post.likes)
        rowView(R.id.llShare).performClick()
        Device.settle(500)
        val menu = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.dialog_list)
        // Entry 1 of the share menu deletes the post, and the deletion then needs tvSure to
        // confirm it.
        menu.performItemClick(menu.getChildAt(1), 1, 1)
        Device.settle(500)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvSure).performClick()
        Device.settle(1500)
        assertTrue(post !in state.posts)
        // Only the older post is left in the list.
        assertEquals(1, list.adapter!!.itemCount)
    }

    @Test
    fun ownDescriptionMentionOpensThatUsersPage() {
        val me = Device.signIn("alice")
        val bob = state.addUser("bob", "secret1", "13800000002")
        me.description = "hi @bob"
        // The description's text must hold exactly one clickable span, for @bob; single on the
        // next line throws if the mention made none or several.
        val desc = openOwnPage().findViewById<TextView>(R.id.tvShopContent)
        (desc.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).single().onClick(desc) }
        val page = Device.settle(1500) as ShopDetailActivity
        // The span opens bob's page, with his id as the userId extra.
        assertEquals(bob.id, page.intent.getIntExtra("userId", 0))
    }
}
