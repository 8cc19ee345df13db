/*
 * Network sub-generations, with UNKNOWN first; declaration order fixes each ordinal.
 */
package app.sdk.data.device.network

enum class CellNetworkSubGeneration { UNKNOWN, TWO_G, TWO_G_P, THREE_G, THREE_G_P, FOUR_G }
