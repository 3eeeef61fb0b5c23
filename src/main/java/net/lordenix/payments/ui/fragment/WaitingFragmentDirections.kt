/*
 * Builds the navigation to the receipt screen with the toReceipt action id, putting the receipt
 * under ReceiptFragment.RECEIPT, the same key ReceiptFragment reads back.
 */
package net.lordenix.payments.ui.fragment

import android.os.Bundle
import androidx.navigation.NavDirections
import net.lordenix.payments.R
import net.lordenix.payments.data.remote.response.PaymentReceiptResponseModel

/** WaitingFragment's navigation actions, as Safe Args would generate them. */
object WaitingFragmentDirections {
    fun toReceipt(paymentReceipt: PaymentReceiptResponseModel): NavDirections = object : NavDirections {
        override fun getActionId() = R.id.toReceipt

        override fun getArguments() = Bundle().apply { putSerializable(ReceiptFragment.RECEIPT, paymentReceipt) }
    }
}
