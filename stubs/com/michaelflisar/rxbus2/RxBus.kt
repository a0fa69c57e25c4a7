/*
 * Stand-in for the RxBus2 event bus, which no registry here serves: only the calls the app makes,
 * written over an RxJava 2 subject. An event sent reaches every subscriber of its class.
 */
package com.michaelflisar.rxbus2

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject

object RxBus {
    internal val events = PublishSubject.create<Any>().toSerialized()

    @JvmStatic
    fun get() = this

    fun send(event: Any) = events.onNext(event)
}

class RxBusBuilder<T> private constructor(private val eventClass: Class<T>) {
    companion object {
        @JvmStatic
        fun <T> create(eventClass: Class<T>) = RxBusBuilder(eventClass)
    }

    fun subscribe(onNext: Consumer<T>): Disposable = RxBus.events.ofType(eventClass).subscribe(onNext)
}
