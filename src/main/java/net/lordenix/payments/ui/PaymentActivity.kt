/*
 * Injects its view model and blocks screenshots. On a fresh start it loads settings once and swaps
 * in the navigation host only on success; an error or an exception ends the payment as a failure.
 * Back, cancel, failure and success all pass through finishPayment, which calls the merchant's
 * listeners and then finishes.
 */
package net.lordenix.payments.ui

import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentContainerView
import androidx.navigation.fragment.NavHostFragment
import di.AppInjector
import interfaces.ActivityController
import javax.inject.Inject
import manager.PaymentManager
import net.lordenix.payments.R
import net.lordenix.payments.data.remote.response.PaymentReceiptResponseModel
import result.ResultState
import util.PaymentUtils
import viewmodel.PaymentViewModel

/**
 * Hosts one payment: loads the merchant's settings and the SDK config, then shows the payment
 * screens. It is the one place that ends the payment and tells the merchant's listeners.
 */
class PaymentActivity : AppCompatActivity(), ActivityController {

    @Inject
    lateinit var viewModel: PaymentViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injected before super.onCreate, so viewModel is set before any restored fragment runs.
        AppInjector.component().inject(this)
        super.onCreate(savedInstanceState)
        PaymentUtils.disableScreenshots(window)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = closePayment()
        })
        // The screens sit in their own container, so a snackbar finds the window's content view
        setContentView(FragmentContainerView(this).apply { id = R.id.paymentHost })
        // After recreation the fragment manager restores the navigation host itself, so settings
        // are loaded only on a fresh start.
        if (savedInstanceState != null) return
        // The LiveData is observed with this activity's lifecycle, so its one result arrives only
        // while the activity is started; a missing payment request throws here.
        viewModel.loadSettings(PaymentManager.paymentRequest()!!).observe(this) {
            when (it) {
                is ResultState.SuccessState -> supportFragmentManager.beginTransaction()
                    .replace(R.id.paymentHost, NavHostFragment.create(R.xml.nav_payment))
                    .commit()
                is ResultState.ErrorState -> displayMessage(it.error.message(this))
                is ResultState.ExceptionState -> displayMessage(it.exception.message.toString())
            }
        }
    }

    override fun completePayment(receipt: PaymentReceiptResponseModel) = finishPayment {
        PaymentManager.onPaymentResultListener()?.onSuccess()
        PaymentManager.onPaymentResultWithDataListener()?.onSuccess(receipt)
    }

    /**
     * A cancel counts as a failure: both listeners get the cancelled text through onFailure.
     */
    override fun closePayment() = displayMessage(getString(R.string.str_ap_payment_cancelled))

    override fun displayMessage(message: String) = finishPayment {
        PaymentManager.onPaymentResultListener()?.onFailure(message)
        PaymentManager.onPaymentResultWithDataListener()?.onFailure(message)
    }

    /** Tells the listeners once, then leaves. */
    private fun finishPayment(notify: () -> Unit) {
        // finish() sets isFinishing, so a second end, such as back after Done, notifies no one.
        if (isFinishing) return
        notify()
        finish()
    }
}
