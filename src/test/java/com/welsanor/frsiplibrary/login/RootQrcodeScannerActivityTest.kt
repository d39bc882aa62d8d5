/*
 * Checks the login QR code path: a login JSON is Base64-encoded and drawn as a greyscale QR frame.
 * The frame is read back with RootQrcodeScannerActivity.decode and turned back into JSON by
 * LoginManager.decryptQrCode. A blank white frame must decode to null.
 */
package com.welsanor.frsiplibrary.login

import android.util.Base64
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.LoginManager

@RunWith(RobolectricTestRunner::class)
class RootQrcodeScannerActivityTest {

    /**
     * A camera frame (greyscale) showing the QR code of the text, with a white border.
     */
    private fun frameOf(text: String, size: Int): ByteArray {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        // Pixel i sits at column i % size and row i / size, so the array is row by row. Set
        // modules are black (0) and the rest white. With size 300, i = 301 is column 1 of row 1.
        return ByteArray(size * size) { i -> if (matrix.get(i % size, i / size)) 0 else 0xFF.toByte() }
    }

    @Test
    fun aScannedLoginCodeGivesTheLoginToSignInWith() {
        val login = JSONObject().put("username", "1001").put("password", "secret").put("server", "pbx.example")
        // NO_WRAP keeps the encoded text on one line, so no line breaks end up in the QR content.
        val code = Base64.encodeToString(login.toString().toByteArray(), Base64.NO_WRAP)
        // decode is called on an instance that was never created, so it cannot rely on any
        // lifecycle call having run.
        val scanner = RootQrcodeScannerActivity()

        val scanned = scanner.decode(frameOf(code, 300), 300, 300)
        val read = JSONObject(LoginManager.decryptQrCode(scanned!!))
        assertEquals("1001", read.getString("username"))
        assertEquals("pbx.example", read.getString("server"))

        assertNull(scanner.decode(ByteArray(300 * 300) { 0xFF.toByte() }, 300, 300))
    }
}
