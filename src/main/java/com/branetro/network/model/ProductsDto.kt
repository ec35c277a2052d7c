/*
 * Product list in which each product maps its payment platforms to SKUs; both lists may be null,
 * and the property names serve as JSON keys.
 */
package com.branetro.network.model

data class ProductsDto(val products: List<Product>?) {
    data class Product(val id: String, val paymentPlatforms: List<PaymentPlatform>?) {
        data class PaymentPlatform(val platform: String?, val sku: String?)
    }
}
