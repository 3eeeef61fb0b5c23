/*
 * Builds one PaymentRequestModel from the payment request, the merchant's settings in
 * PaymentManager and the chosen method's input, then navigates to the waiting screen with it;
 * nothing is sent from here.
 */
package net.lordenix.payments.ui.fragment

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import manager.PaymentManager
import net.lordenix.payments.R
import net.lordenix.payments.data.remote.request.PaymentRequestModel
import net.lordenix.payments.domain.enums.ProcessMethod
import util.PaymentUtils

/**
 * Start screen: the customer picks the method and types its detail, which goes in plain text to
 * WaitingFragment; a card is "number|MM/YY|cvv".
 */
class PaymentFragment : Fragment(R.layout.fragment_payment) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Both values must already be set: the request before the activity starts, and the
        // settings by the load that created the navigation host; a null throws.
        val request = PaymentManager.paymentRequest()!!
        val details = PaymentManager.merchantSetting!!.details
        fun text(id: Int) = view.findViewById<EditText>(id).text.toString()
        view.findViewById<TextView>(R.id.amountText).text = PaymentUtils.formatCurrency(request.amount, request.country)
        view.findViewById<View>(R.id.payButton).setOnClickListener {
            // An unchecked group (-1) or the UPI option falls to else, so UPI is the default
            // method.
            val (method, detail) = when (view.findViewById<RadioGroup>(R.id.methodGroup).checkedRadioButtonId) {
                // The three card fields are joined with "|": for example 1234, 12/30 and 999 give
                // "1234|12/30|999"; empty fields still keep their separators.
                R.id.cardOption -> ProcessMethod.CardNotPresent to
                    listOf(R.id.cardNumberInput, R.id.cardExpiryInput, R.id.cardCvvInput).joinToString("|") { text(it) }
                R.id.netBankingOption -> ProcessMethod.NetBanking to text(R.id.detailInput)
                R.id.walletOption -> ProcessMethod.Wallets to text(R.id.detailInput)
                else -> ProcessMethod.UPI to text(R.id.detailInput)
            }
            val paymentRequest = PaymentRequestModel(
                merchantId = details.merchantId,
                token = details.token,
                orderId = request.orderId,
                amount = request.amount,
                processMethod = method,
                encryptedTenderInfo = detail,
            )
            // The amount is passed as Double.toString, so 150 becomes "150.0".
            findNavController().navigate(
                R.id.toWaiting,
                PaymentArgs(request.amount.toString(), paymentRequest, method).toBundle(),
            )
        }
    }
}
