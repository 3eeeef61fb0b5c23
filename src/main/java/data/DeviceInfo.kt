/*
 * Six required strings about the device and build; nothing checks their contents.
 */
package data

data class DeviceInfo(
    val platform: String,
    val version: String,
    val manufacturer: String,
    val model: String,
    val language: String,
    val pluginBuildNo: String,
)
