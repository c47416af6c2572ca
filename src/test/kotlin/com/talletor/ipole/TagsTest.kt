/*
 * Exercises the tag detail screen, tag selection while publishing, and the @user picker against a
 * seeded forum state. Before each test there is a signed-in account, two tags owned by another
 * user and ten posts on cats, of which the last also carries dogs and is liked by the account; the
 * paging, top-list and related-tag checks rely on exactly that data. The helpers read chip texts
 * out of tag containers, tap a chip by its exact text, count adapter items, and pass a finished
 * child screen's result back to its parent by hand. detail and pubPost bring up the two starting
 * screens through the main screen's tabs.
 */
package com.talletor.ipole

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout
import com.talletor.ipole.ui.login.LoginFirstActivity
import com.talletor.ipole.ui.main.MainActivity
import com.talletor.ipole.ui.post.PostDetailActivity
import com.talletor.ipole.ui.post.PubPostActivity
import com.talletor.ipole.ui.shop.FanActivity
import com.talletor.ipole.ui.tags.LabelActivity
import com.talletor.ipole.ui.tags.TagDetailActivity
import com.talletor.ipole.ui.tags.TagSelectActivity
import com.talletor.ipole.widget.croppic.ImageMainActivity
import forumserver.Account
import forumserver.ForumServer
import forumserver.Post
import forumserver.Tag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TagsTest {
    private val state get() = ForumServer.state
    /**
     * Set in world before every test, as is each tag field.
     */
    private lateinit var me: Account
    private lateinit var cats: Tag
    private lateinit var dogs: Tag

    @Before
    fun world() {
        Device.reset()
        me = Device.signIn()
        val bob = state.addUser("bob", "secret1", "13800000002")
        cats = Tag(state.newId(), "cats", bob.id).also { state.tags.add(it) }
        dogs = Tag(state.newId(), "dogs", bob.id).also { state.tags.add(it) }
        // ten posts on cats, the last also on dogs and the most liked
        repeat(10) { i ->
            state.posts.add(Post(state.newId(), bob.id, "cat $i", listOf("uploads/p$i.jpg")).apply {
                // Every one of the ten posts carries cats, which gives the tag a post count of 10.
                tagIds.add(cats.id)
                // Only the tenth post (i == 9) also gets dogs and a like, so dogs has one post and
                // that post ranks first in the top list.
                if (i == 9) { tagIds.add(dogs.id); likes.add(me.id) }
            })
        }
    }

    private fun text(id: Int) = Device.top.findViewById<TextView>(id).text.toString()
    /**
     * Each child of the container is cast to TextView, so a child of any other type fails the
     * test.
     */
    private fun chips(activity: Activity, id: Int) = activity.findViewById<ViewGroup>(id).let { g -> (0 until g.childCount).map { (g.getChildAt(it) as TextView).text.toString() } }
    private fun tapChip(id: Int, text: String) = Device.top.findViewById<ViewGroup>(id).let { g ->
        (0 until g.childCount).map { g.getChildAt(it) }.first { (it as TextView).text == text }.performClick(); Device.settle(800) }
    /**
     * A list with no adapter yet counts as zero items instead of failing.
     */
    private fun count(activity: Activity, id: Int) = activity.findViewById<RecyclerView>(id).adapter?.itemCount ?: 0
    // the app's toasts carry their own view (ToastHelper)
    private fun toast() = Device.lastToast()?.toString()
    private fun detail(): Activity {
        Device.bootToMain()
        val main = Device.top as MainActivity
        main.findViewById<View>(R.id.tvTabSearch).performClick(); Device.settle()
        // the search tab's row of tags: "#cats" opens its detail
        val head = main.findViewById<RecyclerView>(R.id.recyclerHead).apply { measure(0, 0); layout(0, 0, 1080, 400) }
        (0 until head.childCount).map { head.getChildAt(it) }.first { it.findViewById<TextView>(R.id.tvName).text == "#cats" }.performClick()
        Device.settle()
        // Device.screen() serves as the failure message, describing the top screen when the check
        // fails.
        assertTrue(Device.screen(), Device.top is TagDetailActivity)
        return Device.top
    }

    /** A finished screen started for result hands its result to the screen below, as Android does. */
    private fun returnTo(parent: Activity, child: Activity) {
        val s = shadowOf(child)
        // receiveResult looks up the child's starting intent among the parent's requests for a
        // result and hands the parent the code and data the child set.
        shadowOf(parent).receiveResult(child.intent, s.resultCode, s.resultIntent)
        Device.settle(500)
    }

    /** A post without pictures opens the picture picker first: cancel it. */
    private fun skipPicker() {
        Device.settle(1500)
        // Cancels only if the picker actually came up; otherwise the publish screen is already on
        // top.
        if (Device.top is ImageMainActivity) Device.click(R.id.tvCancel)
    }

    private fun pubPost(): Activity {
        Device.bootToMain()
        Device.click(R.id.tvTabPub)
        skipPicker()
        assertTrue(Device.screen(), Device.top is PubPostActivity)
        return Device.top
    }

    // 1. tag detail: info, new posts paged by 9, follow and unfollow, publish to the tag
    @Test
    fun tagDetailShowsTheTagItsPostsAndFollows() {
        val page = detail()
        assertEquals("#cats", text(R.id.tvTitle))
        // Ten posts on cats, and no followers yet.
        assertEquals("10", text(R.id.tvPostNum))
        assertEquals("0", text(R.id.tvFan))
        // The related chips list the other tags found on this tag's posts, here only #dogs from
        // the tenth post.
        assertEquals(listOf("#dogs"), chips(page, R.id.stvTags))
        // The first page holds 9 posts; turning on load-more and setting it loading, as a pull
        // would, asks for the next page, which brings the tenth.
        assertEquals(9, count(page, R.id.recyclerShop))
        page.findViewById<SwipeToLoadLayout>(R.id.refreshLayout).run { isLoadMoreEnabled = true; isLoadingMore = true }
        Device.settle()
        assertEquals(10, count(page, R.id.recyclerShop))

        // Following adds the account to the tag's own followers set, and the fan count follows it;
        // a second tap undoes both.
        Device.click(R.id.cbBtnFollow)
        assertTrue(page.findViewById<CheckBox>(R.id.cbBtnFollow).isChecked)
        assertEquals(setOf(me.id), cats.followers)
        assertEquals("1", text(R.id.tvFan))
        Device.click(R.id.cbBtnFollow)
        assertFalse(page.findViewById<CheckBox>(R.id.cbBtnFollow).isChecked)
        assertEquals("0", text(R.id.tvFan))

        // Publishing from the tag opens the publish screen with this tag already among its chips.
        Device.click(R.id.imgPubTag)
        skipPicker()
        assertTrue(Device.screen(), Device.top is PubPostActivity)
        assertEquals(listOf("#cats"), chips(Device.top, R.id.stvTagsSelected_post))
    }

    @Test
    fun tagDetailTopListRelatedTagFansAndPostOpen() {
        val page = detail()
        // imgDetail2 is the top tab, which loads all ten posts at once.
        page.findViewById<View>(R.id.imgDetail2).performClick(); Device.settle()
        assertEquals(10, count(page, R.id.recyclerShop))
        // "top": the liked post first
        page.findViewById<RecyclerView>(R.id.recyclerShop).run { measure(0, 0); layout(0, 0, 1080, 1920) }
        page.findViewById<RecyclerView>(R.id.recyclerShop).getChildAt(0).findViewById<View>(R.id.imageView).performClick()
        Device.settle()
        assertTrue(Device.screen(), Device.top is PostDetailActivity)
        // The last post in state is the tenth, the only liked one, so it must be the first row.
        assertEquals(state.posts.last().id, Device.top.intent.getIntExtra("postId", 0))
        Device.top.finish(); Device.settle(300)

        // The fan row is checked through the shadow's next started intent rather than an opened
        // screen: FanActivity with targetType "tag" and the tag's id.
        page.findViewById<View>(R.id.llFan).performClick()
        val fans = shadowOf(Device.app).nextStartedActivity
        assertEquals(FanActivity::class.java.name, fans.component!!.className)
        assertEquals("tag", fans.getStringExtra("targetType")); assertEquals(cats.id, fans.getIntExtra("targetId", 0))

        // Tapping a related chip shows the detail of dogs, whose one post gives a count of "1".
        tapChip(R.id.stvTags, "#dogs")
        assertEquals("#dogs", text(R.id.tvTitle))
        assertEquals("1", text(R.id.tvPostNum))
    }

    @Test
    fun tagDetailWithoutSignInOpensLoginToPublish() {
        detail()
        // The session is cleared after the page has loaded, so the publish button must lead to the
        // login screen instead.
        com.talletor.ipole.api.UserSession.clearSession()
        Device.click(R.id.imgPubTag)
        skipPicker()
        assertTrue(Device.screen(), Device.top is LoginFirstActivity)
    }

    // 2. tag select from publishing: hot tags, search, create, return to the post
    @Test
    fun tagSelectPicksSearchesCreatesAndReturns() {
        val pub = pubPost()
        Device.click(R.id.tvSelectLabel)
        val select = Device.top as TagSelectActivity
        // The hot chips list both seeded tags, in that order.
        assertEquals(listOf("#cats", "#dogs"), chips(select, R.id.stvHots))
        // A selected hot tag shows up with the " ×" suffix, and the counter reads one of thirteen.
        tapChip(R.id.stvHots, "#cats")
        assertEquals(listOf("#cats ×"), chips(select, R.id.stvTagsSelected))
        assertEquals("1/13", text(R.id.tvCount))

        // Typing shows the search panel, where "do" matches one tag.
        select.findViewById<EditText>(R.id.etKeyWords).setText("do"); Device.settle()
        assertEquals(View.VISIBLE, select.findViewById<View>(R.id.llSearch).visibility)
        assertEquals(1, count(select, R.id.rvSearchList))

        // A name with no match is created through tvSubmit, owned by the account; it is selected,
        // the field is cleared and a success toast shows.
        select.findViewById<EditText>(R.id.etKeyWords).setText("birds"); Device.settle()
        Device.click(R.id.tvSubmit)
        assertEquals(select.getString(R.string.added_successfully), toast())
        assertEquals("", text(R.id.etKeyWords))
        assertEquals(listOf("#cats ×", "#birds ×"), chips(select, R.id.stvTagsSelected))
        assertTrue(state.tags.any { it.name == "birds" && it.userId == me.id })

        // tvRight finishes the selector; once its result is passed back, the post lists both tags
        // without the " ×".
        Device.click(R.id.tvRight)
        returnTo(pub, select)
        assertEquals(listOf("#cats", "#birds"), chips(pub, R.id.stvTagsSelected_post))
    }

    @Test
    fun tagSelectChecksAndFailedCreate() {
        pubPost()
        Device.click(R.id.tvSelectLabel)
        val select = Device.top
        val field = select.findViewById<EditText>(R.id.etKeyWords)
        // Submitting an empty field only shows a toast asking for a name.
        Device.click(R.id.tvSubmit)
        assertEquals(select.getString(R.string.please_enter_a_tag_name), toast())
        tapChip(R.id.stvTags, "#dogs")
        // The name of an already selected tag gives the label_added toast and does not select it
        // twice.
        field.setText("dogs"); Device.click(R.id.tvSubmit)
        assertEquals(select.getString(R.string.label_added), toast())
        // a name the server has already: selected without a toast of success
        tapChip(R.id.stvTagsSelected, "#dogs ×")
        // Tapping a selected chip removes it, leaving none selected.
        assertEquals(emptyList<String>(), chips(select, R.id.stvTagsSelected))
        field.setText("cats"); Device.click(R.id.tvSubmit)
        assertEquals(listOf("#cats ×"), chips(select, R.id.stvTagsSelected))
        // a failed create (the login has expired) keeps the name in the field
        me.token = null
        field.setText("owls"); Device.click(R.id.tvSubmit)
        assertEquals("owls", field.text.toString())
        assertFalse(state.tags.any { it.name == "owls" })
    }

    @Test
    fun tagSelectStopsAtThirteen() {
        // Twelve more tags plus cats reach the limit of thirteen.
        repeat(12) { state.tags.add(Tag(state.newId(), "t$it", me.id)) }
        pubPost()
        Device.click(R.id.tvSelectLabel)
        (listOf("#cats") + (0 until 12).map { "#t$it" }).forEach { tapChip(R.id.stvTags, it) }
        assertEquals("13/13", text(R.id.tvCount))
        // One more pick past the limit shows the most_item toast and leaves the counter at 13/13.
        tapChip(R.id.stvTags, "#dogs")
        assertEquals(Device.top.getString(R.string.most_item), toast())
        assertEquals("13/13", text(R.id.tvCount))
    }

    // 3. @user picker from typing "@": paged search, choice inserted as "@name"
    @Test
    fun atUserPickerPagesAndInsertsTheName() {
        (1..22).forEach { state.addUser("user%02d".format(it), "secret1", "139000000%02d".format(it)) } // and bob, two shops
        // With the extra users, search pages of 10 give 10, 20 and then 25 rows.
        val pub = pubPost()
        val content = pub.findViewById<EditText>(R.id.etContent)
        // The "@" is appended on its own after "hi ", and typing it opens the @user picker.
        content.text.append("hi "); content.text.append("@"); Device.settle()
        val picker = Device.top as LabelActivity
        assertEquals(10, count(picker, R.id.swipe_target))
        val more = picker.findViewById<SwipeToLoadLayout>(R.id.refreshLayout)
        more.isLoadingMore = true; Device.settle()
        assertEquals(20, count(picker, R.id.swipe_target))
        more.isLoadingMore = true; Device.settle()
        assertEquals(25, count(picker, R.id.swipe_target))

        // Searching "bob" narrows the list to one row, which is laid out by hand so that its
        // checkbox exists to tap.
        picker.findViewById<EditText>(R.id.etKeyWords).setText("bob")
        Device.click(R.id.tvSearch)
        assertEquals(1, count(picker, R.id.swipe_target))
        picker.findViewById<RecyclerView>(R.id.swipe_target).run { measure(0, 0); layout(0, 0, 1080, 1920) }
        picker.findViewById<RecyclerView>(R.id.swipe_target).getChildAt(0).findViewById<View>(R.id.cbSelect).performClick()
        // Confirming with tvRight finishes the picker; the result passed back inserts "@bob" into
        // the content.
        Device.click(R.id.tvRight)
        returnTo(pub, picker)
        assertTrue(content.text.toString(), content.text.toString().contains("@bob"))
    }

    @Test
    fun atUserPickerChecks() {
        val pub = pubPost()
        // The content already mentions @bob before the picker opens.
        pub.findViewById<EditText>(R.id.etContent).setText("@bob ")
        Device.click(R.id.tvTagUser)
        val picker = Device.top as LabelActivity
        // Confirming with nothing selected only shows the select_user toast.
        Device.click(R.id.tvRight)
        assertEquals(picker.getString(R.string.select_user), toast())
        picker.findViewById<EditText>(R.id.etKeyWords).setText("bob")
        Device.click(R.id.tvSearch)
        picker.findViewById<RecyclerView>(R.id.swipe_target).run { measure(0, 0); layout(0, 0, 1080, 1920) }
        picker.findViewById<RecyclerView>(R.id.swipe_target).getChildAt(0).findViewById<View>(R.id.cbSelect).performClick()
        // Choosing a user the content already mentions is refused with the already_this_user
        // toast.
        assertEquals(picker.getString(R.string.already_this_user), toast())
    }
}
