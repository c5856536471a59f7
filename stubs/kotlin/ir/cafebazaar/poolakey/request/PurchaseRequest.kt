// Stand-in for Bazaar billing's purchase request.
package ir.cafebazaar.poolakey.request

class PurchaseRequest(val productId: String, payload: String)
