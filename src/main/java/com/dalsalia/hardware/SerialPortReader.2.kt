package com.dalsalia.hardware

/**
 * Applies raw serial settings to [port] via [run].
 * If stty on PATH fails, tries busybox stty.
 */
suspend fun configureSerialPort(
    port: String,
    baudRate: Int,
    run: suspend (command: String) -> Boolean,
) {
    // Both attempts share these arguments; 2>&1 merges error output into standard output.
    val settings = "-F $port $baudRate cs8 -parenb -cstopb raw 2>&1"
    if (run("stty $settings")) return
    run("busybox stty $settings")
}
