/*
 * Holds stateless helpers in a companion object: a connectivity check, currency and time
 * formatting, pay-mode names, error-key lookup, device-info JSON, a shimmer drawable, screenshot
 * blocking and RSA public-key encryption. Text templates and URLs are read from
 * `PaymentManager.config` on each call. Their results therefore depend on whether that config has
 * been set; when it is null, templates become empty strings and the base URL falls back to a fixed
 * address.
 */
package util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Base64
import android.view.Window
import android.view.WindowManager
import com.facebook.shimmer.Shimmer
import com.facebook.shimmer.ShimmerDrawable
import com.google.gson.Gson
import data.DeviceInfo
import manager.PaymentManager
import java.io.StringReader
import java.security.KeyFactory
import java.security.Security
import java.security.spec.X509EncodedKeySpec
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale
import javax.crypto.Cipher
import net.lordenix.payments.BuildConfig
import net.lordenix.payments.domain.enums.Country
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.openssl.PEMParser

class PaymentUtils {

    companion object Helper {
        /**
         * Returns false when there is no active network or it has no capabilities. Otherwise it
         * returns true only if the network uses cellular, Wi-Fi or Ethernet transport.
         */
        fun isNetworkAvailable(context: Context): Boolean {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val capabilities = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        }

        /**
         * Builds the locale from language "en" and the enum constant name as the country code, so
         * `Country.IN` gives en_IN. The enum names must be valid country codes for the currency
         * symbol and grouping to come out right.
         */
        fun formatCurrency(value: Double, country: Country): String {
            val locale = Locale("en", country.name)
            val formatInfo = NumberFormat.getCurrencyInstance(locale)
            return formatInfo.format(value)
        }

        /**
         * Codes 1 and 2 both map to "Card". Any code outside 0 to 8, including negatives, gives
         * "Unknown".
         */
        fun paymentModeName(payMode: Int): String {
            return when (payMode) {
                0 -> "NotDefined"
                1, 2 -> "Card"
                3 -> "UPI"
                4 -> "NetBanking"
                5 -> "Visa"
                6 -> "MasterCard"
                7 -> "Rupay"
                8 -> "Wallet"
                else -> "Unknown"
            }
        }

        /**
         * With no config or messages the template is "", so the result is "". The template's
         * placeholders must fit the arguments, because a placeholder without a matching argument
         * makes `String.format` throw, while extra arguments are ignored.
         */
        fun formatBillPayText(merchantId: String): String {
            val messages = PaymentManager.config?.messages
            val text = messages?.billPayText ?: ""
            return String.format(text, merchantId)
        }

        fun formatMerchantText(merchantId: String): String {
            val messages = PaymentManager.config?.messages
            val text = messages?.merchantText ?: ""
            return String.format(text, merchantId)
        }

        /**
         * Arguments are passed to the template in order: merchant id, then UPI id.
         */
        fun formatUpiText(merchantId: String, upiID: String): String {
            val messages = PaymentManager.config?.messages
            val text = messages?.upiText ?: ""
            return String.format(text, merchantId, upiID)
        }

        fun formatTransactionText(merchantId: String, transactionId: String): String {
            val messages = PaymentManager.config?.messages
            val text = messages?.transactionText ?: ""
            return String.format(text, merchantId, transactionId)
        }

        /**
         * Unlike the template helpers, this reads `messages` without a null check once config is
         * present.
         */
        fun getBaseUrl(): String {
            return if (PaymentManager.config != null) {
                PaymentManager.config!!.messages.baseUrl
            } else {
                "https://api.uat.payments.example/"
            }
        }

        /**
         * Only strings longer than the cutoff change. For a cutoff of 50, a 60-character name
         * becomes its first 50 characters plus "..." (53 in total), and a 50-character name is
         * returned as is.
         */
        fun truncate(value: String, cutOffLength: Int): String {
            return when (value.length > cutOffLength) {
                true -> value.substring(0, cutOffLength) + "..."
                else -> value
            }
        }

        /**
         * Wraps the bare key text in PEM armour and parses it with BouncyCastle, then re-encodes
         * it as an X.509 spec for the standard `KeyFactory`. It encrypts with RSA and PKCS#1 v1.5
         * padding, which limits input to the key size in bytes minus 11 (245 bytes for a 2048-bit
         * key); longer data throws. The result is Base64 with no line breaks. Adding the provider
         * on every call does not install duplicates, because `addProvider` skips a provider that
         * is already installed.
         */
        fun encryptWithPublicKey(data: ByteArray, key: String): String {
            Security.addProvider(BouncyCastleProvider())
            val pemReader =
                PEMParser(StringReader("-----BEGIN RSA PUBLIC KEY-----\n$key\n-----END RSA PUBLIC KEY-----"))
            // If the text holds no PEM object, or an object of another type, this cast throws
            // instead of returning.
            val pemObject = pemReader.readObject() as SubjectPublicKeyInfo
            val encoded = pemObject.encoded
            val kf = KeyFactory.getInstance("RSA")
            val keySpec = X509EncodedKeySpec(encoded)
            val publicKey = kf.generatePublic(keySpec)
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            cipher.init(Cipher.ENCRYPT_MODE, publicKey)
            val messageBytes = cipher.doFinal(data)
            return Base64.encodeToString(messageBytes, Base64.NO_WRAP)
        }

        /**
         * Sweeps a highlight at 0.95 alpha over a fully opaque base from left to right, once every
         * 1500 ms, starting automatically.
         */
        fun createShimmerDrawable(): ShimmerDrawable {
            val shimmer = Shimmer.AlphaHighlightBuilder()
                .setDuration(1500)
                .setBaseAlpha(1.0f)
                .setHighlightAlpha(0.95f)
                .setDirection(Shimmer.Direction.LEFT_TO_RIGHT)
                .setAutoStart(true)
                .build()
            return ShimmerDrawable().apply { setShimmer(shimmer) }
        }

        /**
         * Rebuilds the map on each call. Unknown keys return null, so callers need their own
         * fallback; several keys share the same message text.
         */
        fun getErrorMessage(errorKey: String): String? {
            val errorMessages = hashMapOf(
                "Key_InvalidMerchant" to "Merchant billpay form not configured.",
                "Key_MerchantInActive" to "Merchant is inactive.",
                "Key_InvalidCustomerId" to "Customer ID is invalid.",
                "Key_InvalidCustomerPhone" to "Please recheck provided phone number.",
                "Key_InvalidCustomer" to "Customer ID is invalid.",
                "Key_InvoiceAlreadyPaid" to "Invoice already paid.",
                "Key_InvoiceAlreadyCancelled" to "Invoice already cancelled.",
                "Key_PaymentLinkExpired" to "Payment link expired.",
                "Key_PaymentLinkAlreadyProcessed" to "Payment Link is already processed.",
                "Key_PaymentLinkDisabled" to "Payment Link is disabled.",
                "Key_UnableToFetchSavedCardDetail" to "Unable to fetch Saved Card detail.",
                "Key_TokenizationConfigurationNotSet" to "Tokenization Configuration is not set.",
                "Key_CardNotSupported" to "Provided card is not supported by system. Please try with another card.",
                "Key_InvalidUPIID" to "Entered UPI ID is incorrect.",
                "Key_InvalidCardData" to "Entered card data is incorrect.",
                "Key_InvalidOrder" to "Configuration issue. (E00011)",
                "Key_PaymentMethodNotSupported" to "Configuration issue. Please contact support@payments.example.",
                "Key_InvalidBankCode" to "Selected bank is invalid. Select another bank.",
                "Key_InvalidPaymentMethod" to "Configuration issue.",
                "Key_InvalidOrderExpiryTime" to "Order expiry is invalid.",
                "Key_InvalidRequestData" to "Please recheck filled details.",
                "Key_InvalidAmount" to "Transaction amount is not valid.",
                "Key_AmountAlreadyPaid" to "Amount already paid.",
                "Key_AmountCannotBeGreaterThanActualAmountOrPendingAmount" to "Invoice payment mode already selected. Please refresh.",
                "Key_PaymentEnableThroughtQRCode" to "Payment Enabled through QR Code. Link Payment not enabled.",
                "Key_InvalidOperation" to "Invalid operation.",
                "Key_PreAuthEnabledOnlyForUPIOrCard" to "Pre-Auth is enabled only for UPI and Card payments.",
                "Key_ProcessorError" to "Processor configuration missing. Please contact admin support@payments.example.",
                "Key_MonthlyTransactionAmountExceedsTheLimitForMerchant" to "Monthly transaction amount exceeded the limit for merchant.",
                "Key_MonthlyTransactionCountExceedsTheLimitForMerchant" to "Monthly transaction count exceeded the limit for merchant.",
                "Key_MaximumTransactionAmountExceedsTheLimitForMerchant" to "Maximum transaction amount exceeded the limit for merchant.",
                "Key_DailyTransactionAmountExceedsTheLimitForMerchant" to "Daily transaction amount exceeded the limit for merchant.",
                "Key_MinimumTransactionAmountFallsShortOfTheLimitForMerchant" to "Minimum transaction amount succeeded the limit for merchant.",
                "Key_CustomerPhoneAlreadyExists" to "Customer phone already exists.",
                "Key_CustomerEmailAlreadyExists" to "Customer email already exists.",
                "Key_InternalError" to "Server is down.",
                "Key_RequestFailed" to "Request failed. Please contact support@payments.example."
            )
            return errorMessages[errorKey]
        }

        /**
         * Version is the numeric SDK level, not the release name. Language is read from the
         * default locale at call time, and the plugin build number is fixed.
         */
        fun getDeviceInfoJson(): String {
            return Gson().toJson(
                DeviceInfo(
                    platform = "Android",
                    version = Build.VERSION.SDK_INT.toString(),
                    manufacturer = Build.MANUFACTURER,
                    model = Build.MODEL,
                    language = Locale.getDefault().language,
                    pluginBuildNo = "1.0.0"
                )
            )
        }

        /**
         * Appends the name directly with no separator handling, so the base URL must end with any
         * needed slash. With no config the result is just `resourceName`.
         */
        fun buildResourceUrl(resourceName: String): String {
            val messages = PaymentManager.config?.messages
            val url = messages?.resourceBaseUrl
            return (url ?: "") + resourceName
        }

        /**
         * Blocks screenshots and screen capture only when the lower-cased build type is exactly
         * "release". This matches `Logger`, which logs only in builds that are not release.
         */
        fun disableScreenshots(window: Window) {
            if (BuildConfig.BUILD_TYPE.lowercase() == "release")
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE
                )
        }

        /**
         * Converts, for example, "14:05:30" to "02:05:30 PM", with the AM/PM marker taken from the
         * default locale. Any parse failure returns an empty string. Because `SimpleDateFormat` is
         * lenient by default, "25:00:00" rolls over to "01:00:00 AM" rather than failing.
         */
        fun formatTime12Hour(hours24Time: String): String {
            return try {
                val inputFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                val outputFormat = SimpleDateFormat("hh:mm:ss a", Locale.getDefault())
                outputFormat.format(inputFormat.parse(hours24Time)!!)
            } catch (e: Exception) {
                ""
            }
        }
    }
}
