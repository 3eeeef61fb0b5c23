/*
 * Runs one payment after the user submits it: it encrypts the tender info, sends the payment
 * request, then polls until the payment reaches a final state and ends on a success, failure or
 * order-id dialog. NetBanking, CardNotPresent and Wallets load the returned page in a WebView
 * under a sliding overlay and poll the transaction status, while UPI shows a five-minute countdown
 * and polls the receipt endpoint. Both loops come back through dispatchPaymentResult, and one
 * failureCount shared by them ends the flow on its fifth failed or empty reply. Config and
 * merchant settings are copied into lateinit fields during setup, which needs the binding to
 * exist, and web data is wiped when the overlay hides and in onDestroy.
 */
package net.lordenix.payments.ui.fragment

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.transition.Slide
import androidx.transition.Transition
import androidx.transition.TransitionManager

import com.google.android.material.snackbar.Snackbar

import alert.AppDialogBuilder
import base.BasePaymentFragment
import databinding.DialogFailureBinding
import databinding.DialogOrderBinding
import databinding.DialogSuccessBinding
import databinding.FragmentWaitingBinding
import di.AppInjector
import interfaces.ActivityController
import manager.PaymentManager
import request.PaymentStatusRequest
import request.ReceiptRequest
import response.Config
import response.ErrorModel
import response.MerchantSetting
import response.PaymentResponse
import response.TransactionStatus
import result.ResultState
import util.Logger
import util.PaymentUtils
import viewmodel.PaymentViewModel

import java.io.File
import java.net.URLEncoder

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.lordenix.payments.R
import net.lordenix.payments.data.remote.request.PaymentRequestModel
import net.lordenix.payments.data.remote.response.PaymentReceiptResponseModel
import net.lordenix.payments.domain.enums.PaymentStatus
import net.lordenix.payments.domain.enums.ProcessMethod
import net.lordenix.payments.domain.enums.SourceType
import net.lordenix.payments.ui.widgets.CountDownClock

/**
 * BasePaymentFragment declares both overrides below: one gives it the activity as an
 * ActivityController, the other shows messages as a long Snackbar on this screen's root.
 */
class WaitingFragment : BasePaymentFragment() {

    /**
     * Resolved on first use; the hosting activity must implement ActivityController, or the cast
     * throws ClassCastException.
     */
    private val controller: ActivityController by lazy {
        requireActivity() as ActivityController
    }

    override fun getActivityController(): ActivityController {
        return controller
    }

    /**
     * Used for exceptions from the payment request, which leave the user on this screen instead of
     * closing the payment.
     */
    override fun showSnackbar(message: String) {
        Snackbar.make(binding.root, message, Snackbar.LENGTH_LONG).show()
    }

    /**
     * Injected in onCreate, so it is set by the time setup reads it from onCreateView.
     */
    @Inject
    lateinit var viewModel: PaymentViewModel

