/*
 * Runs an in-app purchase through the Poolakey library inside a full-screen dialog. When the view
 * is created, the dialog connects to the store and buys the product whose id is in sku. It then
 * posts the purchase token to a backend through PayBazar and consumes the purchase once that
 * backend reports it valid. A successful consume calls the delegate's onPayDone and dismisses the
 * dialog. The connection is kept in paymentConnection so that onDestroy can close it.
 */
package ai.galverex.android

import ai.galverex.android.databinding.DialogPayBinding
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import ir.cafebazaar.poolakey.Connection
import ir.cafebazaar.poolakey.Payment
import ir.cafebazaar.poolakey.config.PaymentConfiguration
import ir.cafebazaar.poolakey.config.SecurityCheck
import ir.cafebazaar.poolakey.request.PurchaseRequest

class DialogPayment : DialogFragment() {
    private lateinit var binding: DialogPayBinding
    /**
     * Null until onCreateView has connected; kept only so that onDestroy can disconnect.
     */
    private var paymentConnection: Connection? = null
    lateinit var delegate: Interaction
    /**
     * The product id is passed both to purchaseProduct and into the backend payload; newInstance
     * sets it directly on the instance.
     */
    var sku = ""

    interface Interaction {
        fun onPayDone()
    }

    companion object {
        fun newInstance(sku: String, delegate: Interaction): DialogPayment {
            val args = Bundle()
            val fragment = DialogPayment()
            fragment.delegate = delegate
            fragment.arguments = args
            fragment.sku = sku
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        dialog!!.setOnShowListener { }
        val view = inflater.inflate(R.layout.dialog_pay, container, false)
        binding = DialogPayBinding.bind(view)
        addLog("آغاز ارتباط با بازار")

        val securityCheck =
            SecurityCheck.Enable(rsaPublicKey = "YOUR_BAZAAR_RSA_PUBLIC_KEY")
        val paymentConfiguration = PaymentConfiguration(localSecurityCheck = securityCheck)

        val payment = Payment(requireActivity(), paymentConfiguration)
        // A new connection is opened each time the view is created, and each nested callback runs
        // only after the step before it reports back. So the purchase starts only once the
        // connection succeeds, and the backend call only once the purchase succeeds.
        paymentConnection = payment.connect {
            connectionSucceed {
                addLog("اتصال به بازار برقرار شد")
                addLog("آغاز خرید محصول")
                payment.purchaseProduct(
                    activityResultRegistry = requireActivity().activityResultRegistry,
                    request = PurchaseRequest(
                        productId = sku,
                        payload = "PAYLOAD"
                    )
                ) {
                    purchaseFlowBegan {
                        addLog("آغاز خرید")
                    }
                    failedToBeginFlow { throwable ->
                        addLog("امکان خرید نیست به علت: ${throwable.message}")
                    }
                    purchaseCanceled {
                        addLog("خرید کنسل شد")
                    }
                    purchaseFailed { throwable ->
                        addLog("خطا در خرید به علت: ${throwable.message}")
                    }
                    purchaseSucceed { purchaseEntity ->
                        addLog("خرید با موفقیت انجام شد. در حال مصرف محصول")

                        // If nothing is stored under us_id, the default "0" is returned, so the
                        // payload then carries user_id "0".
                        val userId = SharedPreferencesHelper(App.context).sharedPreferencesLoad("us_id", "0")

                        val payBazar = PayBazar()

                        // The JSON body is built by string interpolation. For example, sku coin_10
                        // with token abc gives package_name, sku "coin_10", purchase_token "abc"
                        // and the loaded user_id.
                        val payload = "{\n" +
                                "    \"package_name\": \"ai.galverex.android\",\n" +
                                "    \"sku\": \"$sku\",\n" +
                                "    \"purchase_token\": \"${purchaseEntity.purchaseToken}\",\n" +
                                "    \"user_id\":\"${userId}\"\n" +
                                "}"

                        // The purchase is consumed only after the backend has accepted it
                        payBazar.setDelegate(object : PayBazar.onPayApi {
                            override fun onDone(isValid: Boolean) {
                                // Only a true result leads to consume. A false result or onError
                                // leaves the purchase unconsumed and the dialog open.
                                if (isValid) {
                                    addLog(" ثبت خرید: موفق")
                                    consume(payment,purchaseEntity.purchaseToken)

                                } else {
                                    addLog(" ثبت خرید: ناموفق")
                                }
                            }

                            override fun onError(err: String) {
                                addLog("خطا در ثبت خرید:" + err)
                            }
                        })
                        payBazar.sendPostRequest(payload)

                    }
                }
            }
            connectionFailed { throwable ->
                addLog("اتصال بازار برقرار نمیشود. به علت: ${throwable.message}")
            }

            disconnected {
                addLog("اتصال بازار قطع شد")
            }
        }

        // Lets tvLog scroll its own text once the content is taller than the view.
        binding.tvLog.movementMethod = ScrollingMovementMethod()
        return view
    }

    /**
     * Writes to Logcat at error level under the tag "galverex" only.
     */
    fun addLog(txt: String) {
        Log.e("galverex", txt)
    }

    /**
     * Consumes the purchase by its token. On success it calls delegate before dismissing, so an
     * unset delegate would throw an UninitializedPropertyAccessException there.
     */
    fun consume(payment: Payment, tokenPurchase:String) {
        payment.consumeProduct(tokenPurchase) {
            consumeSucceed {
                delegate.onPayDone()
                dismiss()
                addLog("مصرف محصول انجام شدو پول به حساب بازار اومد")
            }
            consumeFailed { throwable ->
                addLog(
                    "خطا در مصرف محصول امکان مصرف مجدد در دریافت لیست خرید ها می باشد. علت خطا: ${throwable.message}"
                )
            }
        }

    }


    override fun onDestroy() {
        // Closes the connection opened in onCreateView; the ?. call skips this when connect was
        // never reached.
        paymentConnection?.disconnect()
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Window settings are applied here, once the dialog exists. Each !! throws if the fragment
        // is not shown as a dialog or the dialog has no window.
        dialog!!.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog!!.setCancelable(true)
        dialog!!.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        dialog!!.window!!.setBackgroundDrawable(
            ColorDrawable(
                Color.TRANSPARENT
            )
        )
        dialog!!.window!!.setGravity(Gravity.CENTER)
        dialog!!.window!!.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )
        dialog!!.setCanceledOnTouchOutside(true)
    }

}
