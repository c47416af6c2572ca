/*
 * Exercises the settings screen and the screens it leads to: cache clearing, the push switch,
 * logging out, password reset by SMS code, the blacklist, feedback with pictures, the invite code
 * page, the leaderboard, and the balance page with its payout account, withdrawals and lottery.
 * Every test starts from Device.reset with a signed-in user held in me. Most tests reach the
 * settings through settings(), which boots to main, opens the "mine" tab and taps its settings
 * entry, while a few start their screen directly. Assertions compare toasts with string resources
 * or server messages, and read results back from ForumServer.state, the Account object and library
 * singletons such as PushManager and EventBus.
 */
package com.talletor.ipole

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.bumptech.glide.Glide
import com.igexin.sdk.PushManager
import com.talletor.ipole.api.UserSession
import com.talletor.ipole.bean.EventRefresh
import com.talletor.ipole.ui.login.LoginActivity
import com.talletor.ipole.ui.login.LoginFirstActivity
import com.talletor.ipole.ui.main.MainActivity
import com.talletor.ipole.ui.set.BlackListActivity
import com.talletor.ipole.ui.set.FeedBackActivity
import com.talletor.ipole.ui.set.ResetPwdActivity
import com.talletor.ipole.ui.set.SetOptionsActivity
import com.talletor.ipole.ui.share.BalanceActivity
import com.talletor.ipole.ui.share.LeaderBoardActivity
import com.talletor.ipole.ui.share.ShareCodeActivity
import com.talletor.ipole.widget.picker.ui.ImageGridActivity
import com.talletor.ipole.widget.picker.bean.ImageItem
import forumserver.Account
import forumserver.ForumServer
import forumserver.MoneyRecord
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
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
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Set in signedIn before each test; the account the app is signed in as.
     */
    private lateinit var me: Account
    private val state get() = ForumServer.state

    @Before
    fun signedIn() {
        Device.reset()
        // Its mobile later fills the reset form, and its password is expected to be secret1 when a
        // reset fails.
        me = Device.signIn()
    }

    /** Main screen → "mine" tab → the own page's settings entry. */
    private fun settings(): SetOptionsActivity {
        Device.bootToMain()
        Device.click(R.id.tvTabMine)
        Device.click(R.id.tvRight)
        // The cast fails if tvRight on the own page opened anything other than the settings.
        return Device.top as SetOptionsActivity
    }

    private fun text(id: Int, activity: Activity = Device.top) = activity.findViewById<TextView>(id).text.toString()
    private fun type(id: Int, value: String, activity: Activity = Device.top) = activity.findViewById<EditText>(id).setText(value)
    private fun toast() = Device.lastToast()?.toString()
    private fun string(id: Int, vararg args: Any) = Device.app.getString(id, *args)
    private fun dialogView(id: Int): View = ShadowDialog.getLatestDialog().findViewById(id)
    /**
     * Clicks in the newest dialog and then waits, 1500 ms unless told otherwise, so the next check
     * sees what the click led to.
     */
    private fun dialogClick(id: Int, millis: Long = 1500) { dialogView(id).performClick(); Device.settle(millis) }
    /**
     * Only the children the RecyclerView has laid out, in screen order, not every adapter item.
     */
    private fun rows(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it) }
    private fun invite(inviter: Account, count: Int) = repeat(count) {
        // state.users.size is read for both arguments before addUser runs, so each call gets a new
        // name and number; with 3 users present the next is friend3, then friend4.
        state.addUser("friend${state.users.size}", "secret1", "1390000${state.users.size}").inviterId = inviter.id
    }

    @Test
    fun settingsClearCachePushSwitchRateAndInviteRow() {
        val settings = settings()
        // Glide lives on from the first test's app: its cache folder is the one to clear.
        val cached = File(Glide.getPhotoCacheDir(Glide.get(Device.app).context), "entry").apply { writeText("x") }
        // Clearing asks first; tvSure in that dialog clears the cache, and then clear_complete is
        // shown.
        Device.click(R.id.tvClearCache)
        dialogClick(R.id.tvSure)
        assertEquals(string(R.string.clear_complete), toast())
        assertFalse(cached.exists())

        // Push starts turned on, and each tap on tbIsPush flips it, as read back from the push
        // SDK's own state.
        assertTrue(PushManager.getInstance().isPushTurnedOn(Device.app))
        Device.click(R.id.tbIsPush, 200)
        assertFalse(PushManager.getInstance().isPushTurnedOn(Device.app))
        Device.click(R.id.tbIsPush, 200)
        assertTrue(PushManager.getInstance().isPushTurnedOn(Device.app))

        Device.click(R.id.tvApplicationEvaluation, 200)
        assertEquals(string(R.string.we_are_working_hard), toast())
        // The invite code row is visible in the settings.
        assertTrue(settings.findViewById<View>(R.id.llInvitationCode).isShown)

        Device.click(R.id.tvSwitchUser)
        assertTrue(Device.top is LoginFirstActivity)
        // Switching user opens the first login screen and closes the settings.
        assertFalse(settings in Device.activities)
    }

    class Events {
        val seen = ArrayList<String?>()
        @Subscribe fun on(event: EventRefresh) { seen.add(event.refresh) }
    }

    @Test
    fun logOutUnbindsClearsTheUserAndShowsMainSignedOut() {
        settings()
        // An alias is bound first, so that logging out can be seen to clear it.
        PushManager.getInstance().bindAlias(Device.app, me.id.toString())
        val events = Events().also { EventBus.getDefault().register(it) }
        Device.click(R.id.tvExit)
        assertEquals(string(R.string.ok_to_log_out), (dialogView(R.id.tvTitle) as TextView).text.toString())
        // The confirm dialog shows ok_to_log_out, and its tvRight button performs the log out.
        dialogClick(R.id.tvRight)
        // Unregistered before the checks, so a failing assertion does not leave the listener on
        // the default bus for later tests.
        EventBus.getDefault().unregister(events)
        // Logging out posts a post refresh and then a user info refresh, in that order.
        assertEquals(listOf("refreshPost", "refreshUserInfo"), events.seen)
        assertEquals(0, UserSession.userId)
        assertNull(PushManager.getInstance().alias)
        assertTrue(Device.top is MainActivity)
    }

    @Test
    fun changePasswordWithAnSmsCode() {
        settings()
        val reset = Device.click(R.id.tvResetPassword) as ResetPwdActivity
        assertEquals(me.mobile, text(R.id.etPhone))
        Device.click(R.id.tvVerificationCode)
        // Tapping tvVerificationCode makes the server store a code under the mobile number; the
        // test reads it back, and the !! fails if no code was sent.
        type(R.id.etVerCode, state.smsCodes[me.mobile]!!)
        type(R.id.etNewPwd, "newpass1")
        Device.click(R.id.tvDefine)
        assertEquals(string(R.string.successfully_modified), toast())
        assertTrue(reset.isFinishing)
        // A successful reset leaves no reset token on the server.
        assertTrue(state.resetTokens.isEmpty())
        // The new password is checked by signing in with it on a fresh login screen.
        Device.start(Intent(Device.app, LoginActivity::class.java).putExtra("closeDirectly", false))
        type(R.id.etUserName, me.mobile)
        type(R.id.etPwd, "newpass1")
        Device.click(R.id.tvLogIn, 2500)
        assertEquals(string(R.string.login_successful), toast())
    }

    @Test
    fun changePasswordInputRulesAndAWrongCode() {
        val reset = Device.start(Intent(Device.app, ResetPwdActivity::class.java))
        // The checks run in a fixed order, seen by fixing one field at a time: the 5-character
        // password fails first, the 8-character one gets past to the empty code, and clearing the
        // phone then gives user_name_info although the code is still empty, so the phone is
        // checked before the code.
        type(R.id.etNewPwd, "abc12")
        Device.click(R.id.tvDefine, 200)
        assertEquals(string(R.string.enter_password_info), toast())
        type(R.id.etNewPwd, "abcdef12")
        Device.click(R.id.tvDefine, 200)
        assertEquals(string(R.string.verification_code_info), toast())
        type(R.id.etPhone, "")
        Device.click(R.id.tvDefine, 200)
        assertEquals(string(R.string.user_name_info), toast())
        type(R.id.etPhone, me.mobile)
        type(R.id.etVerCode, "000000")
        Device.click(R.id.tvDefine)
        // With every field valid, the wrong code reaches the server and its message is shown; the
        // password keeps secret1 and the screen stays open.
        assertEquals("Wrong verification code", toast())
        assertEquals("secret1", me.password)
        assertFalse(reset.isFinishing)
    }

    @Test
    fun blacklistSelectOneAndRemoveIt() {
        val bob = state.addUser("bob", "secret1", "13800000002")
        val carol = state.addUser("carol", "secret1", "13800000003")
        me.blacklist.addAll(listOf(bob.id, carol.id))
        settings()
        val black = Device.click(R.id.tvBlacklist) as BlackListActivity
        val list = black.findViewById<RecyclerView>(R.id.swipe_target)
        // rows reads the laid-out children, so the names come in list order, bob then carol.
        assertEquals(listOf("bob", "carol"), rows(list).map { it.findViewById<TextView>(R.id.tvName).text.toString() })
        Device.click(R.id.tvRight, 300)
        // In edit mode tvRight reads complete, and after the delete it returns to edit_post.
        assertEquals(string(R.string.complete), text(R.id.tvRight))
        // In edit mode, tapping a row's llDetail selects that row instead of opening it.
        rows(list)[0].findViewById<View>(R.id.llDetail).performClick()
        Device.click(R.id.tvDelete, 300)
        dialogClick(R.id.tvSure)
        assertEquals(listOf(carol.id), me.blacklist.toList())
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals(string(R.string.edit_post), text(R.id.tvRight))
    }

    @Test
    fun blacklistSelectAllRemovesAllAndNothingSelectedAsksToChoose() {
        // Two users, user0 and user1, are put on the blacklist.
        repeat(2) { me.blacklist.add(state.addUser("user$it", "secret1", "1380000001$it").id) }
        val black = Device.start(Intent(Device.app, BlackListActivity::class.java))
        Device.settle()
        Device.click(R.id.tvRight, 300)
        Device.click(R.id.tvDelete, 300)
        // Confirming with nothing selected removes no one, shows please_choose and keeps the edit
        // menu open.
        dialogClick(R.id.tvSure)
        assertEquals(2, me.blacklist.size)
        assertEquals(string(R.string.please_choose), toast())
        assertTrue(black.findViewById<View>(R.id.relMenu).isShown)

        // Select all then removes both users, and the list empties.
        Device.click(R.id.cbSelectAll, 300)
        Device.click(R.id.tvDelete, 300)
        dialogClick(R.id.tvSure)
        assertTrue(me.blacklist.isEmpty())
        assertEquals(0, black.findViewById<RecyclerView>(R.id.swipe_target).adapter!!.itemCount)
    }

    @Test
    fun feedbackWithPicturesIsUploadedAndSent() {
        settings()
        val feedback = Device.click(R.id.tvFeedBack) as FeedBackActivity
        // llLogic chooses the interaction logic category, which is sent as that string's text.
        Device.click(R.id.llLogic, 200)
        // Surrounding spaces are trimmed before the text is sent.
        type(R.id.etContent, "  The list jumps  ")
        val photos = ArrayList((0 until 2).map { i ->
            val file = File(Device.app.filesDir, "photo$i.jpg")
            file.outputStream().use { Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            ImageItem().apply { path = file.path }
        })
        // the add cell opens the picker; it answers with the chosen images
        feedback.onItemClick(null, -1)
        // The picker is started through the application, so its intent is read from the app's
        // shadow rather than the activity's.
        val asked = shadowOf(Device.app).nextStartedActivity
        assertEquals(ImageGridActivity::class.java.name, asked.component!!.className)
        // The answer, result 1004 with two JPEG files, is fed to the feedback screen as if the
        // picker had returned.
        shadowOf(feedback).receiveResult(asked, 1004, Intent().putExtra("extra_result_items", photos))
        Device.click(R.id.tvRight, 4000)
        assertEquals(string(R.string.submitted_successfully), toast())
        assertTrue(feedback.isFinishing)
        val sent = state.feedback.single()
        assertEquals("The list jumps", sent["content"].asString)
        assertEquals(string(R.string.interaction_logic), sent["type"].asString)
        // Both pictures are uploaded first and sent as one comma-joined headPic value of server
        // upload paths.
        val pics = sent["headPic"].asString.split(",")
        assertEquals(2, pics.size)
        assertTrue(pics.all { it in state.uploads })
    }

    @Test
    fun feedbackNeedsACategoryAndText() {
        Device.start(Intent(Device.app, FeedBackActivity::class.java))
        type(R.id.etContent, "text")
        // With text but no category the submit gives feedback_info; with a category but blank text
        // it gives feedback_info1, and nothing is sent either time.
        Device.click(R.id.tvFeedBack, 300)
        assertEquals(string(R.string.feedback_info), toast())
        Device.click(R.id.llOther, 100)
        assertTrue(Device.top.findViewById<CheckBox>(R.id.cbOther).isChecked)
        type(R.id.etContent, "   ")
        Device.click(R.id.tvFeedBack, 300)
        assertEquals(string(R.string.feedback_info1), toast())
        assertTrue(state.feedback.isEmpty())
    }

    @Test
    fun inviteCodePageSharesThroughWeChatOrSaysWhy() {
        settings()
        val share = Device.click(R.id.llInvitationCode) as ShareCodeActivity
        // The page loads a URL that ends in the user's id.
        assertTrue(shadowOf(share.findViewById<WebView>(R.id.webview)).lastLoadedUrl.endsWith("userId=${me.id}"))
        Device.click(R.id.tvRight, 300)
        // Each share target is picked from a fresh dialog opened by tvRight; the first two answer
        // please_install_wechat and the third wb_not_support.
        dialogClick(R.id.cbWeChat, 300)
        assertEquals(string(R.string.please_install_wechat), toast())
        // The toast record is cleared, so the second share check cannot pass on the first toast.
        ShadowToast.reset()
        Device.click(R.id.tvRight, 300)
        dialogClick(R.id.cbFriends, 300)
        assertEquals(string(R.string.please_install_wechat), toast())
        Device.click(R.id.tvRight, 300)
        dialogClick(R.id.cbSina, 300)
        assertEquals(string(R.string.wb_not_support), toast())
    }

    @Test
    fun leaderboardMarksTheOwnRowAndShowsTheRules() {
        val bob = state.addUser("bob", "secret1", "13800000002")
        // bob invites 3 users and alice 2, so bob ranks first and alice second.
        invite(bob, 3)
        invite(me, 2)
        settings()
        Device.click(R.id.tvMyBalance)
        val board = Device.click(R.id.tvRight) as LeaderBoardActivity
        val rows = rows(board.findViewById(R.id.swipe_target))
        // The own row shows the my label instead of the name, with person_num for 2 invites, and
        // tvSerialNumber gives the own rank, 2.
        assertEquals(listOf("bob", string(R.string.my)), rows.map { it.findViewById<TextView>(R.id.tvUserName).text.toString() })
        assertEquals(string(R.string.person_num, 2), rows[1].findViewById<TextView>(R.id.tvPersonNum).text.toString())
        assertEquals("2", text(R.id.tvSerialNumber))
        // On the leaderboard, tvRight opens the rules dialog with its close button.
        Device.click(R.id.tvRight, 300)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(dialogView(R.id.imgClose).isShown)
    }

    @Test
    fun balanceBindAlipayThenWithdrawTwice() {
        me.balance = 10.0
        // The seeded record is the first of 3 history rows; the two withdrawals below add the
        // others.
        state.money.add(MoneyRecord(me.id, 10.0, "Red envelope"))
        settings()
        val balance = Device.click(R.id.tvMyBalance) as BalanceActivity
        assertEquals("10.00", text(R.id.tvPrice))
        // With no account bound yet, tvWithdraw first opens the binding dialog.
        Device.click(R.id.tvWithdraw, 300)
        (dialogView(R.id.etAccount) as EditText).setText("alice@pay.example")
        (dialogView(R.id.etName) as EditText).setText("Alice")
        dialogClick(R.id.tvConfirm)
        assertEquals("Alipay account bound", toast())
        // The bound account is shown on the page, and the real name is stored on the account.
        assertEquals("alice@pay.example", text(R.id.tvAccountNumber))
        assertEquals("Alice", me.aliPayName)

        Device.click(R.id.tvWithdraw, 300)
        (dialogView(R.id.etGetMoney) as EditText).setText("4")
        dialogClick(R.id.tvConfirm)
        // 10.00 less 4 leaves 6.00.
        assertEquals("6.00", text(R.id.tvPrice))
        // the reused dialog checks against the balance now, not the one of its first opening
        Device.click(R.id.tvWithdraw, 300)
        (dialogView(R.id.etGetMoney) as EditText).setText("7")
        dialogClick(R.id.tvConfirm, 300)
        // 7 is more than the 6 left, so not_enough is shown and nothing is taken.
        assertEquals(string(R.string.not_enough), toast())
        Device.click(R.id.tvWithdraw, 300)
        // tvAllMoney fills in the whole balance, 6.00, and confirming it brings the balance to
        // 0.00.
        dialogView(R.id.tvAllMoney).performClick()
        assertEquals("6.00", (dialogView(R.id.etGetMoney) as EditText).text.toString())
        dialogClick(R.id.tvConfirm)
        assertEquals("0.00", text(R.id.tvPrice))
        assertEquals(0.0, me.balance, 0.001)
        val history = balance.findViewById<RecyclerView>(R.id.recyclerDetail)
        assertEquals(3, history.adapter!!.itemCount)
        // History is newest first, so row 0 is the last withdrawal of 6, shown as a negative
        // amount.
        assertEquals("-6.00", rows(history)[0].findViewById<TextView>(R.id.tvPrice).text.toString())
    }

    @Test
    fun bindAndWithdrawInputRules() {
        me.balance = 5.0
        val balance = Device.start(Intent(Device.app, BalanceActivity::class.java))
        Device.settle()
        // tvUpdate opens the binding dialog; an empty account gives account_info, then an account
        // without a name gives real_name_info.
        Device.click(R.id.tvUpdate, 300)
        dialogClick(R.id.tvConfirm, 300)
        assertEquals(string(R.string.account_info), toast())
        (dialogView(R.id.etAccount) as EditText).setText("alice@pay.example")
        dialogClick(R.id.tvConfirm, 300)
        assertEquals(string(R.string.real_name_info), toast())
        (dialogView(R.id.etName) as EditText).setText("Alice")
        dialogClick(R.id.tvConfirm)

        Device.click(R.id.tvWithdraw, 300)
        // An empty amount gives withdraw_info.
        dialogClick(R.id.tvConfirm, 300)
        assertEquals(string(R.string.withdraw_info), toast())
        Device.click(R.id.tvWithdraw, 300)
        (dialogView(R.id.etGetMoney) as EditText).setText("0")
        dialogClick(R.id.tvConfirm, 300)
        // An amount of 0 is refused by clearing the field.
        assertEquals("", (dialogView(R.id.etGetMoney) as EditText).text.toString())
        Device.click(R.id.tvWithdraw, 300)
        (dialogView(R.id.etGetMoney) as EditText).setText("5.5")
        dialogClick(R.id.tvConfirm, 300)
        // 5.5 against a 5.0 balance gives not_enough, and both the account and the shown balance
        // stay at 5.
        assertEquals(string(R.string.not_enough), toast())
        assertEquals(5.0, me.balance, 0.001)
        assertEquals("5.00", text(R.id.tvPrice, balance))
    }

    @Test
    fun lotteryAddsTheAmountWhenTheActivityIsOnAndFiveWereInvited() {
        // Five invited users make the lottery entry usable while the server's activity is on.
        invite(me, 5)
        settings()
        val balance = Device.click(R.id.tvMyBalance) as BalanceActivity
        assertEquals("5", text(R.id.tvPersonNum))
        assertTrue(balance.findViewById<View>(R.id.tvReceivingARedEnvelope).isEnabled)
        Device.click(R.id.tvReceivingARedEnvelope, 3000)
        // The draw must create exactly one money record for alice; single fails otherwise.
        val won = state.money.single { it.userId == me.id }.amount
        assertTrue(won > 0)
        // The prize dialog and the balance both show the won amount formatted to two decimals.
        assertEquals(string(R.string.red_envelope1, String.format("%.2f", won)), (dialogView(R.id.tvContent) as TextView).text.toString())
        assertEquals(String.format("%.2f", won), text(R.id.tvPrice, balance))
    }

    @Test
    fun lotteryEntryHidesWhenTheActivityHasEnded() {
        invite(me, 5)
        settings()
        val balance = Device.click(R.id.tvMyBalance) as BalanceActivity
        // The activity's status is changed on the server after the page has loaded, so the page
        // still offers the entry and only the tap finds out.
        state.data.getAsJsonArray("activities")[0].asJsonObject.addProperty("status", 0)
        Device.click(R.id.tvReceivingARedEnvelope)
        // The tap hides the entry and pays nothing.
        assertFalse(balance.findViewById<View>(R.id.tvReceivingARedEnvelope).isShown)
        assertTrue(state.money.isEmpty())
    }
}
