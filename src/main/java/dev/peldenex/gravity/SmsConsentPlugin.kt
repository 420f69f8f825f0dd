/*
 * Connects two Play Services flows to JavaScript through Capacitor: capturing one incoming SMS
 * through user consent, and picking the device's phone number. For a capture, start registers a
 * broadcast receiver and keeps the call alive in pending. A successful broadcast opens the consent
 * screen, onConsent reads the message, and settle resolves the call and unregisters the receiver.
 * For a pick, pickPhoneNumber fetches a hint intent and launches it through the launcher
 * registered in load, and onPhoneHint resolves hintCall. The two flows share no state, and each
 * keeps at most one call waiting.
 */
package dev.peldenex.gravity

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import cn.jiguang.av.z_2
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.android.gms.auth.api.identity.GetPhoneNumberHintIntentRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

/**
 * Captures an incoming SMS through the SMS User Consent API and offers phone-number hints
 * from Play Services.
 */
@CapacitorPlugin(name = "SmsConsent")
class SmsConsentPlugin : Plugin() {

    /** Non-null while a capture is in flight. */
    private var pending: PluginCall? = null

    /** Listens for `SMS_RETRIEVED` while a capture is in flight. */
    private var receiver: BroadcastReceiver? = null

    /**
     * Resolves at once with available false when consent cannot start. Otherwise the call stays
     * open until settle resolves it with available true and an optional message.
     */
    @PluginMethod
    fun start(call: PluginCall) {
        // Settles any earlier capture without a message and unregisters its receiver, so at most
        // one listens at a time.
        settle(null)
        try {
            // A null sender number lets consent be asked for a message from any sender.
            SmsRetriever.getClient(context).startSmsUserConsent(null)
        } catch (e: Throwable) {
            // Consent API unavailable: report it instead of failing.
            Log.i(TAG, "SMS consent unavailable: ${e.message}")
            call.resolve(JSObject().put("available", false))
            return
        }
        // pending is set only after consent started, and keep-alive lets Capacitor hold the call
        // after this method returns so the receiver or activity result can resolve it.
        pending = call
        call.setKeepAlive(true)
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (SmsRetriever.SMS_RETRIEVED_ACTION == intent.action) {
                    val status = intent.extras!!.get(SmsRetriever.EXTRA_STATUS) as Status?
                    if (status == null || status.statusCode != CommonStatusCodes.SUCCESS) {
                        // Any status other than success settles the capture with available true
                        // but no message.
                        settle(null)
                        return
                    }
                    val consentIntent = intent.getParcelableExtra<Intent>(SmsRetriever.EXTRA_CONSENT_INTENT)
                    if (consentIntent == null) {
                        settle(null)
                        return
                    }
                    // If stop or a later start has already cleared pending, the consent screen is
                    // not opened.
                    val pendingCall = pending
                    if (pendingCall != null) {
                        // The string must match the name of the @ActivityCallback method below,
                        // since Capacitor routes the result by that name.
                        startActivityForResult(pendingCall, consentIntent, "onConsent")
                    }
                }
            }
        }

        val filter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            z_2.g(context, receiver, filter)
        } else {
            // Passing SEND_PERMISSION accepts broadcasts only from senders holding that
            // permission.
            context.registerReceiver(receiver, filter, SmsRetriever.SEND_PERMISSION, null)
        }
    }

    @PluginMethod
    fun stop(call: PluginCall) {
        stopListening()
        // Resolves any waiting capture without a message, then resolves the stop call itself with
        // an empty result.
        settle(null)
        call.resolve()
    }

    /**
     * pending is cleared before resolving, so a second settle finds nothing and resolves nothing.
     * For example, start followed by stop resolves the start call once with available true. The
     * receiver is removed even when no call is waiting.
     */
    private fun settle(message: String?) {
        val call = pending
        pending = null
        stopListening()
        if (call == null) return
        call.resolve(JSObject().apply {
            put("available", true)
            if (message != null) put("message", message)
        })
    }

    private fun stopListening() {
        // Errors from unregistering are ignored, and the field is cleared either way.
        receiver?.let { runCatching { context.unregisterReceiver(it) } }
        receiver = null
    }

    /**
     * Only the receiver is removed here, and a waiting capture call is not resolved.
     */
    public override fun handleOnDestroy() = stopListening()

    override fun load() {
        try {
            // If registration throws, hintLauncher stays null and every later pick resolves with
            // available false.
            hintLauncher = bridge.registerForActivityResult(
                ActivityResultContracts.StartIntentSenderForResult(),
                { result -> onPhoneHint(result) },
            )
        } catch (e: Throwable) {
            Log.i(TAG, "phone hint launcher unavailable: ${e.message}")
        }
    }

    @PluginMethod
    fun pickPhoneNumber(call: PluginCall) {
        try {
            val request = GetPhoneNumberHintIntentRequest.builder().build()
            // The result arrives asynchronously: success opens the picker, failure resolves
            // available false, and a synchronous throw is caught below.
            Identity.getSignInClient(activity)
                .getPhoneNumberHintIntent(request)
                .addOnSuccessListener { intent -> startHintPicker(call, intent) }
                .addOnFailureListener { e -> resolveUnavailableHint(call, e) }
        } catch (e: Throwable) {
            // Hint request could not be started: report it as unavailable.
            call.resolve(JSObject().put("available", false))
        }
    }

    /** Consent activity result: settles the SMS capture. */
    @ActivityCallback
    private fun onConsent(call: PluginCall?, result: ActivityResult) {
        // The result settles pending, not this call, which only gates whether anything happens.
        if (call == null) return
        // A cancelled or refused consent gives a null message, so the capture resolves without
        // one.
        val message = if (result.resultCode == Activity.RESULT_OK) {
            result.data?.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)
        } else null
        settle(message)
    }

    /** Phone-number hint result, settled independently of [pending]. */
    private fun onPhoneHint(result: ActivityResult) {
        // A result with no waiting pick is dropped, and clearing hintCall first ensures the call
        // is resolved only once.
        val call = hintCall ?: return
        hintCall = null
        val number = if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            try {
                Identity.getSignInClient(activity).getPhoneNumberFromIntent(result.data)
            } catch (e: Throwable) {
                Log.i(TAG, "phone hint parse failed: ${e.message}")
                null
            }
        } else null
        call.resolve(JSObject().apply {
            put("available", true) // the picker itself was available; no phone when cancelled or unreadable
            if (number != null) put("phone", number)
        })
    }

    private fun startHintPicker(call: PluginCall, intent: PendingIntent) {
        // hintLauncher is null when registration in load failed.
        val launcher = hintLauncher
        if (launcher == null) {
            call.resolve(JSObject().put("available", false))
            return
        }
        try {
            // An earlier pick still waiting is settled as cancelled. The new call is set before
            // launching so the result callback can find it; reset below if the launch throws.
            hintCall?.resolve(JSObject().put("available", true))
            hintCall = call
            call.setKeepAlive(true)
            launcher.launch(IntentSenderRequest.Builder(intent.intentSender).build())
        } catch (e: Throwable) {
            // Clears the call set above so a later picker result cannot resolve it a second time.
            hintCall = null
            call.resolve(JSObject().put("available", false))
        }
    }

    /**
     * Failure path of the hint request, reached from the listener in pickPhoneNumber.
     */
    private fun resolveUnavailableHint(call: PluginCall, e: Exception) {
        Log.i(TAG, "phone hint unavailable: ${e.message}")
        call.resolve(JSObject().put("available", false))
    }

    /**
     * Kept separate from pending so a capture and a pick can wait at the same time.
     */
    private var hintCall: PluginCall? = null
    /**
     * Assigned only in load.
     */
    private var hintLauncher: ActivityResultLauncher<IntentSenderRequest>? = null

    companion object {
        private const val TAG = "SmsConsent"
    }
}
