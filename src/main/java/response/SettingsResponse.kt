/*
 * loadSettings splits this into PaymentManager's three gateway fields.
 */
package response

data class SettingsResponse(
    val merchantSetting: MerchantSetting,
    val config: Config,
    val paymentConfig: PaymentConfig,
)