    private lateinit var binding: FragmentWaitingBinding
    /**
     * Set by loadMerchantSettings only when merchantSettings is non-null; setup checks
     * isInitialized on this field and on sdkConfigNonNull before any request can start.
     */
    private lateinit var merchantSettingNonNull: MerchantSetting
    private lateinit var sdkConfigNonNull: Config
    private lateinit var grossAmount: String
    private lateinit var processMethod: ProcessMethod
    /**
     * Null means the arguments carried no request, and validateRequest then shows an error instead
     * of sending anything.
     */
    private var paymentRequest: PaymentRequestModel? = null
    /**
     * Counts failed or empty status and receipt replies across both polling paths. Only
     * handleStatusFailure changes it, and only upward, so every retry in this fragment draws on
     * one budget of five.
     */
    private var failureCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        // viewModel is injected before super.onCreate, so it is ready before setup runs.
        AppInjector.component().inject(this)
        super.onCreate(savedInstanceState)
    }

    private fun registerBackHandler() {
        // The callback is tied to viewLifecycleOwner, so it is removed along with the view. While
        // it is enabled it replaces the default back action, so pressing back only opens the
        // cancel confirmation.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    showCancelDialog()
                }
            }
        )
    }

    /**
     * Order matters here. The config and merchant settings are copied into their non-null fields
     * before any request code reads them, and processMethod is assigned before
     * showProcessingState, which branches on it. Without them only the error dialog is left, and
     * no request is scheduled.
     */
    private fun setup() {
        initializeViews()
        applyThemeColor()
        loadSdkConfig()
        loadMerchantSettings()
        setMerchantSetting(this.viewModel.merchantSetting())
        setSdkEndpoints(this.viewModel.sdkEndpoints())
        setPaymentConfig(this.viewModel.paymentConfig())
        registerBackHandler()
        // Each of the three reads parses the same arguments bundle. paymentRequest may come back
        // null and is checked later, in validateRequest.
        grossAmount = requireArguments().let {
            PaymentArgs.fromBundle(it).grossAmount
        }
        paymentRequest = requireArguments().let {
            PaymentArgs.fromBundle(it).paymentRequest
        }
        processMethod = requireArguments().let {
            PaymentArgs.fromBundle(it).processMethod
        }
        binding.cancelButton.setOnClickListener {
            showCancelDialog()
        }
        if (!::merchantSettingNonNull.isInitialized || !::sdkConfigNonNull.isInitialized) return
        showProcessingState()
    }

    private fun applyThemeColor() {
        // themeColors can be null, and the overlay then keeps its layout color.
        PaymentManager.themeColors()?.let {
            binding.overlayView.setBackgroundColor(it.primaryColor)
        }
    }

    private fun showProcessingState() {
        // NetBanking, CardNotPresent and Wallets share the spinner view, and only UPI starts the
        // countdown. Any other method returns from the else branch before the delayed request is
        // launched, so nothing is sent.
        when (processMethod) {
            ProcessMethod.NetBanking, ProcessMethod.CardNotPresent, ProcessMethod.Wallets -> {
                binding.processingView.visibility = View.VISIBLE
            }
            ProcessMethod.UPI -> {
                showPreferredUpiText()
                binding.upiView.visibility = View.VISIBLE
            }
            else -> {
                val dialog = AppDialogBuilder(requireContext())
                dialog.setMessage(getString(R.string.str_ap_unsupported_payment_method))
                dialog.setCancelable(false)
                dialog.setPositiveButton(getString(R.string.str_ap_ok)) {
                    it.dismiss()
                    closePayment()
                }
                dialog.show()
                return
            }
        }
        // Short pause before the request is validated and sent, dropped if the view goes first
        viewLifecycleOwner.lifecycleScope.launch {
            delay(1000)
            validateRequest()
        }
    }

    private fun showPreferredUpiText() {
        binding.preferredUpiText.text = resources.getString(R.string.str_ap_open_preferred_upi)
        // The countdown runs only on the UPI path. When it reaches zero, the order-id dialog
        // replaces the waiting screen.
        startCountdown()
    }

    private fun validateRequest() {
        // A missing request gets a dialog whose OK closes the payment; only a present request is
        // encrypted and sent.
        if (paymentRequest == null) {
            val dialog = AppDialogBuilder(requireContext())
            dialog.setMessage(getString(R.string.str_ap_invalid_payment_request))
            dialog.setCancelable(false)
            dialog.setPositiveButton(getString(R.string.str_ap_ok)) {
                it.dismiss()
                closePayment()
            }
            dialog.show()
        } else {
            encryptTenderInfo()
        }
    }

    /**
     * The tender info is overwritten in place with its encrypted form, so running this twice would
     * encrypt already-encrypted data. The work runs on IO in the view's scope, and the result is
     * observed back on Main because LiveData.observe must be called on the main thread.
     */
    private fun encryptTenderInfo() {
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            paymentRequest!!.encryptedTenderInfo = PaymentUtils.encryptWithPublicKey(
                data = paymentRequest!!.encryptedTenderInfo.toByteArray(),
                key = merchantSettingNonNull.details.publicKey
            )
            withContext(Dispatchers.Main) {
                // processPayment returns a LiveData observed with the view's lifecycle, so replies
                // are delivered only while the view exists.
                viewModel.processPayment(
                    paymentUrl = sdkConfigNonNull.endpoints.paymentUrl,
                    request = paymentRequest!!
                ).observe(viewLifecycleOwner) {
                    when (it) {
                        is ResultState.ErrorState -> {
                            // A server error closes the payment once the dialog is acknowledged,
                            // while an exception below only shows a Snackbar and leaves the screen
                            // waiting.
                            showError(it.error)
                        }
                        is ResultState.ExceptionState -> {
                            showSnackbar(it.exception.message.toString())
                        }
                        is ResultState.SuccessState -> {
                            // The cast assumes the success payload is a PaymentResponse; any other
                            // type throws ClassCastException.
                            handlePaymentResponse(it.data as PaymentResponse)
                        }
                    }
                }
            }
        }
    }

    /**
     * Used for processPayment errors. The error model resolves its own text from the context, and
     * OK always closes the payment.
     */
    private fun showError(errorModel: ErrorModel) {
        val dialog = AppDialogBuilder(requireContext())
        dialog.setTitle(getString(R.string.str_ap_something_went_wrong))
        dialog.setMessage(errorModel.message(requireContext()))
        dialog.setCancelable(false)
        dialog.setPositiveButton(getString(R.string.str_ap_ok)) {
            it.dismiss()
            closePayment()
        }
        dialog.show()
    }

    private fun handlePaymentResponse(paymentResponse: PaymentResponse) {
        // Card-like methods show the returned page first and start polling after it appears. UPI
        // has no page and goes straight to receipt polling.
        when (processMethod) {
            ProcessMethod.NetBanking, ProcessMethod.CardNotPresent, ProcessMethod.Wallets -> {
                showWebPayment(paymentResponse)
            }
            ProcessMethod.UPI -> {
                dispatchPaymentResult(paymentResponse)
            }
            else -> {
                val dialog = AppDialogBuilder(requireContext())
                dialog.setMessage(getString(R.string.str_ap_unsupported_payment_method))
                dialog.setCancelable(false)
                dialog.setPositiveButton(getString(R.string.str_ap_ok)) {
                    it.dismiss()
                    closePayment()
                }
                dialog.show()
                return
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun showWebPayment(paymentResponse: PaymentResponse) {
        // JavaScript, wide viewport, overview mode and setInitialScale(1) together zoom the page
        // out to fit the screen. LOAD_NO_CACHE keeps earlier responses from being served from
        // cache.
        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.builtInZoomControls = true
        binding.webView.settings.useWideViewPort = true
        binding.webView.settings.loadWithOverviewMode = true
        binding.webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        // A plain WebViewClient keeps navigation inside this WebView instead of handing links to
        // another app.
        binding.webView.webViewClient = object : WebViewClient() {}
        binding.webView.setInitialScale(1)
        binding.webView.loadUrl(buildOtpUrl(paymentResponse))
        // Status polling starts only after the overlay has finished sliding in. It then runs while
        // the user works through the page.
        animateOverlay(true) {
            dispatchPaymentResult(paymentResponse)
        }
    }

    /**
     * Re-entry point for both polling loops: NetBanking, CardNotPresent and Wallets ask for the
     * transaction status, and UPI asks for the receipt. handleStatusFailure,
     * handleTransactionStatus and fetchTransactionStatus all call back here, so each call starts
     * one more round of polling.
     */
    private fun dispatchPaymentResult(paymentResponse: PaymentResponse) {
        when (processMethod) {
            ProcessMethod.NetBanking, ProcessMethod.CardNotPresent, ProcessMethod.Wallets -> {
                observePaymentStatus(paymentResponse)
            }
            ProcessMethod.UPI -> {
                fetchReceipt(paymentResponse)
            }
            else -> {
                val dialog = AppDialogBuilder(requireContext())
                dialog.setMessage(getString(R.string.str_ap_unsupported_payment_method))
                dialog.setCancelable(false)
                dialog.setPositiveButton(getString(R.string.str_ap_ok)) {
                    it.dismiss()
                    closePayment()
                }
                dialog.show()
                return
            }
        }
    }

    private fun observePaymentStatus(paymentResponse: PaymentResponse) {
        // The status lookup uses an id that PaymentUtils builds from the merchant id and the
        // transaction id, not the raw transaction id.
        val transactionId = PaymentUtils.formatTransactionText(
            merchantId = merchantSettingNonNull.details.merchantId,
            transactionId = paymentResponse.transactionId
        )
        // reset is called before each new fetch, both here and in requestReceipt.
        viewModel.reset()
        viewModel.fetchTransactionStatus(transactionId = transactionId).observe(
            viewLifecycleOwner
        ) {
            // Errors and exceptions are logged and counted as failures instead of being shown, so
            // only the fifth failure reaches the user.
            when (it) {
                is ResultState.ErrorState -> {
                    Logger.log(
                        "FragmentWaiting: TransactionStatusError",
                        it.error.message(requireContext())
                    )
                    handleStatusFailure(paymentResponse)
                }
                is ResultState.ExceptionState -> {
                    Logger.log(
                        "FragmentWaiting: TransactionStatusError",
                        it.exception.message.toString()
                    )
                    handleStatusFailure(paymentResponse)
                }
                is ResultState.SuccessState -> {
                    handleTransactionStatus(paymentResponse, it.data)
                }
            }
        }
    }

    private fun fetchReceipt(paymentResponse: PaymentResponse) {
        requestReceipt(paymentResponse.transactionId) {
            handleReceipt(paymentResponse, it)
        }
    }

    /**
     * Collapses errors and exceptions into a null receipt, so callers see either a receipt or null
     * and decide for themselves whether null counts as a failure. paymentMode carries the id of
     * the configured environment.
     */
    private fun requestReceipt(transactionId: String, onCompletion: (PaymentReceiptResponseModel?) -> Unit) {
        val receiptRequest = ReceiptRequest(
            paymentMode = paymentOptions().environment.id,
            token = merchantSettingNonNull.details.token,
            transactionId = transactionId
        )
        viewModel.reset()
        viewModel.fetchReceipt(
            receiptUrl = sdkConfigNonNull.endpoints.receiptUrl,
            request = receiptRequest
        ).observe(viewLifecycleOwner) {
            when (it) {
                is ResultState.ErrorState -> {
                    onCompletion(null)
                }
                is ResultState.ExceptionState -> {
                    onCompletion(null)
                }
                is ResultState.SuccessState -> {
                    onCompletion(it.data)
                }
            }
        }

    }

    /**
     * Worked count: failures one to four each log the counter and poll again through
     * dispatchPaymentResult. The fifth stops the countdown and shows a dialog whose OK closes the
     * payment. A later call would show the dialog again, since the count keeps growing.
     */
    private fun handleStatusFailure(paymentResponse: PaymentResponse) {
        failureCount++
        Logger.log("FragmentWaiting: TransactionStatusFailureCounter", failureCount.toString())
        if (failureCount >= 5) {
            stopCountdown()
            val dialog = AppDialogBuilder(requireContext())
            dialog.setTitle(getString(R.string.str_ap_transaction_failed))
            dialog.setMessage(getString(R.string.str_ap_having_trouble_processing_request_now))
            dialog.setCancelable(false)
            dialog.setPositiveButton(getString(R.string.str_ap_ok)) {
                it.dismiss()
                closePayment()
            }
            dialog.show()
        } else {
            dispatchPaymentResult(paymentResponse)
        }
    }

    private fun handleReceipt(paymentResponse: PaymentResponse, paymentReceiptResult: PaymentReceiptResponseModel?) {
        // For UPI, the receipt status picks the next step. Null counts as a failure. Posted is not
        // final, so it triggers a payment-status request before the next receipt round. Authorized
        // and Failed end the flow with the receipt already in hand.
        if (paymentReceiptResult == null) {
            Logger.log("FragmentWaiting: PaymentReceiptResult", "Payment receipt null.")
            handleStatusFailure(paymentResponse)
        } else if (paymentReceiptResult.transactionStatus == PaymentStatus.Posted.code()) {
            Logger.log("FragmentWaiting: PaymentReceiptResult", "Payment receipt status posted.")
            // The receipt's transactionId becomes the paymentId of the status request.
            fetchTransactionStatus(paymentReceiptResult.transactionId, paymentResponse)
        } else if (paymentReceiptResult.transactionStatus == PaymentStatus.Authorized.code()) {
            //Authorized:
            Logger.log("FragmentWaiting: PaymentReceiptResult", "Payment receipt status authorized.")
            dispatchSuccess(paymentReceiptResult.transactionId, paymentReceiptResult)
        } else if (paymentReceiptResult.transactionStatus == PaymentStatus.Failed.code()) {
            //Failed:
            Logger.log("FragmentWaiting: PaymentReceiptResult", "Payment receipt status failed.")
            // reasonMessage may be null, and the failure dialog then falls back to a generic
            // message.
            dispatchFailure(
                transactionId = paymentReceiptResult.transactionId,
                failureReason = paymentReceiptResult.reasonMessage,
                paymentReceipt = paymentReceiptResult,
            )
        }
    }

    /**
     * Card-like status handling. Posted polls again through dispatchPaymentResult without touching
     * failureCount, so a payment that stays posted keeps polling. Authorized and Failed fetch the
     * receipt first, and a failed fetch still reaches the dialog with a null receipt.
     */
    private fun handleTransactionStatus(paymentResponse: PaymentResponse, status: TransactionStatus?) {
        if (status == null) {
            Logger.log("FragmentWaiting: TransactionStatusError", "Transaction Status null.")
            handleStatusFailure(paymentResponse)
        } else if (status.status == PaymentStatus.Posted.code()) {
            Logger.log("FragmentWaiting: TransactionStatusError", "Payment receipt status posted.")
            dispatchPaymentResult(paymentResponse)
        } else if (status.status == PaymentStatus.Authorized.code()) {
            //Authorized:
            Logger.log("FragmentWaiting: PaymentReceiptResult", "Payment receipt status authorized.")
            requestReceipt(transactionId = paymentResponse.transactionId) {
                // The dialog shows and copies status.transactionId, not the id from the payment
                // response.
                dispatchSuccess(status.transactionId, it)
            }
        } else if (status.status == PaymentStatus.Failed.code()) {
            //Failed:
            Logger.log("FragmentWaiting: PaymentReceiptResult", "Payment receipt status failed.")
            requestReceipt(transactionId = paymentResponse.transactionId) {
                dispatchFailure(
                    transactionId = status.transactionId,
                    failureReason = status.failure.reason,
                    paymentReceipt = it,
                )
            }
        }
    }

    /**
     * NetBanking, CardNotPresent and Wallets first slide the overlay out, which also wipes the
     * WebView's data, and open the dialog once the slide ends. UPI never showed the overlay, so
     * its dialog opens at once.
     */
    private fun dispatchSuccess(transactionId: String, paymentReceipt: PaymentReceiptResponseModel?) {
        when (processMethod) {
            ProcessMethod.NetBanking -> {
                animateOverlay(false) {
                    showSuccessDialog(
                        transactionId = transactionId,
                        paymentReceipt = paymentReceipt,
                    )
                }
            }
            ProcessMethod.CardNotPresent -> {
                animateOverlay(false) {
                    showSuccessDialog(
                        transactionId = transactionId,
                        paymentReceipt = paymentReceipt,
                    )
                }
            }
            ProcessMethod.UPI -> {
                showSuccessDialog(
                    transactionId = transactionId,
                    paymentReceipt = paymentReceipt,
                )
            }
            ProcessMethod.Wallets -> {
                animateOverlay(false) {
                    showSuccessDialog(
                        transactionId = transactionId,
                        paymentReceipt = paymentReceipt,
                    )
                }
            }
            else -> {
                val dialog = AppDialogBuilder(requireContext())
                dialog.setMessage(getString(R.string.str_ap_unsupported_payment_method))
                dialog.setCancelable(false)
                dialog.setPositiveButton(getString(R.string.str_ap_ok)) {
                    it.dismiss()
                    closePayment()
                }
                dialog.show()
                return
            }
        }
    }

    /**
     * Same branching as dispatchSuccess, ending in the failure dialog: card-like methods wait for
     * the overlay to slide out, and UPI shows the dialog directly.
     */
    private fun dispatchFailure(transactionId: String, failureReason: String?, paymentReceipt: PaymentReceiptResponseModel?) {
        when (processMethod) {
            ProcessMethod.NetBanking -> {
                animateOverlay(false) {
                    showFailureDialog(
                        transactionId = transactionId,
                        failureReason = failureReason,
                        paymentReceipt = paymentReceipt,
                    )
                }
            }
            ProcessMethod.CardNotPresent -> {
                animateOverlay(false) {
                    showFailureDialog(
                        transactionId = transactionId,
                        failureReason = failureReason,
                        paymentReceipt = paymentReceipt,
                    )
                }
            }
            ProcessMethod.UPI -> {
                showFailureDialog(
                    transactionId = transactionId,
                    failureReason = failureReason,
                    paymentReceipt = paymentReceipt,
                )
            }
            ProcessMethod.Wallets -> {
                animateOverlay(false) {
                    showFailureDialog(
                        transactionId = transactionId,
                        failureReason = failureReason,
                        paymentReceipt = paymentReceipt,
                    )
                }
            }
            else -> {
                val dialog = AppDialogBuilder(requireContext())
                dialog.setMessage(getString(R.string.str_ap_unsupported_payment_method))
                dialog.setCancelable(false)
                dialog.setPositiveButton(getString(R.string.str_ap_ok)) {
                    it.dismiss()
                    closePayment()
                }
                dialog.show()
                return
            }
        }
    }

    /**
     * Asks for the payment status by merchant id and payment id. The emitted value is not read:
     * every emission, success or error, just starts the next round through dispatchPaymentResult,
     * which for UPI is another receipt request.
     */
    private fun fetchTransactionStatus(paymentId: String, paymentResponse: PaymentResponse) {
        val statusRequest = PaymentStatusRequest(
            merchantId = merchantSettingNonNull.details.merchantId,
            paymentId = paymentId,
        )
        viewModel.fetchPaymentStatus(
            statusUrl = sdkConfigNonNull.endpoints.statusUrl,
            request = statusRequest
        ).observe(viewLifecycleOwner) {
            dispatchPaymentResult(paymentResponse)
        }
    }

    private fun stopCountdown() {
        binding.countDownClock.stop()
    }

    private fun animateOverlay(show: Boolean, onAnimationCompleted: () -> Unit) {
        // Slides the overlay from the bottom edge over 250 ms. Only overlayView is a target, so
        // other changes in the same frame are not animated by this transition.
        val transition = Slide(Gravity.BOTTOM)
        transition.setDuration(250)
        transition.addTarget(binding.overlayView)
        transition.addListener(object : Transition.TransitionListener {
            override fun onTransitionStart(transition: Transition) {}

            override fun onTransitionEnd(transition: Transition) {
                // Only the end event runs the callback; cancel, pause and resume do nothing, so a
                // cancelled slide never runs onAnimationCompleted.
                onAnimationCompleted()
            }

            override fun onTransitionCancel(transition: Transition) {}

            override fun onTransitionPause(transition: Transition) {}

            override fun onTransitionResume(transition: Transition) {}
        })
        // Must come before the visibility change below, because the transition captures the scene
        // at this call and animates whatever changes after it.
        TransitionManager.beginDelayedTransition(binding.root, transition)
        if (show) {
            // Black is the default here; the accent color replaces it when a theme is set.
            binding.cancelButton.setColorFilter(Color.BLACK)
            binding.overlayView.visibility = View.VISIBLE
            PaymentManager.themeColors()?.let {
                binding.cancelButton.setColorFilter(it.accentColor)
            }
        } else {
            // Hiding the overlay ends the web step, so cookies, storage and cache are cleared
            // here, before the result dialog opens.
            clearWebData()
            binding.cancelButton.setColorFilter(Color.WHITE)
            binding.overlayView.visibility = View.GONE
        }
    }

    /**
     * Clears the WebView's cache, form data, history and SSL choices, all web storage and cookies,
     * the app's cache directory, and finally the app_webview folder in the app's data directory.
     * Any exception while finding or deleting that folder is printed and swallowed, and
     * onCompletion runs either way. No caller here passes one, so it defaults to doing nothing.
     */
    private fun clearWebData(onCompletion: (() -> Unit) = {}) {
        binding.webView.clearCache(true)
        binding.webView.clearFormData()
        binding.webView.clearHistory()
        binding.webView.clearSslPreferences()
        WebStorage.getInstance().deleteAllData()
        // A null callback means the removal is not awaited; flush then asks the cookie store to
        // persist the change.
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
        CookieManager.getInstance().removeSessionCookies(null)
        requireContext().cacheDir.deleteRecursively()

        var dataDir = ""
        try {
            // From API 33 on, getPackageInfo takes PackageInfoFlags, and older levels use the int
            // overload; both forms pass zero flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val packageInfo = requireContext().packageManager.getPackageInfo(
                    requireContext().packageName,
                    PackageManager.PackageInfoFlags.of(0L)
                )
                // Get the data directory
                dataDir = packageInfo.applicationInfo.dataDir
            } else {
                val packageInfo = requireContext().packageManager.getPackageInfo(requireContext().packageName, 0)
                // Get the data directory
                dataDir = packageInfo.applicationInfo.dataDir
            }
            val webviewDir = File("$dataDir/app_webview/")
            deleteRecursively(webviewDir)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        onCompletion.invoke()
    }

    /**
     * Depth-first delete: plain children are deleted directly, subfolders are recursed into, then
     * path itself is deleted. path must be a directory, because for a plain file listFiles returns
     * null and the method returns false without deleting it. Otherwise it returns the result of
     * deleting path, which is false if a child could not be removed or path did not exist. Results
     * of the nested calls are ignored.
     */
    fun deleteRecursively(path: File): Boolean {
        if (path.exists()) {
            val files = path.listFiles() ?: return false
            for (file in files) {
                if (file.isDirectory) {
                    deleteRecursively(file)
                } else if (file.delete()) {
                    Logger.log("Deleted ", "successfully")
                }
            }
        }
        return path.delete()
    }

    private fun showSuccessDialog(transactionId: String, paymentReceipt: PaymentReceiptResponseModel?) {
        stopCountdown()
        val dialog = AlertDialog.Builder(requireContext()).create()
        var message = resources.getString(R.string.str_ap_success_payment_desc)
        // String.format fills the template's placeholders in order: first the gross amount
        // formatted for the configured country, then the merchant name.
        message = String.format(
            message,
            PaymentUtils.formatCurrency(grossAmount.toDouble(), paymentOptions().country),
            merchantSettingNonNull.details.merchantName,
        )
        val binding = DialogSuccessBinding.inflate(LayoutInflater.from(requireContext()))
        PaymentManager.themeColors()?.let {
            binding.primaryButton.backgroundTintList = ColorStateList.valueOf(it.primaryColor)
            binding.receiptButton.setTextColor(it.primaryColor)
        }
        binding.messageText.text = message
        // A 20-character id shows its first 14 characters followed by "..."; a shorter one shows whole.
        binding.orderText.text = PaymentUtils.truncate(transactionId, 14)
        binding.copyTransactionButton.setOnClickListener {
            copyTransactionId(transactionId = transactionId)
        }
        binding.primaryButton.setOnClickListener {
            dialog.dismiss()
            deliverReceipt(
                transactionId = transactionId,
                paymentReceipt = paymentReceipt,
            )
        }

        // The receipt button exists only when isRetryEnabled is set; otherwise it is hidden and
        // the primary button is the only way out.
        if (paymentOptions().isRetryEnabled) {
            binding.receiptButton.setOnClickListener {
                dialog.dismiss()
                navigateToReceipt(
                    transactionId = transactionId,
                    paymentReceipt = paymentReceipt,
                )
            }
        } else {
            binding.receiptButton.visibility = View.GONE
        }


        dialog.apply {
            setView(binding.root)
            setCancelable(false)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window?.setWindowAnimations(R.style.CustomAlertDialogTheme)
            // Hides the waiting views as soon as the dialog appears. The dismiss listener below is
            // empty, so nothing shows them again.
            setOnShowListener {
                hideViews()
            }
            setOnDismissListener {
            }
            show()
        }
    }

    /**
     * Shown when the UPI countdown runs out. It shows the truncated order id with a copy button,
     * and its other button closes the payment.
     */
    private fun showOrderIdDialog(orderID: String) {
        val dialog = AlertDialog.Builder(requireContext()).create()
        val binding = DialogOrderBinding.inflate(LayoutInflater.from(requireContext()))
        binding.orderIdText.text = PaymentUtils.truncate(orderID, 14)
        binding.copyOrderButton.setOnClickListener {
            copyOrderId(orderID = orderID)
        }
        binding.dismissButton.setOnClickListener {
            dialog.dismiss()
            closePayment()
        }
        dialog.apply {
            setView(binding.root)
            setCancelable(false)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window?.setWindowAnimations(R.style.CustomAlertDialogTheme)
            setOnShowListener {
                hideViews()
            }
            setOnDismissListener {
                showViews()
            }
            show()
        }
    }

    /**
     * Uses the receipt already fetched when there is one; otherwise it requests it again, and if
     * that also comes back null nothing further happens.
     */
    private fun deliverReceipt(transactionId: String, paymentReceipt: PaymentReceiptResponseModel?) {
        if (paymentReceipt != null) {
            completePayment(paymentReceipt)
        } else {
            requestReceipt(transactionId) {
                if (it != null) {
                    completePayment(it)
                }
            }
        }
    }

    /**
     * Same fetch-if-missing rule as deliverReceipt, but the receipt goes to the receipt
     * destination as a navigation argument.
     */
    private fun navigateToReceipt(transactionId: String, paymentReceipt: PaymentReceiptResponseModel?) {
        if (paymentReceipt != null) {
            findNavController().navigate(
                WaitingFragmentDirections.toReceipt(
                    paymentReceipt = paymentReceipt,
                )
            )
        } else {
            requestReceipt(transactionId) {
                if (it != null) {
                    findNavController().navigate(
                        WaitingFragmentDirections.toReceipt(
                            paymentReceipt = it,
                        )
                    )
                }
            }
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the layout's size while the result dialog covers it.
     */
    private fun hideViews() {
        binding.processingView.visibility = View.INVISIBLE
        binding.overlayView.visibility = View.INVISIBLE
        binding.upiView.visibility = View.INVISIBLE
    }

    private fun showViews() {
        binding.contentLayout.visibility = View.VISIBLE
        binding.footerLayout.visibility = View.VISIBLE
    }

    private fun showFailureDialog(transactionId: String, failureReason: String?, paymentReceipt: PaymentReceiptResponseModel?) {
        stopCountdown()
        val dialog = AlertDialog.Builder(requireContext()).create()
        val binding = DialogFailureBinding.inflate(LayoutInflater.from(requireContext()))
        PaymentManager.themeColors()?.let {
            binding.primaryButton.backgroundTintList = ColorStateList.valueOf(it.primaryColor)
            binding.retryButton.setTextColor(it.primaryColor)
        }
        binding.transactionIdText.text = PaymentUtils.truncate(transactionId, 14)
        binding.reasonText.text = failureReason ?: getString(R.string.str_ap_something_went_wrong)
        binding.copyTransactionButton.setOnClickListener {
            copyTransactionId(transactionId)
        }
        binding.primaryButton.setOnClickListener {
            dialog.dismiss()
            // Uses the same reason text, or its generic fallback, and hands it to displayMessage
            // after the dialog is gone.
            showMessage(failureReason ?: getString(R.string.str_ap_something_went_wrong))
        }

        if (paymentOptions().isRetryEnabled) {
            // With retry enabled, this button opens the receipt screen, with the same
            // fetch-if-missing rule as the success dialog.
            binding.retryButton.setOnClickListener {
                dialog.dismiss()
                navigateToReceipt(
                    transactionId = transactionId,
                    paymentReceipt = paymentReceipt,
                )
            }
        } else {
            binding.retryButton.visibility = View.GONE
        }
        dialog.apply {
            setView(binding.root)
            setCancelable(false)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setOnShowListener {
                hideViews()
            }
            setOnDismissListener {
            }
            show()
        }
    }

    /**
     * Reached from the cancel button and from back presses. Yes closes the payment; No only
     * dismisses, leaving any polling running.
     */
    private fun showCancelDialog() {
        val dialog = AppDialogBuilder(requireContext())
        dialog.setTitle(getString(R.string.str_ap_cancel_transaction))
        dialog.setMessage(getString(R.string.str_ap_transaction_is_in_process))
        dialog.setCancelable(false)
        dialog.setPositiveButton(getString(R.string.str_ap_yes)) {
            it.dismiss()
            closePayment()
        }
        dialog.setNegativeButton(getString(R.string.str_ap_no)) {
            it.dismiss()
        }
        dialog.show()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated before setup, which reads the binding throughout. setup, and the delayed
        // request it schedules, run again whenever a new view is created.
        binding = FragmentWaitingBinding.inflate(layoutInflater, container, false)
        setup()
        return binding.root
    }

    /**
     * Stops the countdown and wipes web data when the fragment itself is destroyed, not just its
     * view; clearWebData still uses the binding and context here.
     */
    override fun onDestroy() {
        stopCountdown()
        clearWebData()
        super.onDestroy()
    }

    private fun buildOtpUrl(paymentResponse: PaymentResponse): String {
        // Any OTP URL other than this one fixed URL, compared case-insensitively, is loaded as
        // returned. The fixed URL gets path segments appended: merchant id, the None source code,
        // transaction id, tenant and the URL-encoded token. With merchant id M1, transaction T9,
        // tenant t and token "a b", the result ends in /M1/<None code>/T9/t/a+b, because
        // URLEncoder turns the space into +.
        if (paymentResponse.otpUrl.lowercase() != "https://payments.uat.gateway.example/dummy".lowercase()) {
            Logger.log(tag = "OtpUrl", msg = paymentResponse.otpUrl)
            return paymentResponse.otpUrl
        } else {
            val otpUrl = StringBuffer(paymentResponse.otpUrl)
                .append("/").append(merchantSettingNonNull.details.merchantId)
                .append("/").append(SourceType.None.code())
                .append("/").append(paymentResponse.transactionId)
                .append("/").append(paymentOptions().tenant)
                .append("/").append(URLEncoder.encode(merchantSettingNonNull.details.token, "UTF-8"))
            return otpUrl.toString()
        }
    }

    private fun loadMerchantSettings() {
        // The value is copied once here so later code can read it without null checks. A null
        // value leaves the field uninitialized behind the error dialog.
        if (merchantSettings == null) {
            val dialog = AppDialogBuilder(requireContext())
            dialog.setTitle(getString(R.string.str_ap_something_went_wrong))
            dialog.setMessage(getString(R.string.str_ap_unable_to_get_merchant_settings))
            dialog.setCancelable(false)
            dialog.setPositiveButton(getString(R.string.str_ap_ok)) {
                it.dismiss()
                closePayment()
            }
            dialog.show()
        } else {
            merchantSettingNonNull = merchantSettings!!
        }
    }

    private fun loadSdkConfig() {
        // If both loaders fail, two error dialogs are shown, and OK on either closes the payment.
        if (sdkConfiguration == null) {
            val dialog = AppDialogBuilder(requireContext())
            dialog.setTitle(getString(R.string.str_ap_something_went_wrong))
            dialog.setMessage(getString(R.string.str_ap_unable_to_get_sdk_config))
            dialog.setCancelable(false)
            dialog.setPositiveButton(getString(R.string.str_ap_ok)) {
                it.dismiss()
                closePayment()
            }
            dialog.show()
        } else {
            sdkConfigNonNull = sdkConfiguration!!
        }
    }

    private fun startCountdown() {
        // 5 * 60 = 300 seconds, passed to the clock as 300 * 1000 = 300000 milliseconds.
        val countdownSeconds = 5 * 60
        binding.countDownClock.setCountdownListener(object : CountDownClock.CountdownListener {
            override fun onTick() {
            }

            override fun onFinish() {
                // Uses the order id from the payment request, so the user can copy it from the
                // dialog.
                showOrderIdDialog(paymentRequest!!.orderId)
            }
        })
        binding.countDownClock.start(countdownSeconds.toLong() * 1000)
    }

    private fun copyTransactionId(transactionId: String) {
        // If the clipboard service is unavailable the copy is skipped, but the confirmation toast
        // still shows. The label string names the clip for the system.
        val clipboardManager = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
        val clipData = ClipData.newPlainText(getString(R.string.str_lbl_ap_transaction_id), transactionId)
        clipboardManager?.setPrimaryClip(clipData)
        Toast.makeText(requireContext(), getString(R.string.str_ap_transaction_id_copied), Toast.LENGTH_SHORT).show()
    }

    private fun copyOrderId(orderID: String) {
        val clipboardManager = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
        val clipData = ClipData.newPlainText(getString(R.string.str_lbl_ap_order_id), orderID)
        clipboardManager?.setPrimaryClip(clipData)
        Toast.makeText(requireContext(), getString(R.string.str_ap_order_id_copied), Toast.LENGTH_SHORT).show()
    }

    private fun showMessage(message: String) {
        displayMessage(
            message = message
        )
    }
}
