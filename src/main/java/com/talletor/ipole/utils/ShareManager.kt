/*
 * Shares a web link to a WeChat chat or to WeChat moments through the WeChat open SDK, and
 * registers a Weibo share handler on construction. The context given to the constructor must be an
 * Activity, or the cast in init throws. Each share method returns false without sending when
 * WeChat is missing or no API was created. Otherwise it builds a webpage message with a title, a
 * description and a thumbnail from a bundled drawable, and returns true once the request is handed
 * to the SDK.
 */
package com.talletor.ipole.utils

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.talletor.ipole.R
import com.sina.weibo.sdk.WbSdk
import com.sina.weibo.sdk.auth.AuthInfo
import com.sina.weibo.sdk.share.WbShareHandler
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.io.ByteArrayOutputStream

class ShareManager(private val context: Context) {
    /**
     * The same app id string must be passed again to registerApp in init.
     */
    private val wxApi: IWXAPI? = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID")
    private val shareHandler: WbShareHandler

    init {
        wxApi?.registerApp("YOUR_WECHAT_APP_ID")
        WbSdk.install(context, AuthInfo(context, "YOUR_WEIBO_APP_KEY", "http://www.sina.com", ""))
        // WbShareHandler needs the Activity itself, which is why the context is cast here.
        shareHandler = WbShareHandler(context as Activity)
        shareHandler.registerApp()
    }

    fun shareToWxSession(title: String, desc: String, shareUrl: String): Boolean {
        if (wxApi != null && wxApi.isWXAppInstalled) {
            val webpage = WXWebpageObject()
            webpage.webpageUrl = shareUrl

            val msg = WXMediaMessage(webpage)
            msg.title = title
            msg.description = desc
            val bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.ic_ipole_share)
            // Unlike the timeline method, decoding and compressing here are not wrapped in a try,
            // so an exception from them reaches the caller.
            msg.thumbData = bitmapToJpegBytes(bitmap)

            val req = SendMessageToWX.Req()
            // The millisecond clock serves as the transaction id for this request.
            req.transaction = System.currentTimeMillis().toString()
            req.message = msg
            req.scene = SendMessageToWX.Req.WXSceneSession
            wxApi.sendReq(req)
            return true
        }
        return false
    }

    fun shareToWxTimeline(title: String, desc: String, shareUrl: String): Boolean {
        if (wxApi != null && wxApi.isWXAppInstalled) {
            val webPage = WXWebpageObject()
            webPage.webpageUrl = shareUrl
            val msg = WXMediaMessage(webPage)
            msg.title = title
            msg.description = desc
            try {
                val bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.ic_ipole_share)
                // setThumbImage does the bitmap conversion inside the SDK. A failure is only
                // logged, and the message is still sent without a thumbnail.
                msg.setThumbImage(bitmap)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            val req = SendMessageToWX.Req()
            req.transaction = System.currentTimeMillis().toString()
            req.message = msg
            req.scene = SendMessageToWX.Req.WXSceneTimeline
            wxApi.sendReq(req)
            return true
        }
        return false
    }

    private fun bitmapToJpegBytes(bitmap: Bitmap): ByteArray {
        val stream = ByteArrayOutputStream()
        // JPEG at quality 80 of 100 keeps the thumbnail bytes small. The in-memory stream needs no
        // close.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream)
        return stream.toByteArray()
    }
}
