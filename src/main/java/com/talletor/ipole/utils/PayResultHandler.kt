/*
 * Turns a payment result message into listener callbacks and an on-screen result dialog. It
 * handles the message on the main looper, so both run on the main thread. Only messages whose what
 * equals requestCode are handled, and their obj must be a Map<String, String> to build a
 * PayResult. release clears queued messages and the listener, so no callback follows it.
 */
package com.talletor.ipole.utils

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.View
import com.talletor.ipole.R
import com.talletor.ipole.listener.ResultListener

class PayResultHandler(
    private val activity: Activity, // 传入 Activity 用于显示弹窗
    private val requestCode: Int,
    private var listener: ResultListener?
) {

    private val handler: Handler = ResultHandler(Looper.getMainLooper())

    private inner class ResultHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == requestCode) {
                val payResult = PayResult(msg.obj as Map<String, String>)

                var memo = payResult.memo()
                // Only the exact status string "9000" counts as success; any other value, null
                // included, goes to onFailure. The listener is called before the dialog is shown.
                val resultStatus = payResult.getResultStatus()

                // 检查支付结果并进行相应的处理
                if (TextUtils.equals(resultStatus, "9000")) {
                    // 支付成功
                    listener?.onSuccess()
                    Logger.error("支付成功：", memo.toString())
                    // 显示支付成功弹窗
                    showDialog("支付结果", "支付成功: $payResult")
                } else {
                    // 支付失败
                    listener?.onFailure()
                    Logger.error("支付失败：", memo.toString())
                    // 显示支付失败弹窗
                    showDialog("支付结果", "支付失败: $payResult")
                }
            }
        }
    }

    private fun showDialog(title: String, content: String) {
        DialogBuilder(activity)
            .setLayoutRes(R.layout.dialog_main_ok)
            .setText(R.id.tvTitle, title)
            .setText(R.id.tvContent, content)
            .setDimAmount(0.5f)
            .setCancelable(false) // 设置是否可以取消
            .setClickListener(View.OnClickListener { view ->
                view.id
            }, R.id.btnOK)
            .show()
    }

    fun release() {
        handler.removeCallbacksAndMessages(null)
        listener = null
    }
}
