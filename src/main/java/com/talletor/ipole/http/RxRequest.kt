package com.talletor.ipole.http

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Runs a request off the main thread and hands the answer to the observer on the main thread,
 * where ApiObserver shows and hides its dialog and toasts.
 */
class RxRequest<T : Any> {

    fun execute(observable: Observable<out T>, observer: ApiObserver<T>) {
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer)
    }
}
