/*
 * Drives the user page, fan and follow lists, and goods detail and comment screens under
 * Robolectric, checking both the widgets and the forum server's state after each tap. Each test
 * first gets a reset device from the Before hook and a signed-in account, and most seed
 * ForumServer.state with users, posts, tags, follows or comments. Each then opens a screen through
 * the helpers below and pairs every view action with a Device.settle call, so pending requests and
 * screen changes finish before the next assertion. Assertions read the same state objects the test
 * seeded, so a tap's effect is checked where the server stored it and not only on screen.
 */
package com.talletor.ipole

import android.content.Intent
import android.app.Instrumentation
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import com.talletor.ipole.ui.post.PostDetailActivity
import com.talletor.ipole.ui.product.CommentActivity
import com.talletor.ipole.ui.product.ProdDetailActivity
import com.talletor.ipole.ui.set.ReportBackActivity
import com.talletor.ipole.ui.shop.FanActivity
import com.talletor.ipole.ui.login.LoginFirstActivity
import com.talletor.ipole.api.UserSession
import android.widget.EditText
import forumserver.Reply
import org.robolectric.Shadows.shadowOf
import com.talletor.ipole.ui.shop.FollowActivity
import com.talletor.ipole.ui.shop.ShopDetailActivity
import com.talletor.ipole.ui.tags.TagDetailActivity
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ShopTest {
    /**
     * Runs before every test so that no account, post, follow or open screen from one test leaks
     * into the next.
     */
    @Before
    fun fresh() = Device.reset()

    /**
     * A getter, not a stored value, so every use reads ForumServer.state at that moment instead of
     * keeping the object seen when the test instance was built.
     */
    private val state get() = ForumServer.state

    /**
     * Reads the text of a view on the topmost screen; if that screen lacks the id, findViewById
     * gives null and the dereference throws, failing the test.
     */
    private fun text(id: Int) = Device.top.findViewById<TextView>(id).text.toString()

    /** The [id] view of the first row of [list] that has one. */
    private fun <T : View> row(list: RecyclerView, id: Int): T =
            (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<T>(id) }.first()

    /** Picks item [index] of the select dialog shown last. */
    private fun pick(index: Int) {
        // Only the most recent dialog is searched, so any dialog opened after the select dialog
        // would be searched instead; getChildAt only reaches rows the ListView has created.
        val list = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.dialog_list)
        // The position is passed as the item id too; the 500 settle lets the chosen entry open its
        // screen or dialog before the caller continues.
        list.performItemClick(list.getChildAt(index), index, index.toLong())
        Device.settle(500)
    }

    /** Another user's page, as toUserDetail opens it. */
    private fun openUserPage(userId: Int): ShopDetailActivity {
        // Boots to the main screen first so that the user page is started on top of it.
        Device.bootToMain()
        Device.start(Intent(Device.app, ShopDetailActivity::class.java).putExtra("userId", userId).putExtra("authorId", 0))
        // The cast fails the test at once if the top screen after 2000 is anything other than the
        // user page.
        return Device.settle(2000) as ShopDetailActivity
    }

    /** The shop page of the first user found for [name] by the main screen's search box, on its goods tab. */
    private fun openShopBySearch(name: String): ShopDetailActivity {
        // The click helper hands back the screen the tap brought up, here the search screen, which
        // the next two lines work within.
        val search = Device.click(R.id.tvSearchBox)
        Device.search(search, name)
        // Opens the first laid-out result row with an llItem view, so with several matches their
        // order decides which shop opens.
        row<View>(search.findViewById(R.id.swipe_target), R.id.llItem).performClick()
        val shop = Device.settle(2000) as ShopDetailActivity
        // Setting isChecked on a RadioButton inside its group fires the group's change listener,
        // just as a tap would, so this switches to the goods tab.
        shop.findViewById<RadioButton>(R.id.imgDetail3).isChecked = true
        Device.settle(1500)
        return shop
    }

    @Test
    fun userPageShowsTheUserFollowsAndBlacklists() {
        // Order matters: the page is loaded, followed, reported through the menu, then blacklisted
        // last, because confirming the blacklist finishes the page.
        val me = Device.signIn("alice")
        val bob = state.addUser("bob", "secret1", "13800000002")
        state.posts.add(Post(state.newId(), bob.id, "bob's pole", listOf("uploads/b1.jpg")))
        val page = openUserPage(bob.id)
        assertEquals("bob", text(R.id.tvTitle))
        // One seeded post yields a post count of "1" and one item in the page's adapter.
        assertEquals("1", text(R.id.tvPostNum))
        assertEquals(1, page.findViewById<RecyclerView>(R.id.recyclerShop).adapter!!.itemCount)

        // The follow is stored as a (follower, followed) pair, and the fan count on the page goes
        // from 0 to 1.
        Device.click(R.id.cbBtnFollow)
        assertTrue((me.id to bob.id) in state.follows)
        assertEquals("1", text(R.id.tvFan))

        // tvRight opens the select dialog; item 1 is the entry that starts ReportBackActivity, as
        // the cast on the next line requires.
        Device.click(R.id.tvRight)
        pick(1)
        val report = Device.top as ReportBackActivity
        // Picks the first reason row; the stored accusation must then carry aimIds "1", type USER
        // and the user's id, compared as one list of strings.
        Device.click(R.id.llReport01, 200)
        Device.click(R.id.tvSubmit)
        assertEquals(listOf("1", "USER", "${bob.id}"), state.accusations.single().let { listOf(it.aimIds, it.targetType, "${it.targetId}") })
        // A successful submit closes the report screen.
        assertFalse(report in Device.activities)

        Device.click(R.id.tvRight)
        // Item 0 leads to a confirm dialog whose own tvRight accepts the blacklist.
        pick(0)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvRight).performClick()
        Device.settle(1500)
        assertTrue(bob.id in me.blacklist)
        assertTrue(page.isFinishing)
    }

    @Test
    fun postListRowsLikeAndCollect() {
        val me = Device.signIn("alice")
        val bob = state.addUser("bob", "secret1", "13800000002")
        state.posts.add(Post(state.newId(), bob.id, "bob's old pole", listOf("uploads/b1.jpg")))
        // The page is opened with only the older post, so its first tab loads before the newer
        // post exists.
        val page = openUserPage(bob.id)
        // Posted after the grid tab loaded: the list tab shows it first, and its picture opens it.
        val post = Post(state.newId(), bob.id, "bob's pole", listOf("uploads/b2.jpg")).also { state.posts.add(it) }
        // Checking imgDetail2 switches to the list tab, which loads after the newer post was
        // added.
        page.findViewById<RadioButton>(R.id.imgDetail2).isChecked = true
        Device.settle(1500)
        val list = page.findViewById<RecyclerView>(R.id.recyclerShop)
        // row takes the first laid-out row with a photo_view; the detail screen must then receive
        // the newer post's id in its postId extra.
        row<View>(list, R.id.photo_view).performClick()
        assertEquals(post.id, (Device.settle(1000) as PostDetailActivity).intent.extras!!.get("postId"))
        // The detail screen is closed so that the next taps reach the user page's list again.
        Device.top.finish()
        Device.settle(500)
        // Both checkboxes of the same row are tapped; together they must add the account to that
        // post's likes and to its collects.
        row<CheckBox>(list, R.id.cbThumbsUp).performClick()
        Device.settle(1000)
        row<CheckBox>(list, R.id.cbLike).performClick()
        Device.settle(1000)
        assertTrue(me.id in post.likes)
        assertTrue(me.id in post.collects)
    }

    @Test
    fun fansAreListedSearchedAndFollowedBack() {
        val me = Device.signIn("alice")
        val bob = state.addUser("bob", "secret1", "13800000002")
        val carol = state.addUser("carol", "secret1", "13800000003")
        // Both pairs have the signed-in account second, so the two other users count as its fans.
        state.follows.add(bob.id to me.id)
        state.follows.add(carol.id to me.id)
        Device.bootToMain()
        // Opens the Mine tab, where relFan leads to the fan list.
        Device.top.let { main -> main.findViewById<View>(R.id.tvTabMine).performClick() }
        Device.settle(2000)
        val fans = Device.click(R.id.relFan) as FanActivity
        val list = fans.findViewById<RecyclerView>(R.id.swipe_target)
        // Names come only from rows that have a tvName view, so the search-box row is skipped; the
        // two fans are expected in this order.
        assertEquals(listOf("bob", "carol"), (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.tvName)?.text?.toString() })
        // The keyword field and search button sit inside a list row, so they are reached through
        // row like the items; after the search only the third user's row remains.
        row<TextView>(list, R.id.etKeyWord).text = "car"
        row<View>(list, R.id.tvSearch).performClick()
        Device.settle(1500)
        assertEquals(listOf("carol"), (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.tvName)?.text?.toString() })
        // Following back from the only remaining row adds the reverse pair.
        row<CheckBox>(list, R.id.chbFollow).performClick()
        Device.settle(1000)
        assertTrue((me.id to carol.id) in state.follows)
    }

    @Test
    fun followsOfAUserListUsersAndTags() {
        val me = Device.signIn("alice")
        val bob = state.addUser("bob", "secret1", "13800000002")
        val carol = state.addUser("carol", "secret1", "13800000003")
        // The tag is followed by the page's owner, so it shows up in that user's tag list.
        val tag = Tag(state.newId(), "poles", bob.id).also { state.tags.add(it); it.followers.add(bob.id) }
        state.follows.add(bob.id to carol.id)
        // The signed-in account already follows the third user, so that row's follow box starts
        // checked and the tap below removes the pair.
        state.follows.add(me.id to carol.id)
        openUserPage(bob.id)
        val follows = Device.click(R.id.llFollow) as FollowActivity
        // Each list of FollowActivity lives in its own fragment; their swipe_target lists are
        // taken in fragment-manager order, users first and tags second.
        val lists = (follows as FragmentActivity).supportFragmentManager.fragments.mapNotNull { it.view?.findViewById<RecyclerView>(R.id.swipe_target) }
        val users = lists[0]
        assertEquals("carol", row<TextView>(users, R.id.tvNick).text.toString())
        row<CheckBox>(users, R.id.cbFollow).performClick()
        Device.settle(1000)
        assertTrue((me.id to carol.id) !in state.follows)
        // Tapping the tag row must open TagDetailActivity with the seeded tag's id in the tagId
        // extra.
        row<View>(lists[1], R.id.container).performClick()
        val tagPage = Device.settle(1500)
        assertTrue(tagPage is TagDetailActivity)
        assertEquals(tag.id, tagPage.intent.getIntExtra("tagId", 0))
    }

    @Test
    fun productDetailLoadsLikesCollectsAndComments() {
        val me = Device.signIn("alice")
        // The second account exists so that the @ mention in the comment below names a real user.
        state.addUser("bob", "secret1", "13800000002")
        Device.bootToMain()
        // Expects the reset state to contain a shop found by "maker" with two goods, the first
        // titled Carbon pole with two similar posts.
        val shop = openShopBySearch("maker")
        assertEquals(2, shop.findViewById<RecyclerView>(R.id.recyclerShop).adapter!!.itemCount)
        shop.findViewById<RecyclerView>(R.id.recyclerShop).getChildAt(0).performClick()
        val product = Device.settle(2000)
        assertEquals("Carbon pole", text(R.id.tvTitle))
        assertEquals(2, product.findViewById<RecyclerView>(R.id.recyclerSimilarPostView).adapter!!.itemCount)
        // Like and collect are stored separately: the like as a pair in goodsLikes and the collect
        // in the account's collectedGoods, with the like checkbox's text showing the count.
        Device.click(R.id.cbLike)
        Device.click(R.id.cbCollect)
        assertTrue((me.id to 1) in state.goodsLikes)
        assertTrue(1 in me.collectedGoods)
        assertEquals("1", text(R.id.cbLike))

        // imgDiscuss opens a PopupWindow, not an activity, so its content is taken from the
        // application shadow's latest popup.
        Device.click(R.id.imgDiscuss)
        val popup = shadowOf(Device.app).latestPopupWindow.contentView
        popup.findViewById<EditText>(R.id.etKeyWords).setText("@bob nice pole")
        popup.findViewById<View>(R.id.tvSend).performClick()
        Device.settle(2000)
        // The mention stays in the stored content exactly as typed.
        assertEquals(listOf("@bob nice pole"), state.goodsComments.map { it.content })

        Device.click(R.id.cbFollow) // follows the shop's account
        assertTrue((me.id to 101) in state.follows)
        // Finishing both screens returns to the search results, whose first row reopens the shop
        // page; its follow box must show the follow made on the goods page.
        product.finish()
        shop.finish()
        Device.settle(300)
        row<View>(Device.top.findViewById(R.id.swipe_target), R.id.llItem).performClick()
        assertTrue(Device.settle(2000).findViewById<CheckBox>(R.id.cbBtnFollow).isChecked)
        // Unfollowing from the shop page removes the only pair, leaving state.follows empty.
        Device.click(R.id.cbBtnFollow)
        assertTrue(state.follows.isEmpty())
    }

    @Test
    fun productCommentsAreListedLikedAndAnswered() {
        val me = Device.signIn("alice")
        val bob = state.addUser("bob", "secret1", "13800000002")
        // The comment is seeded on goods 1, the goods the detail screen is opened with below.
        val comment = Reply(state.newId(), 1, bob.id, "Is it light?", 0).also { state.goodsComments.add(it) }
        Device.bootToMain()
        Device.start(Intent(Device.app, ProdDetailActivity::class.java).putExtra("goodsId", 1))
        Device.settle(2000)
        // tvAll opens the full comment list for those goods.
        val comments = Device.click(R.id.tvAll) as CommentActivity
        val list = comments.findViewById<RecyclerView>(R.id.swipe_target)
        assertEquals("Is it light?", row<TextView>(list, R.id.tvContent).text.toString())
        row<CheckBox>(list, R.id.cbLike).performClick()
        Device.settle(1000)
        assertTrue(me.id in comment.likes)
        // cbComment turns the screen's own input into a reply to this comment, so the text
        // published next is stored with parentId set to the comment's id.
        row<View>(list, R.id.cbComment).performClick()
        comments.findViewById<EditText>(R.id.etKeyWords).setText("Very light")
        Device.click(R.id.tvPublish)
        assertEquals(comment.id, state.goodsComments.single { it.content == "Very light" }.parentId)
    }

    @Test
    fun productCommentWithoutMentionIsSent() {
        // The same send path as the goods test, but with text that mentions nobody; single() also
        // fails if more than one comment was stored.
        Device.signIn("alice")
        Device.bootToMain()
        Device.start(Intent(Device.app, ProdDetailActivity::class.java).putExtra("goodsId", 1))
        Device.settle(2000)
        Device.click(R.id.imgDiscuss)
        val popup = shadowOf(Device.app).latestPopupWindow.contentView
        popup.findViewById<EditText>(R.id.etKeyWords).setText("nice pole")
        popup.findViewById<View>(R.id.tvSend).performClick()
        Device.settle(1500)
        assertEquals("nice pole", state.goodsComments.single().content)
    }

    @Test
    fun followWithAnExpiredLoginOpensTheLogin() {
        val me = Device.signIn("alice")
        val bob = state.addUser("bob", "secret1", "13800000002")
        openUserPage(bob.id)
        // Only the server's copy of the token is changed, so the token the app still holds no
        // longer matches on the next request.
        me.token = "expired"
        // The longer settle gives the failed request and the move to the login screen time to
        // finish.
        Device.click(R.id.cbBtnFollow, 3000)
        assertTrue(state.follows.isEmpty())
        assertTrue(Device.top is LoginFirstActivity)
        // The app's stored token must be emptied along with the switch to login.
        assertEquals("", UserSession.token)
    }
}
