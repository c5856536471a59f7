package ai.galverex.android.databinding

import ai.galverex.android.R
import android.view.View
import android.widget.TextView

// View binding of dialog_pay.xml, written by hand as the Android Gradle plugin isn't here.
class DialogPayBinding(val tvLog: TextView) {
    companion object {
        fun bind(view: View) = DialogPayBinding(view.findViewById(R.id.tvLog)!!)
    }
}
