/*
 * Holds the app-wide PrefsStore, which is created from MyApplication.appContext on first access,
 * and loads the app's PackageInfo off the main thread. getPackageInfoAsync passes one dummy item
 * through PackageInfoLoader on the io scheduler. PackageInfoConsumer then receives the result on
 * the main thread and hands it to the caller's listener.
 */
package com.talletor.ipole.api

import android.content.pm.PackageInfo
import com.talletor.ipole.global.MyApplication
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.utils.PrefsStore
import com.talletor.ipole.utils.ScreenUtils
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

object AppPreferences {

    val prefs: PrefsStore
        get() {
            if (sharedPreferences == null) {
                sharedPreferences = PrefsStore(MyApplication.appContext)
            }
            return sharedPreferences!!
        }

    private var sharedPreferences: PrefsStore? = null

    /**
     * Disposing the returned Disposable before the result arrives stops the listener from being
     * called.
     */
    fun getPackageInfoAsync(result: KeyWordListener<PackageInfo>): Disposable {
        return Flowable.just<String>("")
                .map(PackageInfoLoader())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(PackageInfoConsumer(result))
    }

    internal class PackageInfoConsumer(val result: KeyWordListener<PackageInfo>) : Consumer<PackageInfo?> {
        @Throws(Exception::class)
        override fun accept(packageInfo: PackageInfo?) {
            notifyResult(packageInfo)
        }

        private fun notifyResult(packageInfo: PackageInfo?) {
            result.accept(packageInfo!!)
        }
    }
    class PackageInfoLoader : Function<String, PackageInfo?> {
        @Throws(Exception::class)
        override fun apply(path: String): PackageInfo? {
            // The path argument is the dummy "" item and is ignored. In RxJava 2, a null returned
            // from map ends the stream with an error, so the consumer is not reached.
            return loadPackageInfo(path)
        }
        private fun loadPackageInfo(path: String): PackageInfo? {
            return ScreenUtils.getPackageInfo()
        }
    }
}
