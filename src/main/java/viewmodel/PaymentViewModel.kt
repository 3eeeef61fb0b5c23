/*
 * Each gateway call runs in a liveData coroutine that starts when observed and emits exactly one
 * ResultState, so every call returns a new LiveData and makes a new request. loadSettings also
 * stores what came back in PaymentManager, which the getters then read.
 */
package viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import com.google.gson.Gson
import javax.inject.Inject
import manager.PaymentManager
import net.lordenix.payments.data.remote.PaymentApi
import net.lordenix.payments.data.remote.request.PaymentRequestModel
import okhttp3.OkHttpClient
import request.PaymentRequest
import request.PaymentStatusRequest
import request.ReceiptRequest
import response.ErrorModel
import result.ResultState
import retrofit2.Response

/** The gateway's calls. Each returns a LiveData that delivers the one ResultState of that call. */
class PaymentViewModel @Inject constructor(
    private val api: PaymentApi,
    private val client: OkHttpClient,
) : ViewModel() {

    /** Loads the merchant's settings, the SDK config and the payment options into PaymentManager. */
    fun loadSettings(request: PaymentRequest) = call {
        // Only a non-null body is stored; an error status leaves PaymentManager's fields as they
        // were.
        api.settings(request).also { response ->
            response.body()?.let {
                PaymentManager.merchantSetting = it.merchantSetting
                PaymentManager.config = it.config
                // The gateway's country is replaced with the request's, so amounts are formatted
                // for the country in the payment request.
                PaymentManager.paymentConfig = it.paymentConfig.copy(country = request.country)
            }
        }
    }

    fun processPayment(paymentUrl: String, request: PaymentRequestModel) =
        call { api.processPayment(paymentUrl, request) }

    fun fetchTransactionStatus(transactionId: String) = call { api.transactionStatus(transactionId) }

    fun fetchReceipt(receiptUrl: String, request: ReceiptRequest) = call { api.receipt(receiptUrl, request) }

    fun fetchPaymentStatus(statusUrl: String, request: PaymentStatusRequest) =
        call { api.paymentStatus(statusUrl, request) }

    /** Drops any call still in flight, so that a new round starts alone. */
    fun reset() = client.dispatcher.cancelAll()

    fun merchantSetting() = PaymentManager.merchantSetting

    fun sdkEndpoints() = PaymentManager.config

    fun paymentConfig() = PaymentManager.paymentConfig

    private fun <T> call(request: suspend () -> Response<T>): LiveData<ResultState<T?>> = liveData {
        emit(
            try {
                val response = request()
                // A 2xx status gives SuccessState even with an empty body, whose data is then
                // null.
                if (response.isSuccessful) {
                    ResultState.SuccessState(response.body())
                } else {
                    // Other statuses parse the error body as ErrorModel; a missing body or
                    // malformed JSON throws and ends as ExceptionState below.
                    ResultState.ErrorState(Gson().fromJson(response.errorBody()!!.charStream(), ErrorModel::class.java))
                }
            } catch (e: Exception) {
                // Any Exception, from the network or from parsing, becomes ExceptionState instead
                // of reaching the observer as a crash.
                ResultState.ExceptionState(e)
            }
        )
    }
}
