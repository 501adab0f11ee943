/*
 * A single callback whose sku may be null, so implementations accept null.
 */
package listeners

/**
 * Implemented by the host activity: starts the purchase of a product.
 */
interface PremiumListener {
    fun purchase(sku: String?)
}
