/*
 * Collects UI helpers: emptiness and number formatting, view inflation and resources, RecyclerView
 * bottom detection, IME action listeners, a random color picker, and system notifications. The
 * object holds shared mutable state for notifications. showNotification sets notificationId from
 * the message route, builds a PendingIntent to MessageMainActivity, and caches the
 * NotificationManager. cancelNotification and notificationType read that state later, so they
 * reflect the most recent showNotification call.
 */
package com.talletor.ipole.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.support.annotation.ColorInt
import android.support.annotation.ColorRes
import android.support.annotation.DimenRes
import android.support.annotation.DrawableRes
import android.support.annotation.LayoutRes
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.talletor.ipole.R
import com.talletor.ipole.bean.EventRefresh
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.ui.message.MessageMainActivity
import org.greenrobot.eventbus.EventBus
import java.util.Random

object UiUtils {

    /**
     * 获取类名
     */
    fun getClassName(obj: Any) = obj::class.java.simpleName

    /**
     * Only List, CharSequence, Map, Set and object arrays are checked for size. Any other non-null
     * value counts as non-empty, including an empty IntArray.
     */
    fun isEmpty2(o: Any?): Boolean {
        if (o == null) {
            return true
        }
        if (o is List<*>) {
            return o.isEmpty()
        }
        if (o is CharSequence) {
            return o.isEmpty()
        }
        if (o is Map<*, *>) {
            return o.isEmpty()
        }
        if (o is Set<*>) {
            return o.isEmpty()
        }
        if (o is Array<*>) {
            return o.isEmpty()
        }
        return false
    }

    fun format(format: String, vararg args: Any?): String {
        return String.format(format, *args)
    }

    /**
     * Only the first vararg is used and it defaults to 2 digits. For example,
     * formatDecimal(3.14159, 3) gives "3.142". String.format follows the default locale, so the
     * decimal separator can be a comma.
     */
    fun formatDecimal(d: Double, vararg n: Int): String {
        val count = if (n.isNotEmpty()) n[0] else 2
        return format("%." + count + "f", d)
    }

    /**
     * The optional first root only supplies layout params. attachToRoot is false, so the caller
     * must add the returned view to a parent itself.
     */
    fun inflateView(context: Context, @LayoutRes layoutId: Int, vararg rootView: ViewGroup): View {
        return LayoutInflater.from(context)
            .inflate(layoutId, if (rootView.isNotEmpty()) rootView[0] else null, false)
    }

    fun getDimen(context: Context, @DimenRes dimenRes: Int): Float {
        return context.resources.getDimension(dimenRes)
    }

    fun getColor(context: Context, @ColorRes colorRes: Int): Int {
        return ContextCompat.getColor(context, colorRes)
    }

    fun setViewBackgroundColor(view: View?, @ColorInt color: Int) {
        if (view == null) return
        view.setBackgroundColor(color)
    }

    fun setViewBackgroundRes(view: View?, @DrawableRes res: Int) {
        if (view == null) return
        view.setBackgroundResource(res)
    }

    /**
     * 判断是否滚动到底部
     */
    fun isScrolledToBottom(recyclerView: RecyclerView?): Boolean {
        // The list counts as at the bottom when the visible extent plus the scrolled offset
        // reaches the total range. For example, extent 800 + offset 1200 >= range 2000 gives true.
        // A null view returns false.
        return recyclerView != null && recyclerView.computeVerticalScrollExtent() + recyclerView.computeVerticalScrollOffset() >= recyclerView.computeVerticalScrollRange()
    }

    /**
     * 回车监听
     */
    fun setOnDoneListener(text: EditText?, singleListenter: KeyWordListener<EditText>) {
        if (text == null) return
        setEditorActionListener(
            text,
            EditorInfo.IME_ACTION_SEND,
            singleListenter
        )
    }

    fun setOnSearchListener(text: EditText?, singleListenter: KeyWordListener<EditText>) {
        if (text == null) return
        setEditorActionListener(
            text,
            EditorInfo.IME_ACTION_SEARCH,
            singleListenter
        )
    }

