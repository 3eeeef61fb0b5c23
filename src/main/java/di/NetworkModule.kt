/*
 * Provides one OkHttpClient per component and a Retrofit PaymentApi that uses it with Gson
 * conversion, so the view model's reset cancels calls on this same client.
 */
package di

import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import net.lordenix.payments.data.remote.PaymentApi
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import util.PaymentUtils

@Module
object NetworkModule {
    @Provides
    @Singleton
    fun okHttpClient(): OkHttpClient = OkHttpClient()

    /** The system property lordenix.baseUrl points the library at another gateway, such as a local one. */
    @Provides
    @Singleton
    fun paymentApi(client: OkHttpClient): PaymentApi = Retrofit.Builder()
        .baseUrl(System.getProperty("lordenix.baseUrl") ?: PaymentUtils.getBaseUrl())
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(PaymentApi::class.java)
}
