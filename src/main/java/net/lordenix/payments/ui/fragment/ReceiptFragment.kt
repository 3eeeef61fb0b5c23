/*
 * Reads the receipt from its arguments under RECEIPT and shows its id, status name, formatted
 * amount and payment mode. On Done it hands the receipt to the activity, which notifies the
 * merchant and finishes.
 */
package net.lordenix.payments.ui.fragment

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import interfaces.ActivityController
import manager.PaymentManager
import net.lordenix.payments.R
import net.lordenix.payments.data.remote.response.PaymentReceiptResponseModel
import net.lordenix.payments.domain.enums.PaymentStatus
import util.PaymentUtils

/** Shows the receipt; Done completes the payment with it. */
class ReceiptFragment : Fragment(R.layout.fragment_receipt) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val receipt = requireArguments().getSerializable(RECEIPT) as PaymentReceiptResponseModel
        // A status code outside 1 to 3 matches no PaymentStatus and passes null as the name; the
        // currency uses the payment request's country, which must still be set.
        view.findViewById<TextView>(R.id.receiptText).text = getString(
            R.string.str_ap_receipt_text,
            receipt.transactionId,
            PaymentStatus.values().find { it.code() == receipt.transactionStatus }?.name,
            PaymentUtils.formatCurrency(receipt.amount, PaymentManager.paymentRequest()!!.country),
            PaymentUtils.paymentModeName(receipt.paymentMode),
        )
        view.findViewById<View>(R.id.doneButton).setOnClickListener {
            (requireActivity() as ActivityController).completePayment(receipt)
        }
    }

    companion object {
        const val RECEIPT = "paymentReceipt"
    }
}
