package androidx.databinding

/**
 * Written by hand: the data binding compiler generates this interface, and no such compiler runs
 * here. The app's layouts need no binding adapters, so it stays empty.
 */
interface DataBindingComponent
