/*
 * Cellular network generations, with UNKNOWN first; declaration order fixes each ordinal.
 */
package app.sdk.data.device.network

enum class CellNetworkGeneration { UNKNOWN, TWO_G, THREE_G, THREE_POINT5_G, FOUR_G, IWLAN }
