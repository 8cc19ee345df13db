/*
 * Immutable coverage query: a map bounding box, a zoom level, operator ids and network type names.
 */
package app.network

data class NetworkQueryParams(val north: Double, val east: Double, val south: Double, val west: Double, val zoom: Float,
                              val operators: List<Int>, val networkTypes: List<String>)
