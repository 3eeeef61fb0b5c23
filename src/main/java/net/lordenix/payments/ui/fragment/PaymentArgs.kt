/*
 * Carries WaitingFragment's arguments through a Bundle; toBundle and fromBundle must use the same
 * keys: grossAmount, paymentRequest and processMethod.
 */
package net.lordenix.payments.ui.fragment

import android.os.Bundle
import androidx.navigation.NavArgs
import net.lordenix.payments.data.remote.request.PaymentRequestModel
import net.lordenix.payments.domain.enums.ProcessMethod

/** WaitingFragment's navigation arguments, as Safe Args would generate them. */
data class PaymentArgs(
    val grossAmount: String,
    val paymentRequest: PaymentRequestModel?,
    val processMethod: ProcessMethod,
) : NavArgs {
    /**
     * Both objects are Serializable, so putSerializable can store them.
     */
    fun toBundle() = Bundle().apply {
        putString("grossAmount", grossAmount)
        putSerializable("paymentRequest", paymentRequest)
        putSerializable("processMethod", processMethod)
    }

    companion object {
        /**
         * This throws if grossAmount or processMethod is absent; paymentRequest may be absent and
         * then comes back null.
         */
        @JvmStatic
        fun fromBundle(bundle: Bundle) = PaymentArgs(
            grossAmount = bundle.getString("grossAmount")!!,
            paymentRequest = bundle.getSerializable("paymentRequest") as PaymentRequestModel?,
            processMethod = bundle.getSerializable("processMethod") as ProcessMethod,
        )
    }
}
