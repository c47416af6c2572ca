/*
 * Robolectric tests that drive the app's main screen against an in-process forum server. Each test
 * seeds ForumServer.state with users, follows, posts, tags or a version record, and boots to
 * MainActivity through Device. It then clicks views and settles before checking both what the
 * lists show and what the server state now holds. Seeding must come before main(), because the
 * first pages load while booting; later changes to state reach only the server, not rows already
 * on screen. The helpers find fragments, including child fragments, walk view trees for laid-out
 * rows, read adapter counts, trigger load-more and pop started intents.
 */
package com.talletor.ipole

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout
import com.talletor.ipole.ui.cart.CartActivity
import com.talletor.ipole.ui.login.LoginFirstActivity
import com.talletor.ipole.ui.main.DiscoverFriendFragment
import com.talletor.ipole.ui.main.DiscoverSpecialFragment
import com.talletor.ipole.ui.main.HomeIndexFragment
import com.talletor.ipole.ui.main.MainActivity
import com.talletor.ipole.ui.main.MoreUserActivity
import com.talletor.ipole.ui.main.SearchFragment
import com.talletor.ipole.ui.main.SearchMoreFragment
import com.talletor.ipole.ui.main.SearchPopularFragment
import com.talletor.ipole.ui.post.CommentPostActivity
import com.talletor.ipole.ui.post.PostDetailActivity
import com.talletor.ipole.ui.search.SearchKeyWordsActivity
import com.talletor.ipole.ui.set.FeedBackActivity
import com.talletor.ipole.ui.share.ShareCodeActivity
import com.talletor.ipole.ui.shop.ShopDetailActivity
import com.talletor.ipole.ui.tags.TagDetailActivity
import forumserver.Account
import forumserver.ForumServer
import forumserver.Post
import forumserver.Tag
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

@RunWith(RobolectricTestRunner::class)
class MainTabsTest {
    /**
     * A getter, so each access reads ForumServer.state as it is at that moment, including after
     * Device.reset().
     */
    private val state get() = ForumServer.state

    /**
     * Runs before each test, so every test starts from Device.reset().
     */
    @Before
    fun fresh() = Device.reset()

    /**
     * Every test user gets the same password; only the mobile number differs between users.
     */
    private fun user(name: String, mobile: String) = state.addUser(name, "secret1", mobile)
    /**
     * Takes a fresh id from state.newId(), attaches one image path and the given tag ids, then
     * appends to state.posts. The returned object is the one the server holds, so tests read
     * likes, unLikes and collects on it after clicks.
     */
    private fun post(author: Account, desc: String, vararg tagIds: Int) =
            Post(state.newId(), author.id, desc, listOf("uploads/p.jpg")).also { it.tagIds.addAll(tagIds.toList()); state.posts.add(it) }

    /**
     * first{} throws if no MainActivity is among Device.activities after booting.
     */
    private fun main(): MainActivity {
        Device.bootToMain()
        return Device.activities.first { it is MainActivity } as MainActivity
    }

    /**
     * Searches top-level fragments plus one level of their children, such as pager pages inside a
     * tab fragment; deeper fragments are not found. The reified F makes the is-check work at run
     * time, and first{} throws when none matches.
     */
    private inline fun <reified F : Fragment> Activity.fragment(): F = (this as MainActivity).supportFragmentManager.fragments
            .flatMap { listOf(it) + it.childFragmentManager.fragments }.first { it is F } as F

