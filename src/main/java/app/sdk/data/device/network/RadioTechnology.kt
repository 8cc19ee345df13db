/*
 * Radio technologies, with UNKNOWN as the first constant.
 */
package app.sdk.data.device.network

enum class RadioTechnology { UNKNOWN, GSM, WCDMA, CDMA, EVDO, LTE }
