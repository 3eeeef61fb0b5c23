/*
 * Each inject call builds a fresh component on the application context; calling component() before
 * the first inject throws.
 */
package di

import android.content.Context

/** Holds the component of the current payment; LordeNix.doPayment builds it. */
object AppInjector {
    private lateinit var component: AppComponent

    fun inject(context: Context) {
        component = DaggerAppComponent.factory().create(context.applicationContext)
    }

    fun component() = component
}
