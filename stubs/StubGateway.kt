/*
 * A stand-in for the payment gateway, a server that can't be had here: a small HTTP server on
 * 127.0.0.1 for the tests and the example. It knows its merchants from stubs/merchants.json, makes
 * an RSA key pair at start, decrypts and checks the tender detail, records transactions and
 * answers their status and receipts. A transaction is Posted for its first two lookups, then
 * Authorized, or Failed when its amount is over the merchant's limit.
 */
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.time.LocalTime
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo

class StubGateway {
    private class Merchant(
        val subDomainId: String, val accessKey: String, val secretKey: String, val merchantName: String,
        val tenant: String, val retryEnabled: Boolean, val amountLimit: Double, val idLength: Int,
    )

    private class Transaction(val id: String, val merchant: Merchant, val orderId: String, val amount: Double, val mode: Int) {
        val time: String = LocalTime.now().withNano(0).toString()
        var lookups = 0
    }

    private class Refusal(val key: String) : Exception(key)

    private val gson = Gson()
    private val merchants = gson.fromJson(File("stubs/merchants.json").readText(), Array<Merchant>::class.java)
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

    // The base64 body of the PKCS#1 public key, as PaymentUtils.encryptWithPublicKey reads it
    private val publicKey = Base64.getEncoder().encodeToString(
        SubjectPublicKeyInfo.getInstance(keys.public.encoded).parsePublicKey().encoded
    )
    private val sessions = ConcurrentHashMap<String, Merchant>()
    private val transactions = ConcurrentHashMap<String, Transaction>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}/"

    init {
        route("/api/settings") { settings(it) }
        route("/api/payment") { payment(it) }
        route("/api/receipt") { receipt(lookup(session(it), it.text("transactionId"))) }
        route("/api/status") { status(lookup(merchant(it.text("merchantId")), it.text("paymentId"))) }
        // The status lookup by the id that the config's transactionText builds: merchantId/transactionId
        server.createContext("/api/transactions/") { exchange ->
            respond(exchange) {
                val (merchantId, id) = exchange.requestURI.path.removePrefix("/api/transactions/").split("/")
                status(lookup(merchant(merchantId), id))
            }
        }
        server.createContext("/otp/") { exchange ->
            val page = "<html><body>Bank page of ${exchange.requestURI.path.substringAfterLast("/")}</body></html>"
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { it.write(page.toByteArray()) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun route(path: String, handler: (JsonObject) -> Any) = server.createContext(path) { exchange ->
        respond(exchange) { handler(JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject) }
    }

    private fun respond(exchange: HttpExchange, answer: () -> Any) {
        val (code, body) = try {
            200 to answer()
        } catch (e: Refusal) {
            400 to mapOf("errorKey" to e.key, "errorMessage" to "Refused: ${e.key}")
        } catch (e: Exception) {
            400 to mapOf("errorKey" to "Key_InvalidRequestData", "errorMessage" to e.toString())
        }
        val bytes = gson.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun JsonObject.text(name: String): String? = get(name)?.takeUnless { it.isJsonNull }?.asString

    private fun merchant(subDomainId: String?) = merchants.find { it.subDomainId == subDomainId } ?: throw Refusal("Key_InvalidMerchant")

    private fun session(body: JsonObject) = sessions[body.text("token")] ?: throw Refusal("Key_InvalidMerchant")

    private fun settings(body: JsonObject): Any {
        val merchant = merchant(body.text("merchantId"))
        if (merchant.accessKey != body.text("accessKey") || merchant.secretKey != body.text("secretKey")) {
            throw Refusal("Key_InvalidMerchant")
        }
        val token = UUID.randomUUID().toString()
        sessions[token] = merchant
        return mapOf(
            "merchantSetting" to mapOf(
                "details" to mapOf(
                    "merchantId" to merchant.subDomainId, "merchantName" to merchant.merchantName,
                    "publicKey" to publicKey, "token" to token,
                )
            ),
            "config" to mapOf(
                "endpoints" to mapOf(
                    "paymentUrl" to "${url}api/payment", "receiptUrl" to "${url}api/receipt", "statusUrl" to "${url}api/status",
                ),
                "messages" to mapOf(
                    "billPayText" to "Bill payment to %s", "merchantText" to "Paying %s",
                    "upiText" to "%s sent a collect request to %s", "transactionText" to "%s/%s",
                    "baseUrl" to url, "resourceBaseUrl" to "${url}resources/",
                ),
            ),
            "paymentConfig" to mapOf(
                "environment" to mapOf("id" to 1), "isRetryEnabled" to merchant.retryEnabled, "tenant" to merchant.tenant,
            ),
        )
    }

    private fun payment(body: JsonObject): Any {
        val merchant = session(body)
        val amount = body.get("amount").asDouble
        if (amount <= 0) throw Refusal("Key_InvalidAmount")
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, keys.private) }
        val detail = String(cipher.doFinal(Base64.getDecoder().decode(body.text("encryptedTenderInfo"))))
        val mode = when (body.text("processMethod")) {
            "UPI" -> if (Regex("[\\w.-]+@[a-zA-Z]+").matches(detail)) 3 else throw Refusal("Key_InvalidUPIID")
            "CardNotPresent" -> if (validCard(detail)) 1 else throw Refusal("Key_InvalidCardData")
            "NetBanking" -> if (detail in BANKS) 4 else throw Refusal("Key_InvalidBankCode")
            "Wallets" -> if (detail in WALLETS) 8 else throw Refusal("Key_InvalidPaymentMethod")
            else -> throw Refusal("Key_InvalidPaymentMethod")
        }
        val id = (1..merchant.idLength).map { ID_CHARACTERS.random() }.joinToString("")
        transactions[id] = Transaction(id, merchant, body.text("orderId")!!, amount, mode)
        return mapOf("transactionId" to id, "otpUrl" to "${url}otp/$id")
    }

    /** "number|MM/YY|cvv": a number that passes the Luhn check, an expiry not past, 3 or 4 digits of CVV. */
    private fun validCard(detail: String): Boolean {
        val parts = detail.split("|")
        if (parts.size != 3 || !Regex("\\d{12,19}").matches(parts[0]) || !Regex("\\d{3,4}").matches(parts[2])) return false
        val luhn = parts[0].reversed().mapIndexed { i, c ->
            val d = (c - '0') * (if (i % 2 == 1) 2 else 1)
            if (d > 9) d - 9 else d
        }.sum()
        val expiry = runCatching { YearMonth.parse(parts[1], DateTimeFormatter.ofPattern("MM/yy")) }.getOrNull()
        return luhn % 10 == 0 && expiry != null && !expiry.isBefore(YearMonth.now())
    }

    private fun lookup(merchant: Merchant, id: String?): Transaction {
        val transaction = transactions[id]?.takeIf { it.merchant == merchant } ?: throw Refusal("Key_InvalidOrder")
        transaction.lookups++
        return transaction
    }

    private fun Transaction.statusCode() = when {
        lookups <= 2 -> POSTED
        amount > merchant.amountLimit -> FAILED
        else -> AUTHORIZED
    }

    private fun Transaction.reason() = if (statusCode() == FAILED) "Amount is over the merchant's limit." else null

    private fun status(t: Transaction) =
        mapOf("transactionId" to t.id, "status" to t.statusCode(), "failure" to mapOf("reason" to t.reason()))

    private fun receipt(t: Transaction) = mapOf(
        "transactionId" to t.id, "orderId" to t.orderId, "amount" to t.amount, "transactionStatus" to t.statusCode(),
        "reasonMessage" to t.reason(), "paymentMode" to t.mode, "transactionTime" to t.time,
    )

    private companion object {
        const val POSTED = 1
        const val AUTHORIZED = 2
        const val FAILED = 3
        const val ID_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        val BANKS = setOf("HDFC", "ICICI", "SBI", "AXIS")
        val WALLETS = setOf("PAYTM", "PHONEPE", "MOBIKWIK")
    }
}
