/*
 * Receives the push SDK's callbacks and turns pass-through payloads into app actions. A
 * transparent message is first acknowledged through PushManager, then decoded as UTF-8 and handed
 * to sendMessage. sendMessage either posts an EventRefresh on the default EventBus or shows a
 * local notification built from a URI. Command results are dispatched by action code to helpers
 * that map each result code to a string resource for logging. The notification, client id,
 * online-state and pid callbacks only log, and no state is shared between calls.
 */
package com.talletor.ipole.service

import android.content.Context
import android.net.Uri
import android.util.Log

import com.igexin.sdk.GTIntentService
import com.igexin.sdk.PushManager
import com.igexin.sdk.message.BindAliasCmdMessage
import com.igexin.sdk.message.FeedbackCmdMessage
import com.igexin.sdk.message.GTCmdMessage
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.GTTransmitMessage
import com.igexin.sdk.message.SetTagCmdMessage
import com.igexin.sdk.message.UnBindAliasCmdMessage
import com.talletor.ipole.R
import com.talletor.ipole.bean.EventRefresh
import com.talletor.ipole.utils.UiUtils
import com.talletor.ipole.utils.Logger

import org.greenrobot.eventbus.EventBus

class IpoleIntentService : GTIntentService() {
    private var cnt = 0


    override fun onReceiveServicePid(context: Context?, pid: Int) {
        Logger.debug(TAG, "onReceiveServicePid -> $pid")
    }

    /**
     * Every field is read with a safe call, so a null message still sends feedback and logs null
     * ids. Only a non-null payload reaches sendMessage.
     */
    override fun onReceiveMessageData(context: Context?, message: GTTransmitMessage?) {

        val appid = message?.appid
        val taskid = message?.taskId
        val messageid = message?.messageId
        val payload = message?.payload
        val pkgName = message?.pkgName
        val cid = message?.clientId

        // 第三方回执调用接口
        val result = PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 90001)
        // The acknowledgement result is only logged, and a failed acknowledgement does not stop
        // the payload from being processed.
        Logger.debug(TAG, "call sendFeedbackMessage = " + (if (result) "success" else "failed"))

        Logger.debug(TAG, "onReceiveMessageData -> " +
                "appid = " + appid + "\n" + "taskid = " + taskid
                + "\n" + "messageid = " + messageid + "\n" + "pkg = " + pkgName + "\n" + "cid = " + cid)
        // apply returns the payload itself, so the run branch fires only when payload is null,
        // never because of anything inside the block.
        payload?.apply {
            val data = String(this,Charsets.UTF_8)
            Logger.debug(TAG, "receiver payload = $data")
            sendMessage(data, 0)
        } ?: run {
            Log.e(TAG, "receiver payload = null")
        }

