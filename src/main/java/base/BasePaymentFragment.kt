/*
 * Gives each payment screen the gateway data that PaymentManager held when the fragment was
 * constructed, and routes the end of the payment to the hosting activity through
 * getActivityController. The fields are copies taken at construction, so a later change in
 * PaymentManager reaches a fragment only through the setters.
 */
package base

import androidx.fragment.app.Fragment
import interfaces.ActivityController
import manager.PaymentManager
import net.lordenix.payments.data.remote.response.PaymentReceiptResponseModel
import response.Config
import response.MerchantSetting
import response.PaymentConfig

/** A screen of the payment: it starts with what the activity loaded and ends the payment through the activity. */
abstract class BasePaymentFragment : Fragment() {
    var merchantSettings: MerchantSetting? = PaymentManager.merchantSetting
    var sdkConfiguration: Config? = PaymentManager.config
    private var paymentConfig: PaymentConfig? = PaymentManager.paymentConfig

    abstract fun getActivityController(): ActivityController

    abstract fun showSnackbar(message: String)

    /** Called first when the screen sets up its views. */
    open fun initializeViews() {}

    fun setMerchantSetting(setting: MerchantSetting?) {
        merchantSettings = setting
    }

    fun setSdkEndpoints(config: Config?) {
        sdkConfiguration = config
    }

    fun setPaymentConfig(config: PaymentConfig?) {
        paymentConfig = config
    }

    /**
     * Throws if no payment config was captured or set, for example when the settings load did not
     * succeed.
     */
    fun paymentOptions() = paymentConfig!!

    fun closePayment() = getActivityController().closePayment()

    fun completePayment(receipt: PaymentReceiptResponseModel) = getActivityController().completePayment(receipt)

    fun displayMessage(message: String) = getActivityController().displayMessage(message)
}
