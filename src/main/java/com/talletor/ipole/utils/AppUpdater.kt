/*
 * Downloads a newer APK from a given URL into the shared external download folder and hands it to
 * the system installer. showUpdateDialog opens a progress dialog and starts the download, which
 * runs in an RxJava consumer on the io scheduler. That consumer writes chunks to apkPath and
 * reports progress to a notification and, through handler messages, to the dialog's progress bar.
 * The handler runs on the looper of the thread that built this object and ends the flow: on
 * success it dismisses the dialog and installs, and on error it shows a toast.
 */
package com.talletor.ipole.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.provider.Settings
import android.support.v4.content.FileProvider
import android.view.LayoutInflater
import android.widget.ProgressBar
import android.widget.Toast

import com.talletor.ipole.R
import com.talletor.ipole.api.UserSession

import io.reactivex.disposables.Disposable
import io.reactivex.Flowable

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

/**
 * context must be an Activity whenever an install permission request is needed on Android 8.0 and
 * up, since installWhenPermitted casts it.
 */
class AppUpdater(private val context: Context, private var serVersionName: String, private var apkUrl: String) {

    private var downloading = false

    private var progressBar: ProgressBar? = null

    private var forceUpdate = true

    private var progressDialog: android.app.AlertDialog? = null

    /**
     * Percentage of the current download, written on the io thread and read by the handler when a
     * progress message arrives.
     */
    private var progress: Int = 0

    private var downloadDisposable:Disposable?=null

    private var notificationManager: NotificationManager? = null
    private var notificationBuilder: Notification.Builder? = null

    //上一次的进度
    private var lastProgress = 0
    /**
     * The channel and notification ids are reused, so each notify call replaces the same single
     * download notification.
     */
    private val channelId = "1"
    private val notificationId = 1

    private val storageDir = Environment.getExternalStorageDirectory().absolutePath
    private val downloadDir = "$storageDir/download/"
    /**
     * The file name is fixed, so every download overwrites the previous APK and installApk always
     * looks at this path.
     */
    private val apkPath = "${downloadDir}apkName.apk"

    //消息标识
    private val msgProgress = 1
    private val msgFinished = 2
    private val msgError = 3

    /**
     * Set true at the start of each download and false by disposeDownload; the read loop checks it
     * after every written chunk and stops once it is false.
     */
    private var shouldDownload: Boolean = true

    private val updateMessage = "请尽快更新至最新版本！"


    /**
     * The callback returns false, so the message is not consumed and the Handler's own
     * handleMessage also runs; msgFinished dismisses the dialog, releases the subscription and
     * triggers installation.
     */
    private val handler = Handler(Handler.Callback { msg ->
        when (msg.what) {
            msgProgress -> progressBar?.progress = progress
            msgFinished -> {
                progressBar?.progress = 100
                progressDialog!!.dismiss()
                disposeDownload()
                installWhenPermitted()
            }
            msgError -> {
                progressDialog?.dismiss()
                disposeDownload()
                Toast.makeText(context, context.getString(R.string.host_error1), Toast.LENGTH_LONG).show()
            }
        }
        false
    })


    fun setDownloading(downloading:Boolean){
        this.downloading=downloading
    }

    /**
     * 展示更新模块
     */
    @SuppressLint("StringFormatMatches")
    fun showUpdateDialog(forceUpdate:Boolean) {
        this.forceUpdate = forceUpdate
        val builder = android.app.AlertDialog.Builder(context)
        builder.setTitle(context.getString(R.string.update_context2) + serVersionName + context.getString(R.string.update_wait))

        val view = LayoutInflater.from(context).inflate(R.layout.softupdate_progress, null)

        progressBar = view.findViewById(R.id.update_progress)

        builder.setView(view)
        // Only a non-forced update gets a cancel button that also stops the download; otherwise
        // the dialog cannot be left, since setCancelable(false) blocks back presses and outside
        // taps.
        if (!this.forceUpdate) {
            builder.setNegativeButton(context.getString(R.string.cancel), DialogInterface.OnClickListener { dialog, _ ->
                dialog.dismiss()
                disposeDownload()
            })
        }
        progressDialog = builder.create()
        progressDialog?.setCancelable(false)

        progressDialog?.show()

        // The download starts right after the dialog is shown, so progress messages always find
        // progressBar already set.
        startDownload()
    }

    private fun startDownload(){
        //通知栏
        notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // On Android 8.0 and up a notification needs a channel, so a low-importance one is created
        // before the builder is bound to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName = "EastApp"
            val importance = NotificationManager.IMPORTANCE_LOW
            val mChannel = NotificationChannel(channelId, channelName, importance)
            mChannel.enableLights(true)
            mChannel.lightColor = Color.GREEN
            mChannel.setShowBadge(true)
            notificationManager!!.createNotificationChannel(mChannel)
            notificationBuilder = Notification.Builder(context,channelId)
            notificationBuilder!!.setSmallIcon(R.mipmap.ic_launcher).setTicker(context.getString(R.string.is_download))
                .setAutoCancel(true).build()
            notificationManager!!.notify(notificationId, notificationBuilder!!.build())
        }else{
            notificationBuilder = Notification.Builder(context)
            notificationBuilder!!.setSmallIcon(R.mipmap.ic_launcher).setTicker(context.getString(R.string.is_download))
                .setAutoCancel(true).build()
            notificationManager!!.notify(notificationId, notificationBuilder!!.build())
        }

