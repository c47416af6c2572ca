// Settings and wallet: password reset by SMS code, blacklist, feedback, invitations, balance, Alipay account,
// withdrawals and the red-envelope lottery (money records kept in ForumState.money).
package forumserver

import java.util.UUID
import kotlin.random.Random

object SettingsEndpoints {
    fun register(server: ForumServer) = with(server) {
        // password reset: an SMS code for any phone (registering uses it too), the code for a token, the token for a new password
        on("POST", "user/password/reset/message") { r, _ ->
            val phone = r.str("phone").orEmpty()
            val code = (100000 + Random.nextInt(900000)).toString()
            state.smsCodes[phone] = code
            synchronized(log) { log.add("SMS $phone $code") }
            ok()
        }
        on("GET", "user/password/reset/token") { r, _ ->
            val phone = r.q("phone").orEmpty()
            if (state.smsCodes[phone] == null || state.smsCodes[phone] != r.q("validateCode")) return@on fail("Wrong verification code")
            state.smsCodes.remove(phone)
            ok(UUID.randomUUID().toString().also { state.resetTokens[it] = phone })
        }
        on("POST", "user/password/reset") { r, _ ->
            val phone = state.resetTokens.remove(r.str("token").orEmpty()) ?: return@on fail("The reset link has expired")
            val user = state.users.firstOrNull { it.mobile == phone } ?: return@on fail("This phone number is not registered")
            user.password = r.str("password").orEmpty()
            ok()
        }
        // blacklist (users are added from a shop page: blacklist/add)
        on("POST", "blacklist/list", needsUser = true) { r, _ ->
            ok(r.user!!.blacklist.mapNotNull { state.user(it) }.map {
                mapOf("headPic" to it.headPic, "userId" to it.id, "userName" to it.name, "selected" to false)
            })
        }
        on("POST", "blacklist/remove", needsUser = true) { r, _ ->
            r.body.getAsJsonArray("ids")?.forEach { r.user!!.blacklist.remove(it.asInt) }
            ok("Removed from the blacklist")
        }
        on("POST", "feedback", needsUser = true) { r, _ ->
            state.feedback.add(r.body.deepCopy().apply { addProperty("userId", r.user!!.id) })
            ok()
        }
        // invitations and the wallet
        on("GET", "share/getRank", needsUser = true) { _, _ ->
            ok(state.users.map { it to invited(it) }.filter { it.second > 0 }.sortedByDescending { it.second }.map { (u, n) ->
                mapOf("headPic" to u.headPic, "availableNum" to n, "userName" to u.name, "userId" to u.id)
            })
        }
        on("POST", "share/showBalance", needsUser = true) { r, _ ->
            val me = r.user!!
            ok(mapOf("account" to me.aliPayAccount, "availableNum" to invited(me), "userId" to me.id, "inviteId" to me.inviterId,
                    "income" to state.money.filter { it.userId == me.id && it.amount > 0 }.sumOf { it.amount }, "restAmount" to me.balance))
        }
        on("GET", "share/balance", needsUser = true) { r, _ ->
            ok(state.money.filter { it.userId == r.user!!.id }.reversed().map {
                mapOf("typeName" to it.kind, "amount" to Math.abs(it.amount), "updated" to it.created, "type" to if (it.amount >= 0) 0 else 1)
            })
        }
        on("POST", "share/operateAliPay", needsUser = true) { r, _ ->
            val me = r.user!!
            me.aliPayAccount = r.str("account").orEmpty()
            me.aliPayName = r.str("realName").orEmpty()
            ok(mapOf("account" to me.aliPayAccount, "realName" to me.aliPayName, "userId" to me.id), "Alipay account bound")
        }
        on("POST", "share/withdraw", needsUser = true) { r, _ ->
            val me = r.user!!
            val amount = r.body.get("amount")?.asDouble ?: 0.0
            when {
                me.aliPayAccount.isEmpty() -> fail("Bind an Alipay account first")
                amount <= 0 || amount > me.balance -> fail("Not enough balance")
                else -> {
                    me.balance -= amount
                    state.money.add(MoneyRecord(me.id, -amount, "Withdrawal"))
                    ok("Withdrawal requested", "Withdrawal requested")
                }
            }
        }
        // one draw for every 5 invited users while the activity with id 1 is on
        on("POST", "share/lottery", needsUser = true) { r, _ ->
            val me = r.user!!
            val on = state.data.getAsJsonArray("activities")?.any { it.asJsonObject["id"]?.asInt == 1 && it.asJsonObject["status"]?.asInt == 1 } == true
            val draws = state.money.count { it.userId == me.id && it.kind == "Red envelope" }
            if (!on) return@on fail("The activity has ended")
            if (invited(me) < 5 * (draws + 1)) return@on fail("Invite 5 friends for a red envelope")
            val amount = Random.nextInt(50, 501) / 100.0
            me.balance += amount
            state.money.add(MoneyRecord(me.id, amount, "Red envelope"))
            ok(amount)
        }
    }

    private fun ForumServer.invited(user: Account) = state.users.count { it.inviterId == user.id }
}
