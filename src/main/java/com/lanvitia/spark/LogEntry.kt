package com.lanvitia.spark

// A single log entry.
data class LogEntry(
    val time: Long = 0,
    val text: String = "",
)
