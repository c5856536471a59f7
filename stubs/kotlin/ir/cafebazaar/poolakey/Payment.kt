// Stand-in for Bazaar billing: a purchase is canceled (unpaid) unless a test sets Payment.paid.
package ir.cafebazaar.poolakey

import android.content.Context
import androidx.activity.result.ActivityResultRegistry
import ir.cafebazaar.poolakey.config.PaymentConfiguration
import ir.cafebazaar.poolakey.request.PurchaseRequest
import java.util.UUID

class PurchaseInfo(val purchaseToken: String)

class Connection(val disconnect: () -> Unit)

class ConnectionCallback {
    var succeed = {}
    var disconnect = {}
    fun connectionSucceed(block: () -> Unit) { succeed = block }
    /**
     * The block is dropped, so connecting never fails here, unlike Poolakey, which reports a
     * failed billing-service connection through it.
     */
    fun connectionFailed(block: (Throwable) -> Unit) {}
    fun disconnected(block: () -> Unit) { disconnect = block }
}

class PurchaseCallback {
    var began = {}
    var failedToBegin: (Throwable) -> Unit = {}
    var canceled = {}
    var succeed: (PurchaseInfo) -> Unit = {}
    fun purchaseFlowBegan(block: () -> Unit) { began = block }
    fun failedToBeginFlow(block: (Throwable) -> Unit) { failedToBegin = block }
    fun purchaseCanceled(block: () -> Unit) { canceled = block }
    fun purchaseFailed(block: (Throwable) -> Unit) {}
    fun purchaseSucceed(block: (PurchaseInfo) -> Unit) { succeed = block }
}

class ConsumeCallback {
    var succeed = {}
    var failed: (Throwable) -> Unit = {}
    fun consumeSucceed(block: () -> Unit) { succeed = block }
    fun consumeFailed(block: (Throwable) -> Unit) { failed = block }
}

class Payment(context: Context, config: PaymentConfiguration) {
    companion object {
        var paid = false
        private val sold = mutableSetOf<String>()
    }

    fun connect(callback: ConnectionCallback.() -> Unit): Connection {
        val scope = ConnectionCallback().apply(callback)
        scope.succeed()
        return Connection(scope.disconnect)
    }

    fun purchaseProduct(activityResultRegistry: ActivityResultRegistry, request: PurchaseRequest, callback: PurchaseCallback.() -> Unit) {
        val scope = PurchaseCallback().apply(callback)
        if (request.productId.isEmpty()) return scope.failedToBegin(IllegalArgumentException("empty product id"))
        scope.began()
        // The static paid flag chooses cancel or success without any payment screen, whereas
        // Poolakey opens Bazaar's purchase flow.
        if (!paid) return scope.canceled()
        val token = UUID.randomUUID().toString()
        sold += token
        scope.succeed(PurchaseInfo(token))
    }

    fun consumeProduct(purchaseToken: String, callback: ConsumeCallback.() -> Unit) {
        val scope = ConsumeCallback().apply(callback)
        if (sold.remove(purchaseToken)) scope.succeed() else scope.failed(IllegalStateException("not sold"))
    }
}
