package response

import android.content.Context
import net.lordenix.payments.R
import util.PaymentUtils

/** The body of a gateway error. */
data class ErrorModel(
    val errorKey: String?,
    val errorMessage: String?,
) {
    /** The text for the error key, else the gateway's own message, else a generic one. */
    fun message(context: Context): String =
        errorKey?.let { PaymentUtils.getErrorMessage(it) }
            ?: errorMessage
            ?: context.getString(R.string.str_ap_something_went_wrong)
}
