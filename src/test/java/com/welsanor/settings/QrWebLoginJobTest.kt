/*
 * Walks through the QR web login. The settings row starts QRWebLoginActivity, which the test
 * builds from the started intent. That screen starts RootQrcodeScannerActivity for result, and the
 * test hands back a scanned code instead of running the camera. The check is made on the stub
 * server, whose account must then map the code to the signed-in user.
 */
package com.welsanor.settings

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.welsanor.frsipMobile.R
import com.welsanor.frsiplibrary.login.RootQrcodeScannerActivity
import com.welsanor.settings.v2.web.login.QRWebLoginActivity
import com.welsanor.stub.backend.StubServerRule
import com.welsanor.stub.backend.waitFor
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * QR web login: from the settings tab the user scans the code a web page shows; the app approves
 * the page's login on the server.
 */
@RunWith(RobolectricTestRunner::class)
class QrWebLoginJobTest {

    @get:Rule
    val stub = StubServerRule()

    @Test
    fun aScannedCodeIsApproved() {
        stub.server.addUser("1001", "secret")
        val main = SettingsTab.open(stub.server, "1001", "secret")
        // Camera permission is granted first, so the row is not stopped by a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        main.findViewById<android.view.View>(R.id.llScanQRCode).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val webLogin = Robolectric.buildActivity(QRWebLoginActivity::class.java,
            SettingsTab.started(QRWebLoginActivity::class.java)).setup().get()
        val scan = shadowOf(webLogin).nextStartedActivityForResult
        assertEquals(RootQrcodeScannerActivity::class.java.name, scan.intent.component?.className)
        // The code is returned under the key the scanner class itself exposes, so the screen reads
        // it as it would read a real scan.
        shadowOf(webLogin).receiveResult(scan.intent, Activity.RESULT_OK,
            Intent().putExtra(RootQrcodeScannerActivity.getResultKey(), "page-code-42"))

        // Idles the looper on each poll until the screen finishes itself; only then is the
        // server's state checked.
        waitFor { shadowOf(Looper.getMainLooper()).idle(); webLogin.isFinishing }
        // Exactly one web login must exist, pairing the scanned code with user 1001.
        assertEquals(mapOf("page-code-42" to "1001"), stub.server.account().webLogins())
    }
}
