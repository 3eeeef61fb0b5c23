/*
 * Holds process-wide state shared by the payment's screens. The request must be set before
 * PaymentActivity starts, because PaymentActivity reads it with !!. PaymentViewModel.loadSettings
 * fills the three gateway fields. Nothing clears any field, so values stay from one payment to the
 * next until overwritten. Readers such as PaymentFragment throw on !! while a value is still null.
 */
package manager

import net.lordenix.payments.domain.service.PaymentResultListener
import net.lordenix.payments.domain.service.PaymentResultWithDataListener
import request.PaymentRequest
import response.Config
import response.MerchantSetting
import response.PaymentConfig
import theme.ThemeColors

/** What one payment needs across its screens: the merchant's listeners, request and theme, and what the gateway loaded. */
object PaymentManager {
    private var onPaymentResultListener: PaymentResultListener? = null
    private var onPaymentResultWithDataListener: PaymentResultWithDataListener? = null
    private var paymentRequest: PaymentRequest? = null
    private var themeColors: ThemeColors? = null
    var config: Config? = null
    var merchantSetting: MerchantSetting? = null
    var paymentConfig: PaymentConfig? = null

    fun setOnPaymentResultListener(listener: PaymentResultListener?) {
        onPaymentResultListener = listener
    }

    fun setOnPaymentResultWithDataListener(listener: PaymentResultWithDataListener?) {
        onPaymentResultWithDataListener = listener
    }

    fun setPaymentRequest(request: PaymentRequest) {
        paymentRequest = request
    }

    fun setThemeColors(colors: ThemeColors?) {
        themeColors = colors
    }

    fun onPaymentResultListener() = onPaymentResultListener

    fun onPaymentResultWithDataListener() = onPaymentResultWithDataListener

    fun paymentRequest() = paymentRequest

    fun themeColors() = themeColors
}
