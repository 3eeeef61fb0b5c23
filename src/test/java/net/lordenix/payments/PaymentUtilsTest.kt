/*
 * Unit tests of the PaymentUtils helpers and Logger: currency, payment-mode names, truncation,
 * twelve-hour time, error-key lookup, texts built from the loaded config, RSA encryption and the
 * device description. PaymentManager.config is shared by everything in the process, so the config
 * test sets it back to null when it finishes.
 */
package net.lordenix.payments

import java.security.KeyPairGenerator
import java.util.Base64
import javax.crypto.Cipher
import manager.PaymentManager
import net.lordenix.payments.domain.enums.Country
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import response.Config
import response.Endpoints
import response.Messages
import util.Logger
import util.PaymentUtils

@RunWith(RobolectricTestRunner::class)
class PaymentUtilsTest {

    @Test
    fun formatsCurrencyModesAndTruncates() {
        assertEquals("₹1,234.50", PaymentUtils.formatCurrency(1234.5, Country.IN))
        // Modes 1 and 2 both read as Card, 8 reads as Wallet, and any code without a name, such as
        // -1, reads as Unknown.
        assertEquals(listOf("NotDefined", "Card", "Card", "UPI", "Wallet", "Unknown"), listOf(0, 1, 2, 3, 8, -1).map { PaymentUtils.paymentModeName(it) })
        // The first n characters are kept and "..." is added only when the text is longer than n;
        // text of exactly n characters is returned as is.
        assertEquals("abcd...", PaymentUtils.truncate("abcdef", 4))
        assertEquals("abcd", PaymentUtils.truncate("abcd", 4))
    }

    @Test
    fun formatsTwelveHourTimeAndGivesEmptyTextWhenItCannotParse() {
        assertEquals("02:05:00 PM", PaymentUtils.formatTime12Hour("14:05:00"))
        // Without seconds the text does not parse, and the result is an empty string rather than
        // an exception.
        assertEquals("", PaymentUtils.formatTime12Hour("14:05"))
    }

    @Test
    fun looksUpErrorKeys() {
        assertEquals("Entered UPI ID is incorrect.", PaymentUtils.getErrorMessage("Key_InvalidUPIID"))
        assertNull(PaymentUtils.getErrorMessage("Key_Unknown"))
    }

    @Test
    fun textsComeFromTheLoadedConfigAndTheBaseUrlFallsBackWithoutOne() {
        // With no config, the base URL falls back to a fixed default, the texts format to empty,
        // and a resource path is returned unchanged.
        PaymentManager.config = null
        assertEquals("https://api.uat.payments.example/", PaymentUtils.getBaseUrl())
        assertEquals("", PaymentUtils.formatBillPayText("M1"))
        assertEquals("logo.png", PaymentUtils.buildResourceUrl("logo.png"))
        // The Messages arguments follow the order the asserts below read them: bill-pay, merchant,
        // UPI and transaction formats, then the base URL and the resource base URL.
        PaymentManager.config = Config(
            Endpoints("p", "r", "s"),
            Messages("Bill to %s", "Pay %s", "%s asks %s", "%s/%s", "http://127.0.0.1:1/", "http://127.0.0.1:1/res/"),
        )
        // Once a config is loaded, the base URL comes from its messages.
        assertEquals("http://127.0.0.1:1/", PaymentUtils.getBaseUrl())
        assertEquals("Bill to M1", PaymentUtils.formatBillPayText("M1"))
        assertEquals("Pay M1", PaymentUtils.formatMerchantText("M1"))
        assertEquals("M1 asks a@bank", PaymentUtils.formatUpiText("M1", "a@bank"))
        assertEquals("M1/T1", PaymentUtils.formatTransactionText("M1", "T1"))
        assertEquals("http://127.0.0.1:1/res/logo.png", PaymentUtils.buildResourceUrl("logo.png"))
        PaymentManager.config = null
    }

    @Test
    fun encryptsWithThePkcs1PublicKeySoThatItsPrivateKeyDecrypts() {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        // This turns the JVM's X.509 SubjectPublicKeyInfo encoding into the bare PKCS#1
        // RSAPublicKey and then base64, the form encryptWithPublicKey takes.
        val body = Base64.getEncoder().encodeToString(SubjectPublicKeyInfo.getInstance(keys.public.encoded).parsePublicKey().encoded)
        val encrypted = PaymentUtils.encryptWithPublicKey("asha@okbank".toByteArray(), body)
        // Decrypting here with RSA and PKCS#1 v1.5 padding shows the helper encrypts under that
        // scheme and returns base64 text.
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, keys.private) }
        assertEquals("asha@okbank", String(cipher.doFinal(Base64.getDecoder().decode(encrypted))))
    }

    @Test
    fun describesTheDeviceAndLogsInDebugBuilds() {
        val json = PaymentUtils.getDeviceInfoJson()
        assertTrue(json, json.contains("\"platform\":\"Android\"") && json.contains("\"version\":\"35\""))
        Logger.log("PaymentUtilsTest", "hello")
        // single() also proves the message was logged exactly once under that tag.
        assertEquals("hello", ShadowLog.getLogsForTag("PaymentUtilsTest").single().msg)
    }
}
