/*
 * Purchase verification request naming the app package, platform SKU and purchase token.
 */
package com.branetro.network.model

data class VerifyPurchaseDto(
        val appPackageName: String,
        val paymentPlatformSku: String,
        val purchaseToken: String
)
