// Account endpoints of the forum server stand-in: log in, register with an SMS code, interest tags for the
// profile (the code itself is sent by user/password/reset/message, checks by user/check, SettingsEndpoints
// and ProfileEndpoints).
package forumserver

object AccountEndpoints {
    fun register(server: ForumServer) = with(server) {
        on("POST", "user/login") { r, _ ->
            val name = r.str("name").orEmpty()
            val user = state.users.firstOrNull { (it.name == name || it.mobile == name) && it.password == r.str("password") }
                    ?: return@on fail("Wrong user name or password")
            ok(userInfo(state.login(user)))
        }
        on("POST", "user/validateCodeRegister") { r, _ ->
            val phone = r.str("phone").orEmpty()
            when {
                state.users.any { it.mobile == phone } -> fail("This phone number is already registered")
                state.smsCodes[phone] == null || state.smsCodes[phone] != r.str("validateCode") -> fail("Wrong verification code")
                else -> {
                    state.smsCodes.remove(phone)
                    val user = state.addUser(phone, r.str("password").orEmpty(), phone)
                    user.inviterId = r.str("shareCode")?.toIntOrNull() ?: 0
                    ok(userInfo(state.login(user)) + ("amount" to 0.0))
                }
            }
        }
        on("GET", "tag/listTags") { r, _ ->
            ok(state.tags.page(r).map { mapOf("id" to it.id, "name" to it.name, "userId" to it.userId, "headPic" to it.headPic) })
        }
    }

    private fun userInfo(user: Account) =
            mapOf("id" to user.id, "name" to user.name, "headPic" to user.headPic, "token" to user.token, "mobile" to user.mobile)
}
