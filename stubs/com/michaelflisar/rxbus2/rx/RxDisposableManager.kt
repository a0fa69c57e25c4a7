/*
 * Stand-in for RxBus2's disposable manager (see RxBus.kt): subscriptions kept per owner and
 * disposed together.
 */
package com.michaelflisar.rxbus2.rx

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

object RxDisposableManager {
    private val disposables = HashMap<Any, CompositeDisposable>()

    @JvmStatic
    fun addDisposable(owner: Any, disposable: Disposable) {
        disposables.getOrPut(owner) { CompositeDisposable() }.add(disposable)
    }

    @JvmStatic
    fun unsubscribe(owner: Any) {
        disposables.remove(owner)?.dispose()
    }
}