        disposeDownload()
        downloadDisposable = Flowable.just(downloadDir)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .subscribe(io.reactivex.functions.Consumer<String> {
            // Receives the emitted download folder, creates it with a single mkdir if missing,
            // then streams apkUrl into apkPath.
            fun downloadApk(url: String) {
                shouldDownload = true
                val file = File(url)
                if (!file.exists()) {
                    file.mkdir()
                }
                val apkFile = File(apkPath)


                val myURL = URL(apkUrl)
                var conn = myURL.openConnection() as HttpURLConnection
                try {
                val inputStream = conn.inputStream
                try {
                val outputStream = FileOutputStream(apkFile)
                try {
                val buf = ByteArray(256)
                var ch = 0
                var downloadLength = 0.0
                conn.connect()
                val getContentLength = conn.contentLength
                // For an HTTP error status the loop is skipped, and the dialog is dismissed and a
                // toast shown on the handler's thread; the finally blocks and the notification
                // cleanup below still run.
                if (conn.responseCode >= 400) {
                    handler.post { progressDialog?.dismiss(); Toast.makeText(context, context.getString(R.string.network_timeout), Toast.LENGTH_SHORT).show() }
                } else {
                    loop@ while (true) {
                        ch = inputStream.read(buf)
                        downloadLength += ch.toDouble()
                        // Progress is a whole percent; for example 60 of 1000 bytes gives 6.
                        progress = ((downloadLength.toFloat() / getContentLength.toFloat()) * 100).toInt()
                        //进度加到notification 和 progressBar
                        setDownloading(true)
                        // Updates are throttled to jumps of more than five points: with
                        // lastProgress 0 the first update fires at 6, the next at 12, and so on.
                        if (progress - lastProgress > 5) {
                            //避免频繁占用系统资源
                            lastProgress = progress
                            notificationBuilder?.setContentText(context.getString(R.string.download_progress) + progress +"%")
                            notificationBuilder?.setProgress(100, progress, false)
                            notificationManager?.notify(notificationId, notificationBuilder?.build())
                            handler.sendEmptyMessage(msgProgress)
                        }
                        // read returns -1 at end of stream, which posts msgFinished; a cancelled
                        // transfer leaves through the shouldDownload check instead and posts
                        // nothing.
                        if (ch <= 0) {
                            handler.sendEmptyMessage(msgFinished)
                            break@loop
                        } else {
                            outputStream.write(buf, 0, ch) // 将获取到的流写入文件中
                            if (!shouldDownload)
                                break@loop
                        }
                    }
                }
                } finally {
                    outputStream.close()
                }
                } finally {
                    inputStream.close()
                }
                } finally {
                    conn.disconnect()
                }
                // Reached after success, cancellation or an HTTP error; the notification is set to
                // 100% and then immediately removed.
                setDownloading(false)

                notificationBuilder?.setContentText(context.getString(R.string.download_progress) + "100%")
                notificationBuilder?.setProgress(100, 100, false)
                notificationManager?.notify(notificationId, notificationBuilder?.build())
                notificationManager?.cancel(notificationId)
            }


            try {
                downloadApk(it)
            } catch (e: MalformedURLException) {
                notificationManager?.cancel(notificationId)
                handler.sendEmptyMessage(msgError)
                setDownloading(false)
                e.printStackTrace()
            } catch (e: IOException) {
                notificationManager?.cancel(notificationId)
                handler.sendEmptyMessage(msgError)
                e.printStackTrace()
            }
        })
    }


    /**
     * 如果允许安装，就安装，如果不允许安装就弹框获取权限
     */
    private fun installWhenPermitted() {
        UserSession.isUsing = false
        // 8.0特别对待
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Without the unknown-sources permission, the settings screen for this package is
            // opened with request code 3001, and no install happens in that branch.
            val hasInstallPermission = context.getPackageManager().canRequestPackageInstalls()
            if (hasInstallPermission) {
                installApk(context)
            } else {
                //请求安装未知应用来源的权限
                val packageURI = Uri.parse("package:" + context.getPackageName())
                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI)
                val act = context as Activity
                act.startActivityForResult(intent, 3001)
            }
        }
        else{   //8.0以前
            installApk(context)
        }
    }

    private fun disposeDownload(){
        // Only acts on a live subscription; clearing shouldDownload makes the read loop stop after
        // its current chunk, and nulling the field lets this be called repeatedly.
        if (downloadDisposable != null && !downloadDisposable!!.isDisposed) {
            shouldDownload = false
            downloadDisposable?.dispose()
            downloadDisposable = null
        }
    }

    /**
     * 安装 apk
     */
    fun installApk(context: Context) {
        val file = File(apkPath)
        if (!file.exists())
            return
        val intent = Intent()
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // From Android 7.0 a file URI may not be shared with other apps, so the APK is exposed
        // through a FileProvider whose authority must match this app's declared one, and the
        // installer is granted read access.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            val apkUri = FileProvider.getUriForFile(context, "com.talletor.ipole.FileProvider", file)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.action = Intent.ACTION_INSTALL_PACKAGE
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
        } else {
            intent.action = Intent.ACTION_VIEW
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
        }
        context.startActivity(intent)
    }

}
