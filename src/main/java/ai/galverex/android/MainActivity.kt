/*
 * Shows the payment dialog for the sku passed in the launching intent, and finishes the activity
 * when the dialog reports onPayDone.
 */
package ai.galverex.android

import android.os.Bundle
import androidx.fragment.app.FragmentActivity

class MainActivity : FragmentActivity(), DialogPayment.Interaction {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing sku extra is passed on as an empty string rather than null.
        DialogPayment.newInstance(intent.getStringExtra("sku") ?: "", this).show(supportFragmentManager, "pay")
    }

    override fun onPayDone() {
        finish()
    }
}
