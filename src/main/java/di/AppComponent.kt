/*
 * Dagger builds one graph per create call from NetworkModule and the given Context; @Singleton
 * makes the client and PaymentApi single per component, not per process.
 */
package di

import android.content.Context
import dagger.BindsInstance
import dagger.Component
import javax.inject.Singleton
import net.lordenix.payments.ui.PaymentActivity
import net.lordenix.payments.ui.fragment.WaitingFragment

@Singleton
@Component(modules = [NetworkModule::class])
interface AppComponent {
    fun inject(activity: PaymentActivity)
    fun inject(fragment: WaitingFragment)

    @Component.Factory
    interface Factory {
        fun create(@BindsInstance context: Context): AppComponent
    }
}