    fun setEditorActionListener(editText: EditText, actionId: Int,
                                singleListenter: KeyWordListener<EditText>) {
        editText.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView?, i: Int, keyEvent: KeyEvent?): Boolean {
                // Besides the requested actionId, an action id of 666 also fires the callback.
                // Returning true consumes the event. Any other action falls through to default
                // handling.
                if (i == 666 || i == actionId) {
                    singleListenter.accept(editText)
                    return true
                }
                return false
            }
        })
    }


    /**
     * Set by every showNotification call and reused as the notify id. A new notification therefore
     * replaces the shown one of the same type, and all unrecognized routes share id 0.
     */
    private var notificationId: Int = 0
    private var notificationManager: NotificationManager? = null
    val notificationType: Int
        get() = notificationId

    /**
     * Cached on first use from whichever context arrives first, then reused for every later call.
     */
    private fun getNotificationManager(context: Context): NotificationManager? {
        if (notificationManager == null) {
            notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        }
        return notificationManager
    }

    /**
     * 显示通知栏
     */
    fun showNotification(mContext: Context, title: CharSequence, content: CharSequence, s: String?) {
        var intent: PendingIntent? = null
        // Each known route picks a fixed id and a pageType extra. A null or unknown route keeps id
        // 0 and leaves intent null, so tapping that notification opens nothing.
        when (s) {
            "/at" -> {//有人@了我
                notificationId = 1
                intent = buildPendingIntent(mContext, "toMe")
            }
            "/reply" -> {//有人评论我动态
                notificationId = 2
                intent = buildPendingIntent(mContext, "commentMe")
            }
            "/like" -> {//有人点赞我动态
                notificationId = 3
                intent = buildPendingIntent(mContext, "likeMe")
            }
            "/unLike" -> {//有人不喜欢我动态
                notificationId = 4
                intent = buildPendingIntent(mContext, "disLikeMe")
            }
            else -> notificationId = 0
        }

        // Android O and later require a channel: it is registered before notifying, and sound,
        // lights and priority come from the channel. The older branch sets those on the builder
        // through setDefaults and setPriority.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //创建NotificationChannel
            val notificationChannelId = "localworld_ipole"
            val notificationChannelName = "ipole Channel"
            val importance = NotificationManager.IMPORTANCE_HIGH
            val notificationChannel = NotificationChannel(notificationChannelId, notificationChannelName, importance)
            // 配置通知渠道的属性
            notificationChannel.enableLights(true)

            //消息在锁屏界面显示如何处理,是私密呢、公开呢还是不显示
            notificationChannel.lockscreenVisibility = Notification.VISIBILITY_SECRET
            //指示灯颜色
            notificationChannel.setLightColor(Color.RED)
            notificationChannel.canShowBadge()
            notificationChannel.setShowBadge(true)

            notificationChannel.audioAttributes
            notificationChannel.setBypassDnd(true) //是否绕过免打扰模式
            //检测是否绕过免打扰模式
            notificationChannel.canBypassDnd()

            notificationChannel.enableVibration(true) //震动
            //设置自定义震动频率
            notificationChannel.vibrationPattern = longArrayOf(100, 100, 200)
            notificationChannel.shouldShowLights()
            notificationChannel.shouldVibrate()

            val manager = getNotificationManager(mContext)
            //向系统注册NotificationChannel
            manager?.createNotificationChannel(notificationChannel)
            notificationBuilder = Notification.Builder(mContext, notificationChannelId)
            notificationBuilder?.apply {
                setSmallIcon(R.mipmap.ic_launcher)
                        .setTicker(title)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setAutoCancel(true) //设置点击后取消Notification
                        .setWhen(System.currentTimeMillis())
                        .setContentIntent(intent)
                        .setVisibility(Notification.VISIBILITY_PRIVATE)//锁屏显示
                        .build()
            }
            //发送Notification
            val manager2 = getNotificationManager(mContext)
            // Builds again from the stored builder. The notification is posted under the id chosen
            // above.
            manager2?.notify(notificationId, notificationBuilder!!.build())
        } else {
            notificationBuilder = Notification.Builder(mContext)

            notificationBuilder?.apply {
                setSmallIcon(R.mipmap.ic_launcher)
                        .setTicker(title)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setAutoCancel(true)
                        .setContentIntent(intent)
                        .setDefaults(Notification.DEFAULT_ALL)//默认声音、振动和指示灯
                        .setPriority(Notification.PRIORITY_HIGH)
                        .build()
            }
            getNotificationManager(mContext)?.notify(notificationId, notificationBuilder!!.build())
        }
    }

    /**
     * Holds the last builder created by showNotification. Each call replaces it.
     */
    private var notificationBuilder: Notification.Builder? = null

    /**
     * 唤起应用
     */
    private fun buildPendingIntent(context: Context, pageType: String): PendingIntent? {
        // Posting the refresh event is a side effect of every recognized route. It runs before the
        // notification is posted.
        EventBus.getDefault().post(EventRefresh().apply { refresh = "msgUnread" })
        val intent = Intent(context, MessageMainActivity::class.java)
        intent.putExtra("pageType", pageType)
        // Every call uses request code 0 and the same component, and extras are ignored when
        // PendingIntents are matched. FLAG_CANCEL_CURRENT therefore cancels the previous intent
        // and creates a new one carrying the latest pageType.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT)
    }

    /**
     * 清除通知栏
     */
    fun cancelNotification(id: Int) {
        // This does nothing until showNotification has cached the manager, for example right after
        // process start.
        notificationManager?.cancel(id)
    }

    /**
     * 随机返回一个颜色资源id
     */
    fun getRandomColor(mContext: Context): Int {
        // nextInt(5) gives 0 to 4, so adding 1 selects one of the five colors with equal chance,
        // and the else branch is never reached.
        return when ((Random().nextInt(5) + 1)) {
            1 -> R.color.c_F2E3D6
            2 -> R.color.c_B8C7D7
            3 -> R.color.c_DCDCDC
            4 -> R.color.c_CEDBC7
            5 -> R.color.c_D8D1C6
            else -> R.color.c_F2E3D6
        }
    }

    private const val EXIT_DELAY_MS = 2000L
    private var pendingText: String = ""
}