        Logger.debug(TAG, "----------------------------------------------------------------------------------------------")
    }

    /**
     * Only logs the notification's fields; nothing is displayed or stored here.
     */
    override fun onNotificationMessageArrived(context: Context?, message: GTNotificationMessage?) {
        // 接收通知消息
        val appid = message?.appid
        val taskid = message?.taskId
        val messageid = message?.messageId
        val pkgName = message?.pkgName
        val cid = message?.clientId
        val title = message?.title
        val content = message?.content

        Logger.debug(TAG, "onNotificationMessageArrived -> appid = $appid\ntaskid = $taskid\nmessageid = $messageid\npkg = $pkgName\ncid = $cid\ntitle = $title\ncontent = $content")
    }

    /**
     * Only logs the clicked notification's fields; it does not navigate or change any state.
     */
    override fun onNotificationMessageClicked(context: Context?, message: GTNotificationMessage?) {
        // 处理通知栏消息
        val appid = message?.appid
        val taskid = message?.taskId
        val messageid = message?.messageId
        val pkgName = message?.pkgName
        val cid = message?.clientId
        val title = message?.title
        val content = message?.content

        Logger.debug(TAG, "onNotificationMessageClicked -> appid = $appid\ntaskid = $taskid\nmessageid = $messageid\npkg = $pkgName\ncid = $cid\ntitle = $title\ncontent = $content")
    }

    override fun onReceiveCommandResult(context: Context?, cmdMessage: GTCmdMessage?) {
        Logger.debug(TAG, "onReceiveCommandResult -> $cmdMessage")

        val action = cmdMessage?.action

        // A null action does nothing. Actions 10009, 10010, 10011 and 10006 are cast to the
        // message type their helper expects. Any other action is ignored after the first log line.
        action?.apply {
            when {
                this == 10009 -> setTagResult(cmdMessage as SetTagCmdMessage)
                this == 10010 -> bindAliasResult(cmdMessage as BindAliasCmdMessage)
                this == 10011 -> unbindAliasResult(cmdMessage as UnBindAliasCmdMessage)
                this == 10006 -> feedbackResult(cmdMessage as FeedbackCmdMessage)
                else->{

                }
            }
        }
    }

    /**
     * The client id is only logged, at error level, and is not kept anywhere.
     */
    override fun onReceiveClientId(context: Context?, clientid: String?) {
        // 处理ClientId
        Logger.error(TAG, "onReceiveClientId -> clientid = $clientid")
    }

    override fun onReceiveOnlineState(context: Context?, online: Boolean) {
        Logger.error(TAG, "onReceiveOnlineState -> online = $online")
    }

    /**
     * The chosen text is used only in the log line. Codes not listed, for example 20007, fall back
     * to add_tag_unknown_exception, which is the same text as 20005.
     */
    private fun setTagResult(cmdMessage: SetTagCmdMessage) {

        val sn = cmdMessage.sn
        val code = cmdMessage.code

        val text: String
        when (Integer.valueOf(code)) {
            0 -> text = resources.getString(R.string.add_tag_success)
            20001 -> text = resources.getString(R.string.add_tag_error_count)
            20002 -> text = resources.getString(R.string.add_tag_error_frequency)
            20003 -> text = resources.getString(R.string.add_tag_error_repeat)
            20004 -> text = resources.getString(R.string.add_tag_error_unbind)
            20005 -> text = resources.getString(R.string.add_tag_unknown_exception)
            20006 -> text = resources.getString(R.string.add_tag_error_null)
            20008 -> text = resources.getString(R.string.add_tag_error_not_online)
            20009 -> text = resources.getString(R.string.add_tag_error_black_list)
            20010 -> text = resources.getString(R.string.add_tag_error_exceed)
            else -> text = resources.getString(R.string.add_tag_unknown_exception)
        }

        Logger.debug(TAG, "settag result sn = $sn, code = $code, text = $text")
    }

    /**
     * Maps the alias-binding result code to a string for logging. Both 30004 and any unlisted code
     * produce bind_alias_unknown_exception.
     */
    private fun bindAliasResult(cmdMessage: BindAliasCmdMessage) {
        val sn = cmdMessage.sn
        val code = cmdMessage.code

        val text: String
        when (Integer.valueOf(code)) {
            0 -> text = resources.getString(R.string.bind_alias_success)
            30001 -> text = resources.getString(R.string.bind_alias_error_frequency)
            30002 -> text = resources.getString(R.string.bind_alias_error_param_error)
            30003 -> text = resources.getString(R.string.bind_alias_error_request_filter)
            30006 -> text = resources.getString(R.string.bind_alias_error_connect_lost)
            30005 -> text = resources.getString(R.string.bind_alias_error_cid_lost)
            30004 -> text = resources.getString(R.string.bind_alias_unknown_exception)
            30007 -> text = resources.getString(R.string.bind_alias_error_alias_invalid)
            30008 -> text = resources.getString(R.string.bind_alias_error_sn_invalid)
            else -> text = resources.getString(R.string.bind_alias_unknown_exception)
        }

        Logger.debug(TAG, "bindAlias result sn = $sn, code = $code, text = $text")
    }

    /**
     * Uses the same code set as bindAliasResult but with unbind strings. Unlisted codes and 30004
     * share unbind_alias_unknown_exception.
     */
    private fun unbindAliasResult(cmdMessage: UnBindAliasCmdMessage) {
        val sn = cmdMessage.sn
        val code = cmdMessage.code

        val text: String
        when (Integer.valueOf(code)) {
            0 -> text = resources.getString(R.string.unbind_alias_success)
            30001 -> text = resources.getString(R.string.unbind_alias_error_frequency)
            30002 -> text = resources.getString(R.string.unbind_alias_error_param_error)
            30003 -> text = resources.getString(R.string.unbind_alias_error_request_filter)
            30006 -> text = resources.getString(R.string.unbind_alias_error_connect_lost)
            30005 -> text = resources.getString(R.string.unbind_alias_error_cid_lost)
            30004 -> text = resources.getString(R.string.unbind_alias_unknown_exception)
            30007 -> text = resources.getString(R.string.unbind_alias_error_alias_invalid)
            30008 -> text = resources.getString(R.string.unbind_alias_error_sn_invalid)
            else -> text = resources.getString(R.string.unbind_alias_unknown_exception)
        }

        Logger.debug(TAG, "unbindAlias result sn = $sn, code = $code, text = $text")
    }

    /**
     * Only logs the feedback receipt's fields; the result is not acted on.
     */
    private fun feedbackResult(cmdMessage: FeedbackCmdMessage) {
        val appid = cmdMessage.appid
        val taskid = cmdMessage.taskId
        val actionid = cmdMessage.actionId
        val result = cmdMessage.result
        val timestamp = cmdMessage.timeStamp
        val cid = cmdMessage.clientId

        Logger.debug(TAG, "onReceiveCommandResult -> " + "appid = " + appid + "\ntaskid = " + taskid + "\nactionid = " + actionid + "\nresult = " + result + "\ncid = " + cid + "\ntimestamp = " + timestamp)
    }

    /**
     * Routes a decoded payload by its form. An upgrade prefix becomes an EventBus event, and a
     * localword URI becomes a notification. Anything else is dropped, and the what argument does
     * not affect routing.
     */
    private fun sendMessage(data: String, what: Int) {
        // Empty payloads are dropped before any logging or parsing.
        if (data.isEmpty())
            return
        Logger.error("短消息",data)
        // The prefix check ignores case, so "IPOLE_UPGRADE..." also matches, and subscribers
        // receive the whole string in refresh.
        if (data.startsWith("ipole_upgrade",true)) {
            val event=EventRefresh()
            event.refresh = data
            EventBus.getDefault().post(event)
        } else {
            // A string with no scheme, such as "hello", gives a null scheme and the method returns
            // without doing anything.
            val uri = Uri.parse(data)
            val scheme=uri.scheme ?: return
            // The scheme match is exact, so any scheme other than "localword" falls through
            // silently.
            when (scheme) {
                "localword" -> {
                    uri.authority
                    val path = uri.path

                    val text = uri.getQueryParameter("text")
                    var content = text ?: ""

                    val caption = getString(R.string.app_name)

                    // The app name is the title, the text parameter is the body, and the URI path
                    // is passed along unchanged, possibly null.
                    UiUtils.showNotification(this@IpoleIntentService, caption, content, path)
                }
            }


        }
    }

    companion object {

        /**
         * Shared log tag for both Logger and android.util.Log calls in this service.
         */
        private val TAG = "GTIntentService"
    }
}