    /** The views with [id] under [root], in drawing order (the rows a list has laid out). */
    private fun views(root: View, id: Int): List<View> =
            (if (root.id == id) listOf(root) else emptyList()) +
                    ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it), id) } } ?: emptyList())

    /**
     * Counts adapter items, not laid-out rows, so header and block rows count too; 0 while no
     * adapter is set.
     */
    private fun count(root: View) = root.findViewById<RecyclerView>(R.id.swipe_target).adapter?.itemCount ?: 0

    /**
     * Setting isLoadingMore fires the layout's load-more request; settle lets the response reach
     * the list.
     */
    private fun loadMore(root: View) {
        root.findViewById<SwipeToLoadLayout>(R.id.refreshLayout).isLoadingMore = true
        Device.settle()
    }

    /** The text of the last toast: ToastHelper's toasts carry it in their own view. */
    private fun toast(): String = ShadowToast.getLatestToast().view.let {
        (it.findViewById<TextView>(R.id.toast_des) ?: it.findViewById(R.id.toast_des1)).text.toString()
    }

    /**
     * Pops the next recorded intent from the application shadow, so each call consumes one start
     * and repeated clicks need one call each, in order. Returning the platform value as a non-null
     * Intent fails at once if nothing was started.
     */
    private fun started(): Intent = shadowOf(Device.app).nextStartedActivity

    // --- 1. home feed

    @Test
    fun homeFeedPagesByTenLikesAndSaysNoMore() {
        val alice = Device.signIn()
        val bob = user("bob", "13800000002")
        val carol = user("carol", "13800000003")
        // Pairs read as follower to followed, as the (alice, bob) check after following bob
        // confirms.
        state.follows.addAll(listOf(alice.id to carol.id, carol.id to bob.id)) // bob: one follow in common, carol none
        // 21 posts in all, and posts.last() is carol's. The feed lists newest first, so her post
        // is the top row and receives the first like below.
        val posts = (1..20).map { post(bob, "post $it") } + post(carol, "post 21")
        val home = main().fragment<HomeIndexFragment>().view!!
        assertEquals(11, count(home)) // the header row and 10 posts
        // The top two rows are carol's post 21, with no common follows, and bob's post 20.
        val (carolsLine, bobsLine) = views(home, R.id.tvFriend).take(2).map { it as TextView }
        assertEquals(View.GONE, carolsLine.visibility)
        assertEquals(View.VISIBLE, bobsLine.visibility)
        assertEquals(Device.app.getString(R.string.comment_follow_info, 1), bobsLine.text.toString())
        loadMore(home)
        // Header 1, posts 10 + 10, and the block make 22.
        assertEquals(22, count(home)) // 20 posts, the recommended-users block at 15
        loadMore(home)
        // The third page holds only post 21: 22 + 1 = 23.
        assertEquals(23, count(home))
        loadMore(home)
        // A fourth request finds nothing, so a toast replaces new rows and the load-more state is
        // cleared.
        assertEquals(Device.app.getString(R.string.pushmsg_center_no_more_msg), toast())
        assertFalse(home.findViewById<SwipeToLoadLayout>(R.id.refreshLayout).isLoadingMore)

        (views(home, R.id.tvLike).first() as CheckBox).performClick()
        Device.settle()
        // Liking the top row adds alice only to carol's post.
        assertEquals(setOf(alice.id), posts.last().likes)
        val box = views(home, R.id.tvLike).first() as CheckBox
        assertTrue(box.isChecked)
        assertEquals("1", box.text.toString())

        // A refresh reloads only the first page, so the count drops back from 23 to 11.
        home.findViewById<SwipeToLoadLayout>(R.id.refreshLayout).isRefreshing = true
        Device.settle()
        assertEquals(11, count(home))
    }

    @Test
    fun aNetworkErrorStopsTheRefreshSpinner() {
        Device.signIn()
        val home = main().fragment<HomeIndexFragment>().view!!
        val refresh = home.findViewById<SwipeToLoadLayout>(R.id.refreshLayout)
        // The port is kept so the finally block restarts the server where later tests expect it,
        // even if an assertion fails.
        val port = ForumServer.port
        ForumServer.stop()
        try {
            refresh.isRefreshing = true
            Device.settle()
            // The failed request must still end the refresh spinner.
            assertFalse(refresh.isRefreshing)
            assertEquals(Device.app.getString(R.string.network_not_connected), toast())
        } finally {
            ForumServer.start(port)
        }
    }

    @Test
    fun aFailedLikeRevertsTheBoxAndEntriesOpenTheirScreens() {
        Device.signIn()
        val bob = user("bob", "13800000002")
        val post = post(bob, "hello")
        val home = main().fragment<HomeIndexFragment>().view!!
        // Cleared after the feed has loaded: the row stays on screen, but the like targets a post
        // the server no longer has, so the box must go back to unchecked.
        state.posts.clear()
        val box = views(home, R.id.tvLike).first() as CheckBox
        box.performClick()
        Device.settle()
        assertFalse(box.isChecked)

        // The picture opens the post with its id, and the author block opens the author's shop
        // with the user id.
        views(home, R.id.imgProd).first().performClick()
        started().let { assertEquals(PostDetailActivity::class.java.name, it.component!!.className); assertEquals(post.id, it.getIntExtra("postId", 0)) }
        views(home, R.id.clUserInfo).first().performClick()
        started().let { assertEquals(ShopDetailActivity::class.java.name, it.component!!.className); assertEquals(bob.id, it.getIntExtra("userId", 0)) }
    }

    @Test
    fun recommendedUserIsFollowedAndViewAllListsTheOthers() {
        val alice = Device.signIn()
        val bob = user("bob", "13800000002")
        val carol = user("carol", "13800000003")
        state.follows.addAll(listOf(alice.id to carol.id, carol.id to bob.id)) // bob: one follow in common
        // 21 posts, so one load-more reaches row 15, where the recommended-users block sits.
        repeat(21) { post(bob, "post $it") }
        val home = main().fragment<HomeIndexFragment>().view!!
        loadMore(home)
        // Scrolls so the block is laid out; views() sees only rows that exist as views.
        home.findViewById<RecyclerView>(R.id.swipe_target).scrollToPosition(15)
        Device.settle(300)
        val block = views(home, R.id.recyclerComUser).single()
        assertEquals(3, (block as RecyclerView).adapter!!.itemCount) // the shops maker and steelworks, bob
        // Index 2 is bob, the only entry with a follow in common.
        assertEquals(Device.app.getString(R.string.comment_follow_info, 1), (views(block, R.id.tvCommonFollow)[2] as TextView).text.toString())
        views(block, R.id.cbFollow)[2].performClick()
        Device.settle()
        // Following from the block stores alice to bob on the server.
        assertTrue((alice.id to bob.id) in state.follows)

        views(home, R.id.tvViewAll).single().performClick()
        val more = Device.settle() as MoreUserActivity
        // Lists maker and steelworks only; bob, followed just before, is not among them.
        assertEquals(listOf("maker", "steelworks"), views(more.window.decorView, R.id.tvName).map { (it as TextView).text.toString() })
        // Returns to main before clicking views of the block again.
        Device.top.finish()
        Device.settle(300)
        // Index 1 follows the block order maker, steelworks, bob.
        views(block, R.id.myCardView)[1].performClick() // steelworks' shop
        val shop = Device.settle(1500) as ShopDetailActivity
        // Checking the third tab shows the shop's products, here the single one.
        shop.findViewById<RadioButton>(R.id.imgDetail3).isChecked = true
        Device.settle(1500)
        views(shop.findViewById(R.id.recyclerShop), R.id.tvProdName).single().let { assertEquals("Steel pole", (it as TextView).text.toString()) }
    }

    // --- 2. update check and download

    /** Offers [code] with the download at [path] on the server; only uploads/app.apk is there. */
    private fun offerVersion(code: Int, path: String = "uploads/app.apk") {
        // The file exists only at uploads/app.apk, whatever path is offered, so any other path
        // points the url at nothing.
        state.uploads["uploads/app.apk"] = ByteArray(5000) { 7 }
        // Per the tests below, code 1 shows no update dialog and code 2 starts a download.
        state.version.addProperty("versionCode", code)
        state.version.addProperty("versionName", "2.0")
        // The url is the ipole.prefix system property followed by the path.
        state.version.addProperty("url", System.getProperty("ipole.prefix") + path)
    }

    /** The update dialog (AppUpdater's, with its progress bar), if one is showing. */
    private fun updateDialog() = ShadowDialog.getShownDialogs().firstOrNull { it.isShowing && it.findViewById<View>(R.id.update_progress) != null }

    @Test
    fun newerVersionDownloadsAndAsksToInstall() {
        offerVersion(2)
        val main = main()
        assertTrue(state.version.get("url").asString.isNotEmpty())
        // After the download, the app asks for the unknown-sources setting through
        // startActivityForResult with request code 3001, and no dialog is left showing.
        val asked = shadowOf(main).nextStartedActivityForResult
        assertEquals(3001, asked.requestCode)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, asked.intent.action)
        assertNull(updateDialog())

        // Granting the setting leads straight to the install intent.
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, null)
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, started().action)
    }

    @Test
    fun sameVersionShowsNothingAndAFailedDownloadClosesTheDialog() {
        offerVersion(1)
        main()
        // Same version: no update dialog was ever shown.
        assertTrue(ShadowDialog.getShownDialogs().none { it.findViewById<View>(R.id.update_progress) != null })

        // Resets inside the test so the second boot starts from a fresh device.
        Device.reset()
        offerVersion(2, "missing/app.apk")
        main()
        // getShownDialogs keeps dialogs after dismissal, so the dialog was shown. The null below
        // proves it is closed again.
        assertTrue(ShadowDialog.getShownDialogs().any { it.findViewById<View>(R.id.update_progress) != null })
        assertNull(updateDialog())
        assertTrue(ShadowToast.showedToast(Device.app.getString(R.string.host_error1)))
    }

    // --- 3. discover: specials

    @Test
    fun specialsListBannersAndTheShareItemOpensShareCodeOrLogin() {
        Device.signIn()
        val main = main()
        Device.click(R.id.tvTabDiscover)
        // Page 0 of the discover pager holds the specials.
        main.findViewById<ViewPager>(R.id.viewPager).currentItem = 0
        Device.settle(300)
        val specials = main.fragment<DiscoverSpecialFragment>().view!!
        assertEquals(2, count(specials))
        // The last special answers with an ended-activity toast instead of a screen.
        views(specials, R.id.tvName).last().let { (it.parent as View).performClick() }
        assertEquals(Device.app.getString(R.string.activity_ends), toast())
        views(specials, R.id.tvName).first().let { (it.parent as View).performClick() }
        assertEquals(ShareCodeActivity::class.java.name, started().component!!.className)

        // Without a session the same first item opens the login screen instead of the share
        // screen.
        com.talletor.ipole.api.UserSession.clearSession()
        views(specials, R.id.tvName).first().let { (it.parent as View).performClick() }
        assertEquals(LoginFirstActivity::class.java.name, started().component!!.className)
    }

    // --- 4. discover: friends

    @Test
    fun friendsPostsAreLikedDislikedCollectedAndOpenComments() {
        val alice = Device.signIn()
        val bob = user("bob", "13800000002")
        val carol = user("carol", "13800000003")
        state.follows.add(alice.id to bob.id)
        post(bob, "bob's post")
        post(carol, "carol's post")
        val main = main()
        Device.click(R.id.tvTabDiscover)
        val friends = main.fragment<DiscoverFriendFragment>().view!!
        assertEquals(1, count(friends)) // bob's: carol is not followed

        // Picks the first row that has both a like and a dislike box.
        val row = views(friends, R.id.cbLike).map { it.parent as View }.first { views(it, R.id.cbUnLike).isNotEmpty() }
        views(row, R.id.cbLike).single().performClick(); Device.settle()
        // Like and then dislike leaves alice only in unLikes: the dislike removes the earlier
        // like.
        views(row, R.id.cbUnLike).single().performClick(); Device.settle()
        val liked = state.posts.first { it.unLikes.isNotEmpty() }
        assertEquals(setOf(alice.id), liked.unLikes)
        assertTrue(liked.likes.none { it == alice.id })
        assertFalse((views(friends, R.id.cbLike).first() as CheckBox).isChecked)
        views(friends, R.id.cbCollect).first().performClick(); Device.settle()
        // Collecting adds alice to exactly one post's collects.
        assertEquals(1, state.posts.count { alice.id in it.collects })

        views(friends, R.id.tvCommentCount).first().performClick()
        assertEquals(CommentPostActivity::class.java.name, started().component!!.className)
    }

    @Test
    fun aPostAFriendLikedNamesTheFriendAndItsPictureUserAndMenuOpenTheirScreens() {
        val alice = Device.signIn()
        val bob = user("bob", "13800000002")
        val carol = user("carol", "13800000003")
        state.follows.add(alice.id to bob.id)
        // carol is not followed, but bob, whom alice follows, liked her post, so it enters the
        // friends list, unlike the previous test.
        val post = post(carol, "carol's post").also { it.likes.add(bob.id) }
        val main = main()
        Device.click(R.id.tvTabDiscover)
        val friends = main.fragment<DiscoverFriendFragment>().view!!
        assertEquals(1, count(friends))
        assertEquals(Device.app.getString(R.string.like_to_you, "bob"), (views(friends, R.id.tvGoodFriend).single() as TextView).text.toString())

        views(friends, R.id.photo_view).first().performClick()
        started().let { assertEquals(PostDetailActivity::class.java.name, it.component!!.className); assertEquals(post.id, it.getIntExtra("postId", 0)) }
        views(friends, R.id.llUser).single().performClick()
        started().let { assertEquals(ShopDetailActivity::class.java.name, it.component!!.className); assertEquals(carol.id, it.getIntExtra("userId", 0)) }
        views(friends, R.id.tvMenu).single().performClick()
        val menu = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.dialog_list)
        // Item 0 of the menu dialog opens the feedback screen.
        menu.performItemClick(menu.adapter.getView(0, null, menu), 0, 0)
        assertEquals(FeedBackActivity::class.java.name, started().component!!.className)
    }

    // --- 5. search tab

    private fun tags(owner: Account): List<Tag> = (1..2).map { Tag(state.newId(), "tag$it", owner.id).also { t -> state.tags.add(t) } }

    @Test
    fun searchTabShowsHotTagsFollowsATagAndLikesAPost() {
        val alice = Device.signIn()
        val bob = user("bob", "13800000002")
        val (pole, _) = tags(bob)
        // Only the first tag is attached to the post.
        val post = post(bob, "with a tag", pole.id)
        val main = main()
        Device.click(R.id.tvTabSearch)
        val search = main.fragment<SearchFragment>().view!!
        assertEquals(2, search.findViewById<RecyclerView>(R.id.recyclerHead).adapter!!.itemCount)
        // The first header entry is pole, so its tag id is passed on.
        views(search.findViewById(R.id.recyclerHead), R.id.tvName).first().let { (it.parent as View).performClick() }
        started().let { assertEquals(TagDetailActivity::class.java.name, it.component!!.className); assertEquals(pole.id, it.getIntExtra("tagId", 0)) }

        // Reached without switching pages, since fragment() also searches child fragments.
        val popular = main.fragment<SearchPopularFragment>().view!!
        assertEquals(2, count(popular))
        views(popular, R.id.cbFollow).first().performClick(); Device.settle()
        // Following the first popular tag adds alice to pole's followers on the server.
        assertEquals(setOf(alice.id), pole.followers)

        // Page 1 of the search pager is the recommendations list.
        search.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        Device.settle(300)
        val more = main.fragment<SearchMoreFragment>().view!!
        assertEquals(1, count(more))
        views(more, R.id.cbLoveRight).first().performClick(); Device.settle()
        assertEquals(setOf(alice.id), post.likes)
    }

    @Test
    fun guestsGetTwoPagesOfRecommendationsThenLogin() {
        // No signIn here: the whole test runs as a guest.
        val bob = user("bob", "13800000002")
        repeat(25) { post(bob, "post $it") }
        val main = main()
        Device.click(R.id.tvJumpOver) // signed out: skip the login page
        main.findViewById<View>(R.id.tvTabSearch).performClick()
        Device.settle()
        val more = main.fragment<SearchMoreFragment>().view!!
        // Pages of 10: 10, then 20 after one load-more, though 25 posts exist.
        assertEquals(10, count(more))
        loadMore(more)
        assertEquals(20, count(more))
        // Drops earlier starts so started() returns the one caused by the next line.
        shadowOf(Device.app).clearNextStartedActivities()
        // A guest's third page opens login at once, without a settle, and loads nothing.
        more.findViewById<SwipeToLoadLayout>(R.id.refreshLayout).isLoadingMore = true
        assertEquals(LoginFirstActivity::class.java.name, started().component!!.className)
        assertFalse(more.findViewById<SwipeToLoadLayout>(R.id.refreshLayout).isLoadingMore)
        assertEquals(20, count(more))
    }

    // --- 6. keyword search

    @Test
    fun keywordSearchFindsByTabSavesAndDeletesHistory() {
        val alice = Device.signIn()
        val bob = user("bob", "13800000002")
        // bobby also matches the keyword "bob", giving two users.
        user("bobby", "13800000003")
        post(bob, "bob rides")
        main()
        val screen = Device.click(R.id.tvSearchBox) as SearchKeyWordsActivity
        val root = screen.window.decorView
        assertEquals(4, count(root)) // the shops, bob and bobby recommended, no history yet

        Device.search(screen, "bob")
        assertEquals(3, count(root)) // two users, one post
        // Tab 1 narrows the results to users: bob and bobby.
        screen.findViewById<ViewGroup>(R.id.tabLayout).getChildAt(1).performClick(); Device.settle()
        assertEquals(2, count(root))
        // The first user row is bob; opening him stores one history entry for alice with bob as
        // target.
        views(root, R.id.llItem).first().performClick()
        Device.settle(500)
        assertEquals(ShopDetailActivity::class.java.name, Device.top.javaClass.name)
        assertEquals(listOf(bob.id), state.searches.filter { it.userId == alice.id }.map { it.targetId })

        Device.top.finish(); Device.settle(300)
        screen.findViewById<View>(R.id.cbDelete).performClick(); Device.settle() // clears the box: recommendations and history
        // Four recommendation rows plus the history row make 5.
        assertEquals(5, count(root))
        root.findViewById<RecyclerView>(R.id.swipe_target).scrollToPosition(4); Device.settle(300) // the history row, last
        // Only shown delete buttons count; the last one belongs to the history row.
        views(root, R.id.cbDelete).filter { it.isShown }.last().performClick(); Device.settle()
        assertTrue(state.searches.isEmpty())
        Device.search(screen, "bob")
        assertEquals(3, count(root)) // cleared from the users tab, the search is back on all types
    }

    @Test
    fun anEmptyKeywordSendsNoSearch() {
        Device.signIn()
        main()
        val screen = Device.click(R.id.tvSearchBox)
        // Only requests logged after this point are checked.
        val before = ForumServer.log.size
        // A keyword of spaces only.
        Device.search(screen, "   ")
        assertTrue(ForumServer.log.drop(before).none { it.startsWith("GET search/type") })
    }

    // --- 7. cart

    @Test
    fun cartShowsItsTitleAndStaysEmpty() {
        Device.signIn()
        main()
        // Snapshot to prove that opening the cart sends no request at all.
        val before = ForumServer.log.size
        val cart = Device.start(Intent(Device.app, CartActivity::class.java))
        Device.settle()
        // The title format is filled with 3.
        assertEquals(String.format(Device.app.getString(R.string.shopping_cart_title), 3), cart.findViewById<TextView>(R.id.tvBarTitle).text.toString())
        assertEquals(0, count(cart.window.decorView))
        assertEquals(before, ForumServer.log.size)
    }
}
