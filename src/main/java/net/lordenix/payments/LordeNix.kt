/*
 * Builds a payment request from merchant credentials and the customer profile held in an
 * `Initialize` builder, plus a per-call amount and optional order id. The request is validated,
 * and failures go to whichever listeners were passed. A valid request is stored on
 * `PaymentManager` together with the listeners and theme colours, and only then is
 * `PaymentActivity` started. Changes to the builder still apply after `build()`, because
 * `LordeNix` keeps the builder instance itself rather than a copy.
 */
package net.lordenix.payments

import android.content.Context
import android.content.Intent
import android.util.Patterns
import di.AppInjector
import manager.PaymentManager
import request.PaymentRequest
import theme.ThemeColors
import java.util.UUID
import net.lordenix.payments.domain.enums.Country
import net.lordenix.payments.domain.enums.PaymentFormType
import net.lordenix.payments.domain.service.CustomerProfile
import net.lordenix.payments.domain.service.PaymentResultListener
import net.lordenix.payments.domain.service.PaymentResultWithDataListener
import net.lordenix.payments.domain.service.Theme
import net.lordenix.payments.ui.PaymentActivity
import util.PaymentUtils

class LordeNix(private val builder: Initialize) {
    /**
     * Runs every check instead of stopping at the first failure, so a later failing check
     * overwrites `errorMessage`. For example, with a blank first name and a 9-character phone, the
     * reported message is the phone one. Returns false after notifying both listeners, or neither
     * if both are null.
     */
    private fun validatePaymentRequest(
        paymentRequest: PaymentRequest,
        onPaymentResultListener: PaymentResultListener? = null,
        onPaymentResultWithDataListener: PaymentResultWithDataListener? = null,
    ): Boolean {
        var isValid = true
        var errorMessage = ""
        if (paymentRequest.firstName.trim().isBlank()) {
            isValid = false
            errorMessage = "First name should not be blank."
        }
        if (paymentRequest.lastName.trim().isBlank()) {
            isValid = false
            errorMessage = "Last name should not be blank."
        }
        if (paymentRequest.email.trim().isBlank()) {
            isValid = false
            errorMessage = "Email id should not be blank."
        } else if (!Patterns.EMAIL_ADDRESS.matcher(paymentRequest.email.trim()).matches()) {
            isValid = false
            errorMessage = "Invalid email id."
        }
        // The blank test trims the phone number, but the length test counts the untrimmed string.
        // So "98765 43210" or a number with a trailing space has 11 characters and is rejected.
        if (paymentRequest.phone.trim().isBlank()) {
            isValid = false
            errorMessage = "Phone number should not be blank."
        } else if (paymentRequest.phone.length != 10) {
            isValid = false
            errorMessage = "Invalid phone number."
        }
        // toLong() drops the fraction before counting, so 1234.99 is counted as "1234", which is 4
        // digits.
        if (paymentRequest.amount.toLong().toString().length > 10) {
            isValid = false
            errorMessage = "Amount should not be more than 10 digits."
        }
        // A failure reaches the caller through the listeners and the return value. When no
        // listener is supplied, the only signal is this method returning false.
        if (!isValid) {
            onPaymentResultListener?.onFailure(errorMessage)
            onPaymentResultWithDataListener?.onFailure(errorMessage)
        }
        return isValid
    }

    /**
     * Generates Java overloads for the trailing default parameters, so Java callers can omit the
     * order id and listeners.
     */
    @JvmOverloads
    fun doPayment(
        context: Context,
        amount: Double,
        orderId: String = "",
        onPaymentResultListener: PaymentResultListener? = null,
        onPaymentResultWithDataListener: PaymentResultWithDataListener? = null,
    ) {
        // A blank or whitespace-only order id becomes a fresh random UUID, so each such call gets
        // a distinct id.
        val finalOrderId = if (orderId.trim().isBlank()) UUID.randomUUID().toString() else orderId
        // First and middle names are truncated to 50 characters plus "...", so they can reach 53
        // characters. Last name, phone and email pass through unchanged and are checked afterwards
        // by validation.
        val paymentRequest = PaymentRequest(
            formType = PaymentFormType.BillPay,
            orderId = finalOrderId,
            merchantId = builder.subDomainId,
            amount = amount,
            country = builder.country,
            title = builder.customerProfile.title,
            firstName = PaymentUtils.truncate(builder.customerProfile.firstName, 50),
            middleName = PaymentUtils.truncate(builder.customerProfile.middleName, 50),
            lastName = builder.customerProfile.lastName,
            phone = builder.customerProfile.phone,
            email = builder.customerProfile.email,
            autoContrast = builder.autoContrast,
            showReceipt = builder.showReceipt,
            secretKey = builder.secretKey,
            accessKey = builder.accessKey,
        )
        // Returning here leaves `PaymentManager` untouched, so listeners and a request from an
        // earlier call remain stored.
        if (!validatePaymentRequest(
                paymentRequest,
                onPaymentResultListener,
                onPaymentResultWithDataListener,
            )
        ) {
            return
        }
        // Listeners, request and theme colours are written to `PaymentManager` before the activity
        // starts. When no theme was set, null is stored for the colours.
        PaymentManager.apply {
            setOnPaymentResultListener(onPaymentResultListener)
            setOnPaymentResultWithDataListener(onPaymentResultWithDataListener)
            setPaymentRequest(paymentRequest)
            setThemeColors(
                builder.theme?.let {
                    ThemeColors(theme = it)
                },
            )
        }
        // Injection runs on the given context before `PaymentActivity` is launched.
        AppInjector.inject(context)
        context.startActivity(Intent(context, PaymentActivity::class.java))
    }

    /**
     * Credentials and customer profile are required constructor arguments. Optional settings start
     * as no theme, `Country.IN`, no auto-contrast and receipt shown. Each setter mutates this
     * instance and returns it for chaining.
     */
    class Initialize(
        internal val subDomainId: String,
        internal val accessKey: String,
        internal val secretKey: String,
        internal val customerProfile: CustomerProfile,
    ) {
        internal var theme: Theme? = null
        internal var country: Country = Country.IN
        internal var autoContrast = false
        internal var showReceipt = true

        fun theme(theme: Theme?) = apply { this.theme = theme }
        fun country(country: Country) = apply { this.country = country }
        fun autoContrast(autoContrast: Boolean) = apply { this.autoContrast = autoContrast }
        fun showReceipt(showReceipt: Boolean) = apply { this.showReceipt = showReceipt }
        fun build() = LordeNix(this)
    }
}
