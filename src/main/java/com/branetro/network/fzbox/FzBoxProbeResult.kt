package com.branetro.network.fzbox

/**
 * Whether this device reaches the network through the FZ box.
 */
enum class FzBoxProbeResult {
    BehindBox,
    NotBehindBox,
    Unknown
}
