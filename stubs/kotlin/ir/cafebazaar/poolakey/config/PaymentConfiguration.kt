// Stand-in for Bazaar billing's configuration.
package ir.cafebazaar.poolakey.config

class PaymentConfiguration(localSecurityCheck: SecurityCheck)

sealed class SecurityCheck {
    class Enable(rsaPublicKey: String) : SecurityCheck()
}
