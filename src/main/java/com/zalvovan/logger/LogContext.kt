package com.zalvovan.logger

/**
 * The kit a Logger reports for: its name and version.
 */
class LogContext(val kitName: String, val kitVersion: String)
