/*
 * Each binding inflates one layout and looks up its views once, at construction. A view id missing
 * from the layout, or a root of a type other than the cast, makes inflate throw at once rather
 * than fail later. The constructors are private, so inflate is the only way to get a binding.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import net.lordenix.payments.R
import net.lordenix.payments.ui.widgets.CountDownClock

// The view bindings that Android's build generates from the layouts of the same names.

class FragmentWaitingBinding private constructor(val root: FrameLayout) {
    val contentLayout: View = root.findViewById(R.id.contentLayout)
    val processingView: View = root.findViewById(R.id.processingView)
    val upiView: View = root.findViewById(R.id.upiView)
    val preferredUpiText: TextView = root.findViewById(R.id.preferredUpiText)
    val countDownClock: CountDownClock = root.findViewById(R.id.countDownClock)
    val overlayView: View = root.findViewById(R.id.overlayView)
    val webView: WebView = root.findViewById(R.id.webView)
    val footerLayout: View = root.findViewById(R.id.footerLayout)
    val cancelButton: ImageView = root.findViewById(R.id.cancelButton)

    companion object {
        // parent supplies layout params for the root; with attachToParent false the inflated root
        // itself comes back and is cast to FrameLayout.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentWaitingBinding(inflater.inflate(R.layout.fragment_waiting, parent, attachToParent) as FrameLayout)
    }
}

/**
 * Inflated with no parent, so the XML root's layout_ attributes have no params to apply to until a
 * container adds the view.
 */
class DialogSuccessBinding private constructor(val root: LinearLayout) {
    val messageText: TextView = root.findViewById(R.id.messageText)
    val orderText: TextView = root.findViewById(R.id.orderText)
    val copyTransactionButton: View = root.findViewById(R.id.copyTransactionButton)
    val primaryButton: Button = root.findViewById(R.id.primaryButton)
    val receiptButton: Button = root.findViewById(R.id.receiptButton)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            DialogSuccessBinding(inflater.inflate(R.layout.dialog_success, null, false) as LinearLayout)
    }
}

/**
 * Uses the same no-parent inflation as the success dialog and holds the order id text with its
 * copy and dismiss controls.
 */
class DialogOrderBinding private constructor(val root: LinearLayout) {
    val orderIdText: TextView = root.findViewById(R.id.orderIdText)
    val copyOrderButton: View = root.findViewById(R.id.copyOrderButton)
    val dismissButton: View = root.findViewById(R.id.dismissButton)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            DialogOrderBinding(inflater.inflate(R.layout.dialog_order, null, false) as LinearLayout)
    }
}

/**
 * Uses the same no-parent inflation; its primaryButton id is the same as the success dialog's, so
 * one lookup by that id finds the button in either dialog.
 */
class DialogFailureBinding private constructor(val root: LinearLayout) {
    val reasonText: TextView = root.findViewById(R.id.reasonText)
    val transactionIdText: TextView = root.findViewById(R.id.transactionIdText)
    val copyTransactionButton: View = root.findViewById(R.id.copyTransactionButton)
    val primaryButton: Button = root.findViewById(R.id.primaryButton)
    val retryButton: Button = root.findViewById(R.id.retryButton)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            DialogFailureBinding(inflater.inflate(R.layout.dialog_failure, null, false) as LinearLayout)
    }
}
