/*
 * Robolectric tests of the sign-in flows, all driven through Device against ForumServer running in
 * this process: login, registration with an SMS code, password reset, the two-page profile, the
 * terms links, expired tokens and network failures. Each test starts from Device.reset and seeds
 * accounts, posts or tags into ForumServer.state. It then types into fields and clicks, letting a
 * stated number of milliseconds pass so that requests can go out and answers come back. Last, it
 * checks the latest toast, the screen on top, the server's records and UserSession. Checks that
 * need no request use the default wait.
 */
package com.talletor.ipole

import android.app.Activity
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.talletor.ipole.api.UserSession
import com.talletor.ipole.ui.login.AddInfoActivity
import com.talletor.ipole.ui.login.AddInfoSecActivity
import com.talletor.ipole.ui.login.ForgetPwdActivity
import com.talletor.ipole.ui.login.LoginActivity
import com.talletor.ipole.ui.login.LoginFirstActivity
import com.talletor.ipole.ui.login.RegisterActivity
import com.talletor.ipole.ui.login.RuleActivity
import com.talletor.ipole.ui.main.MainActivity
import com.talletor.ipole.widget.picker.bean.ImageItem
import com.talletor.ipole.widget.picker.ui.ImageGridActivity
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
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * A getter, not a stored value: reset puts a new ForumState into ForumServer, so each read
     * reaches the current test's state.
     */
    private val state get() = ForumServer.state

    /**
     * Before each test the previous test's screens close, the server starts with empty state, and
     * the stored user is cleared, with the guide marked as seen.
     */
    @Before
    fun fresh() = Device.reset()

    private fun string(id: Int) = Device.app.getString(id)
    /**
     * Null when no toast has been shown yet. A stale toast from an earlier step stays the latest
     * until another replaces it.
     */
    private fun toast() = Device.lastToast()?.toString()
    /**
     * Acts on the screen on top at the moment of the call, so a screen change must have settled
     * first.
     */
    private fun type(id: Int, text: String) = Device.top.findViewById<EditText>(id).setText(text)
    private fun text(id: Int) = Device.top.findViewById<TextView>(id).text.toString()
    /**
     * The server logs each sent code as a line starting "SMS <phone> ". The code is the last word
     * of the newest such line, and last throws when no code was sent to that phone.
     */
    private fun sms(phone: String) = ForumServer.log.last { it.startsWith("SMS $phone ") }.substringAfterLast(' ')

    /** Launcher → guide seen before → main screen with the first login page on top. */
    private fun loginFirst(): Activity {
        // Signed out, the main screen starts with the first login page above it; the 4000 ms of
        // bootToMain cover the splash.
        return Device.bootToMain().also { assertTrue(it is LoginFirstActivity) }
    }

    private fun startLogin() = Device.start(Intent(Device.app, LoginActivity::class.java).putExtra("closeDirectly", false))

    @Test
    fun logInStoresTheUserAndOpensMain() {
        // The returned account holds the id and token the server gave. The session must end up
        // with these same values.
        val bob = state.addUser("bob", "secret1", "13900000002")
        // One post by bob, so that the main screen's user list has exactly one row, his.
        state.posts.add(Post(state.newId(), bob.id, "bob's pole", listOf("uploads/b1.jpg")))
        loginFirst()
        assertTrue(Device.click(R.id.tvLogIn) is LoginActivity)
        type(R.id.etUserName, "bob")
        type(R.id.etPwd, "secret1")
        // 2500 ms lets the login request go to the server and its answer reach the screen before
        // anything is checked.
        Device.click(R.id.tvLogIn, 2500)
        assertEquals(string(R.string.login_successful), toast())
        assertTrue(Device.top is MainActivity)
        assertEquals(bob.id, UserSession.userId)
        assertEquals(bob.token, UserSession.token)
        assertEquals("13900000002", UserSession.cellPhone)
        // back on top, the main screen reloads its users: the signed-in user first, with the publish mark
        val users = Device.top.findViewById<RecyclerView>(R.id.recyclerViewUser)
        assertEquals(1, users.adapter!!.itemCount)
        // A RecyclerView creates no child views until it is measured and laid out. Without this,
        // getChildAt(0) would be null.
        users.measure(0, 0); users.layout(0, 0, 1080, 400)
        assertEquals(View.VISIBLE, users.getChildAt(0).findViewById<View>(R.id.imgPub).visibility)
    }

    @Test
    fun logInNeedsNameAndPasswordAndShowsTheServersRefusal() {
        state.addUser("bob", "secret1", "13900000002")
        startLogin()
        type(R.id.etUserName, "") // it holds the phone last used
        Device.click(R.id.tvLogIn)
        // With the name empty, the name is checked before the password and no request is sent, so
        // no wait is needed.
        assertEquals(string(R.string.user_name_info), toast())
        type(R.id.etUserName, "bob")
        Device.click(R.id.tvLogIn)
        assertEquals(string(R.string.enter_pwd_info), toast())
        type(R.id.etPwd, "wrong12")
        Device.click(R.id.tvLogIn, 2500)
        // The server's refusal text is shown as the toast word for word, and the login screen
        // stays open.
        assertEquals("Wrong user name or password", toast())
        assertTrue(Device.top is LoginActivity)
        // 0 means no user was stored by the refused login.
        assertEquals(0, UserSession.userId)
    }

    @Test
    fun registerWithSmsCodeOpensAddInfo() {
        loginFirst()
        assertTrue(Device.click(R.id.tvRegister) is RegisterActivity)
        type(R.id.etUserName, "13700000001")
        // Asking for a code sends the SMS and starts a countdown that disables the button.
        Device.click(R.id.tvVerificationCode, 2500)
        val button = Device.top.findViewById<CheckBox>(R.id.tvVerificationCode)
        assertFalse(button.isEnabled)
        // The countdown text comes from a format whose number changes every second. Only the part
        // before the first % is compared.
        assertTrue(button.text.startsWith(string(R.string.re_get_ver_code).substringBefore("%")))
        type(R.id.etPwd, "abc123")
        type(R.id.etVerificationCode, sms("13700000001"))
        // Without the agreement ticked, registering stops at please_select_agree, as the next test
        // shows.
        Device.top.findViewById<CheckBox>(R.id.cbRules).isChecked = true
        Device.click(R.id.tvRegister, 2500)
        assertTrue(Device.top is AddInfoActivity)
        // single throws unless registration made exactly one account with this phone.
        val user = state.users.single { it.mobile == "13700000001" }
        assertEquals("abc123", user.password)
        assertEquals(user.id, UserSession.userId)
        assertEquals(user.token, UserSession.token)
    }

    @Test
    fun registerChecksInOrderPasswordStrengthAndRegisteredPhone() {
        state.addUser("bob", "secret1", "13900000002")
        Device.start(Intent(Device.app, RegisterActivity::class.java).putExtra("closeDirectly", false))
        // With the name empty, the code button and the register button both refuse with the same
        // toast, before any request.
        Device.click(R.id.tvVerificationCode)
        assertEquals(string(R.string.user_name_info), toast())
        Device.click(R.id.tvRegister)
        assertEquals(string(R.string.user_name_info), toast())
        type(R.id.etUserName, "13700000001")
        // Five characters is too short, so the password message comes before the code message.
        type(R.id.etPwd, "abc12")
        Device.click(R.id.tvRegister)
        assertEquals(string(R.string.enter_password_info), toast())
        // strength: mixed-case letters and digits fill two thirds of the bar when 6 to 8 long, all of it from 9
        val bar = Device.top.findViewById<View>(R.id.vProgressRateUp)
        // Widths are ints in layout params, so the expected values are truncated. For example,
        // with full = 834.0 px, two thirds gives 556.
        val full = Device.top.resources.getDimension(R.dimen.dp278)
        type(R.id.etPwd, "Abc123")
        assertEquals((2 * full / 3).toInt(), bar.layoutParams.width)
        type(R.id.etPwd, "Abc123456")
        assertEquals(full.toInt(), bar.layoutParams.width)
        // The order of checks is name, password, verification code, then agreement.
        Device.click(R.id.tvRegister)
        assertEquals(string(R.string.verification_code_info), toast())
        // Six digits pass the local check. The agreement is still unticked, so the click stops at
        // please_select_agree with no request.
        type(R.id.etVerificationCode, "123456")
        Device.click(R.id.tvRegister)
        assertEquals(string(R.string.please_select_agree), toast())
        // a Chinese character is refused with the dialog, whose button puts the previous text back
        type(R.id.etPwd, "Abc123456中")
        // The latest dialog is the one the Chinese character opened.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.btnSure).performClick()
        assertEquals("Abc123456", text(R.id.etPwd))
        // a registered phone: the server's text
        type(R.id.etUserName, "13900000002")
        // The server refuses a phone that is already registered, and the button is enabled again
        // so that a code can be asked for once more.
        Device.click(R.id.tvVerificationCode, 2500)
        assertEquals("This phone number is already registered", toast())
        assertTrue(Device.top.findViewById<CheckBox>(R.id.tvVerificationCode).isEnabled)
    }

    @Test
    fun forgotPasswordSetsANewOneThatLogsIn() {
        val bob = state.addUser("bob", "secret1", "13900000002")
        startLogin()
        type(R.id.etUserName, "13900000002")
        // The reset screen takes over the phone typed on the login screen, as the next line
        // checks.
        assertTrue(Device.click(R.id.tvForgetPwd) is ForgetPwdActivity)
        assertEquals("13900000002", text(R.id.etUserName))
        Device.click(R.id.tvVerificationCode, 2500)
        assertFalse(Device.top.findViewById<View>(R.id.tvVerificationCode).isEnabled)
        type(R.id.etVerificationCode, sms("13900000002"))
        type(R.id.etPwd, "newpass1")
        // 3000 ms covers the reset request and the return to the login screen.
        Device.click(R.id.tvFinish, 3000)
        assertEquals(string(R.string.set_pwd_suc), toast())
        // addUser returned the account the server holds, so the reset shows in bob directly.
        assertEquals("newpass1", bob.password)
        // the login form is filled through the event
        assertTrue(Device.top is LoginActivity)
        assertEquals("13900000002", text(R.id.etUserName))
        assertEquals("newpass1", text(R.id.etPwd))
        Device.click(R.id.tvLogIn, 2500)
        assertEquals(bob.id, UserSession.userId)
    }

    @Test
    fun forgotPasswordNeedsARegisteredPhoneAndTheRightCode() {
        state.addUser("bob", "secret1", "13900000002")
        // The phone arrives as the "phone" extra. It is unregistered, so the code request is
        // refused by the server.
        Device.start(Intent(Device.app, ForgetPwdActivity::class.java).putExtra("phone", "13700000001"))
        Device.click(R.id.tvVerificationCode, 2500)
        assertEquals(string(R.string.unregistered), toast())
        type(R.id.etUserName, "13900000002")
        // Here the order of checks is code, then password, then the server.
        Device.click(R.id.tvFinish)
        assertEquals(string(R.string.verification_code_info), toast())
        // The server refuses this code for bob's phone.
        type(R.id.etVerificationCode, "000000")
        Device.click(R.id.tvFinish)
        assertEquals(string(R.string.enter_password_info), toast())
        type(R.id.etPwd, "newpass1")
        Device.click(R.id.tvFinish, 2500)
        assertEquals("Wrong verification code", toast())
        // bob is the only account, and his password is unchanged.
        assertEquals("secret1", state.users.last().password)
    }

    /** Starts the profile page as RegisterActivity does after a registration. */
    private fun addInfo(): AddInfoActivity {
        // The account's name is its phone, as registration leaves it.
        Device.signIn(name = "13700000001", mobile = "13700000001")
        // Six tags, one more than the five the second page needs.
        listOf("Music", "Travel", "Games", "Food", "Sport", "Art").forEach { state.tags.add(Tag(state.newId(), it, 0)) }
        return Device.start(Intent(Device.app, AddInfoActivity::class.java)
                .putExtra("closeDirectly", false).putExtra("amount", 0.0)) as AddInfoActivity
    }

    /** The avatar tap opens the picker; the picture comes back as the picker returns it (no media store here). */
    private fun pickAvatar(addInfo: AddInfoActivity): File {
        addInfo.findViewById<View>(R.id.imgHeader).performClick()
        // The avatar tap asked for a result with request code 100, and the answer is delivered to
        // that request below.
        val asked = shadowOf(addInfo).nextStartedActivityForResult
        assertEquals(100, asked.requestCode)
        // Taking the start from the application's queue also keeps Device.settle from opening the
        // picker screen itself.
        assertEquals(ImageGridActivity::class.java.name, shadowOf(Device.app).nextStartedActivity.component!!.className)
        // 64 bytes, 0 to 63, not a real image. The upload is later compared with them byte for
        // byte.
        val photo = File(Device.app.filesDir, "DCIM/avatar.jpg").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(64) { it.toByte() }) }
        val item = ImageItem().apply { path = photo.path; name = photo.name }
        // The answer carries the chosen items under extra_result_items, with result code 1004.
        shadowOf(addInfo).receiveResult(asked.intent, 1004, Intent().putExtra("extra_result_items", arrayListOf(item)))
        return photo
    }

    private fun pickTags(count: Int) {
        val list = Device.top.findViewById<RecyclerView>(R.id.swipe_target)
        // An exact 2000 by 1500 layout creates cells for the first tags. If a tapped position has
        // no cell, the !! on the holder fails.
        list.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 2000, 1500)
        // Tags 0 to count-1 are tapped in order, so five taps choose the first five tags.
        repeat(count) { list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<View>(R.id.rlTag).performClick() }
        Device.settle(300)
    }

    @Test
    fun completeProfileUploadsTheAvatarAndSavesNameAndTags() {
        val addInfo = addInfo()
        val photo = pickAvatar(addInfo)
        type(R.id.etNickname, "Nick")
        // The button turns on once both the avatar and a nickname are given.
        assertTrue(addInfo.findViewById<View>(R.id.tvComplete).isEnabled)
        // The first page sends the name and avatar, then opens the second page.
        assertTrue(Device.click(R.id.tvComplete, 2500) is AddInfoSecActivity)
        pickTags(5)
        assertTrue(Device.top.findViewById<View>(R.id.tvComplete).isEnabled)
        Device.click(R.id.tvComplete, 3000)
        assertTrue(Device.top is MainActivity)
        val me = state.users.last()
        assertEquals("Nick", me.name)
        // The server keeps uploaded bytes under the path it stored as headPic.
        assertTrue(state.uploads[me.headPic]!!.contentEquals(photo.readBytes()))
        // The first five tags, in the order they were added, are the ones tapped.
        assertEquals(state.tags.take(5).map { it.id }.toSet(), me.tagIds)
        assertEquals("Nick", UserSession.account)
        assertEquals(me.headPic, UserSession.headPic)
    }

    @Test
    fun completeProfileNeedsAvatarNicknameAFreeNameAndFiveTags() {
        // Another account already has the name that is tried first below.
        state.addUser("Nick", "secret1", "13900000002")
        val addInfo = addInfo()
        // the button is disabled until both are given; its handler still has the code's checks
        assertFalse(addInfo.findViewById<View>(R.id.tvComplete).isEnabled)
        // performClick calls the click listener whether or not the view is enabled, so the
        // handler's own checks are reached.
        Device.click(R.id.tvComplete)
        assertEquals(string(R.string.upload_avatar), toast())
        pickAvatar(addInfo)
        Device.click(R.id.tvComplete)
        assertEquals(string(R.string.please_fill_in_nickname), toast())
        type(R.id.etNickname, "Nick")
        Device.click(R.id.tvComplete, 2500)
        assertEquals("The name Nick is taken", toast())
        type(R.id.etNickname, "Nora")
        // A free name passes, and the second page opens.
        Device.click(R.id.tvComplete, 2500)
        pickTags(4)
        // Four tags keep the button disabled, and the handler repeats that at least five are
        // needed.
        assertFalse(Device.top.findViewById<View>(R.id.tvComplete).isEnabled)
        Device.click(R.id.tvComplete)
        assertEquals(string(R.string.choose_at_least_5), toast())
        assertTrue(Device.top is AddInfoSecActivity)
    }

    @Test
    fun termsAndPrivacyLinksOfLoginAndRegisterOpenTheirPages() {
        // Both forms hold the two links in one text: login in tvInfo, registration in the
        // agreement checkbox's text.
        for ((screen, textId) in listOf(LoginActivity::class.java to R.id.tvInfo, RegisterActivity::class.java to R.id.cbRules)) {
            val form = Device.start(Intent(Device.app, screen).putExtra("closeDirectly", false))
            val links = form.findViewById<TextView>(textId)
            for ((flag, page) in listOf(0 to "protocol.html", 1 to "private.html")) {
                (links.text as Spanned).let { t -> t.getSpans(0, t.length, ClickableSpan::class.java).sortedBy { t.getSpanStart(it) }[flag].onClick(links) }
                // settle returns the rule page the span started.
                val rule = Device.settle(300) as RuleActivity
                assertEquals(string(if (flag == 0) R.string.rule_detail1 else R.string.rule_detail2), text(R.id.tvBarTitle))
                // The page is loaded from the server's /docs path.
                assertTrue(shadowOf(rule.findViewById<android.webkit.WebView>(R.id.webview)).lastLoadedUrl.endsWith("/docs/$page"))
                // Closing the rule page puts the form back on top for the next link.
                Device.click(R.id.tvBack, 300)
            }
        }
    }

    @Test
    fun anAnswerWithStatus3ClearsTheUserAndOpensLoginToCloseDirectly() {
        val addInfo = addInfo()
        pickAvatar(addInfo)
        type(R.id.etNickname, "Nick")
        Device.click(R.id.tvComplete, 2500)
        pickTags(5)
        // The server no longer accepts the session's token, so the last step's request is refused
        // with status 3.
        state.users.last().token = "expired"
        Device.click(R.id.tvComplete, 3000)
        // The refusal clears the stored user and its token.
        assertEquals(0, UserSession.userId)
        assertTrue(UserSession.token.isNullOrEmpty())
        val login = Device.top as LoginFirstActivity
        assertTrue(login.intent.getBooleanExtra("closeDirectly", false))
        // Opened with closeDirectly true, the login page hides its skip button.
        assertEquals(View.GONE, login.findViewById<View>(R.id.tvJumpOver).visibility)
    }

    /** Logs in while the server can't answer; the loading dialog is shown and goes away when the request fails. */
    private fun loginWithoutAnswer(millis: Long) {
        startLogin()
        type(R.id.etUserName, "bob")
        type(R.id.etPwd, "secret1")
        Device.click(R.id.tvLogIn, millis)
        // The last dialog shown is the loading dialog. It was shown and is now dismissed.
        val loading = ShadowDialog.getShownDialogs().last()
        assertEquals("LoadingDialog", loading.javaClass.simpleName)
        assertFalse(loading.isShowing)
    }

    @Test
    fun refusedConnectionAndTimeoutGiveTheirToastsAndCloseTheLoadingDialog() {
        // The port is kept: the app's base URL still points at it, and it is reopened below.
        val port = ForumServer.port
        ForumServer.stop() // the app's base URL now points at a closed loopback port
        try {
            loginWithoutAnswer(2000)
            assertEquals(string(R.string.network_not_connected), toast())
            // a server that takes the connection and never answers: the app's 30 s read timeout
            ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")).use {
                // 32000 ms is longer than the 30 s read timeout.
                loginWithoutAnswer(32000)
            }
            assertEquals(string(R.string.network_connection_timeout), toast())
        } finally {
            // The server is started again on the same port even when a check above fails.
            ForumServer.start(port)
        }
    }
}
