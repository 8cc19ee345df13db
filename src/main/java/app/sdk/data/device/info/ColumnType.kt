package app.sdk.data.device.info

/** SQLite column affinities. */
enum class ColumnType { TEXT, INTEGER, REAL, NUMERIC }
