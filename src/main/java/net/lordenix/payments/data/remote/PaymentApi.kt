/*
 * Retrofit coroutine calls, each wrapped in Response so that an error status returns normally with
 * its error body instead of throwing; PaymentViewModel.call turns each result into a ResultState.
 */
package net.lordenix.payments.data.remote

import net.lordenix.payments.data.remote.request.PaymentRequestModel
import net.lordenix.payments.data.remote.response.PaymentReceiptResponseModel
import request.PaymentRequest
import request.PaymentStatusRequest
import request.ReceiptRequest
import response.PaymentResponse
import response.SettingsResponse
import response.TransactionStatus
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Url

/** The payment gateway. The URLs of payments, receipts and statuses come from its config. */
interface PaymentApi {
    @POST("api/settings")
    suspend fun settings(@Body request: PaymentRequest): Response<SettingsResponse>

    @POST
    suspend fun processPayment(@Url url: String, @Body request: PaymentRequestModel): Response<PaymentResponse>

    /**
     * encoded = true inserts the id without percent-encoding, so a slash in it adds path segments.
     */
    @GET("api/transactions/{id}")
    suspend fun transactionStatus(@Path("id", encoded = true) transactionId: String): Response<TransactionStatus>

    @POST
    suspend fun receipt(@Url url: String, @Body request: ReceiptRequest): Response<PaymentReceiptResponseModel>

    @POST
    suspend fun paymentStatus(@Url url: String, @Body request: PaymentStatusRequest): Response<TransactionStatus>
}
