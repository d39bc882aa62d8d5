/*
 * The scanner activity returns the code, and the stored username and password are exchanged for a
 * token. Only a reply with success and a non-empty token leads to the second request, which
 * carries the code. Every failure path (no code, a refused reply, a network error) ends in
 * showStatus with the scan button shown, so the user can scan again. Approval finishes the
 * activity with RESULT_OK.
 */
package com.welsanor.settings.v2.web.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Response
import com.welsanor.frsiplibrary.login.RootQrcodeScannerActivity
import com.welsanor.frsiplibrary.profile.Profile
import org.json.JSONObject
import org.linphone.network.WebLoginRequest
import unnamed.Logger
import unnamed.RequestManager
import welsanor.com.root.R

/**
 * Signs the user in on a web page by its QR code: scans the code the page shows, gets an API
 * token for the signed-in user (GetWebLoginToken) and approves the page's login with it
 * (ApproveWebLogin).
 */
class QRWebLoginActivity : AppCompatActivity() {

    private lateinit var statusText: TextView
    private lateinit var scanButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_web_login)
        statusText = findViewById(R.id.tv_web_login_status)
        scanButton = findViewById(R.id.btn_web_login_scan)
        scanButton.setOnClickListener { startScan() }
        // Only on a fresh start: when the activity is recreated after a configuration change, the
        // scanner is not launched a second time.
        if (savedInstanceState == null) {
            startScan()
        }
    }

    private fun startScan() {
        startActivityForResult(Intent(this, RootQrcodeScannerActivity::class.java), RootQrcodeScannerActivity.getRequestCode())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != RootQrcodeScannerActivity.getRequestCode()) {
            return
        }
        val code = data?.getStringExtra(RootQrcodeScannerActivity.getResultKey())
        // A cancelled scan, a missing Intent and an empty code all count as no code.
        if (resultCode == Activity.RESULT_OK && !code.isNullOrEmpty()) {
            approve(code)
        } else {
            showStatus(getString(R.string.web_login_no_code), true)
        }
    }

    /**
     * Gets the API token, then approves the login of the page that showed the code.
     */
    private fun approve(code: String) {
        showStatus(getString(R.string.web_login_approving), false)
        val queue = RequestManager.getInstance(this)
        val tokenParams = hashMapOf("username" to Profile.getUsername(this), "password" to Profile.getPassword(this))
        queue.add(WebLoginRequest(queue, WebLoginRequest.WebLoginAction.GetWebLoginToken, tokenParams, null,
            { response ->
                val token = response.optString("token")
                if (!response.optBoolean("success") || token.isEmpty()) {
                    onFailed(response)
                } else {
                    // The token goes into the shared WebLoginRequest.apiToken before the approve
                    // request is queued, and stays there after this activity finishes.
                    WebLoginRequest.apiToken = token
                    queue.add(WebLoginRequest(queue, WebLoginRequest.WebLoginAction.ApproveWebLogin, hashMapOf("code" to code), null,
                        { approved -> if (approved.optBoolean("success")) onApproved() else onFailed(approved) }, errorListener()))
                }
            }, errorListener()))
    }

    /**
     * One listener serves both requests, so a network error at either step shows the same failure
     * text.
     */
    private fun errorListener() = Response.ErrorListener { error ->
        Logger.error("Web login failed: %s", error.toString())
        showStatus(getString(R.string.web_login_failed), true)
    }

    private fun onFailed(response: JSONObject) {
        Logger.warn("Web login refused: %s", response.toString())
        // The server's error text is shown when present; an empty or absent one falls back to the
        // generic failure message.
        showStatus(response.optString("error").ifEmpty { getString(R.string.web_login_failed) }, true)
    }

    private fun onApproved() {
        showStatus(getString(R.string.web_login_approved), false)
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun showStatus(text: String, canRetry: Boolean) {
        statusText.text = text
        // canRetry shows the scan button; while approving and after success it stays hidden.
        scanButton.visibility = if (canRetry) View.VISIBLE else View.GONE
    }
}
