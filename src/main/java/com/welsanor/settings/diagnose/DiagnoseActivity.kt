/*
 * Runs an on-device connectivity diagnosis and uploads the result as a report. Tapping the
 * diagnose button starts LogAttachTask, which zips the app's log folder and asks whether to attach
 * it; either answer calls startDiagnose, which starts a worker thread. That thread runs
 * runDiagnose through device info, network reachability, a trial XMPP login, and a SIP
 * registration with a test call. Each step is written twice: as HTML into diagnoseLog for the
 * report, and as plain or red text appended to the on-screen TextView through runOnUiThread.
 * Linphone callbacks set the status fields that the worker thread waits on, and finishDiagnose
 * resets them afterwards. A failed upload saves the log in preferences, so onCreate can offer to
 * resend it.
 */
package com.welsanor.settings.diagnose

import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.Settings
import android.text.Html
import android.text.Spanned
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.welsanor.call.CallActions
import com.welsanor.call.LinphoneListener
import com.welsanor.call.LinphoneManager
import com.welsanor.frsiplibrary.network.FrsService
import com.welsanor.frsiplibrary.profile.Profile
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.network.MessagingRequest
import com.welsanor.messaging.util.XmppConnectionUtils
import com.google.firebase.perf.network.FirebasePerfHttpClient
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import welsanor.com.root.R
import org.apache.http.client.methods.HttpPost
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.json.JSONObject
import org.linphone.RootApplication
import org.linphone.core.Call
import org.linphone.core.CoreException
import org.linphone.core.ProxyConfig
import org.linphone.core.RegistrationState
import unnamed.AppSettings
import unnamed.CallParamsHelper
import org.apache.http.entity.mime.content.FileBody
import unnamed.FileUtil
import unnamed.Logger
import org.apache.http.entity.mime.FormBodyPart
import unnamed.NetworkUtils
import unnamed.ProgressMultipartEntity
import unnamed.RequestManager
import unnamed.ResourceHelper
import org.apache.http.entity.mime.content.StringBody
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class DiagnoseActivity : AppCompatActivity(), LinphoneListener.RegistrationListener, LinphoneListener.CallStateListener {
    /**
     * Outcome of the SIP registration refresh: 0 while pending, 1 after RegistrationState.Ok, -1
     * after Failed. It is written by the Linphone callback and polled by the diagnose thread.
     */
    private var registrationStatus: Int = 0
    /**
     * Same 0/1/-1 scheme as registrationStatus, but for acquireAccount's provisioning request; it
     * stays 0 when a fixed extension is configured.
     */
    private var accountStatus: Int = 0
    /**
     * Set once the test call reaches Released; the outer wait loop around the call statistics ends
     * only when this becomes true.
     */
    private var callReleased: Boolean = false
    /**
     * True between StreamsRunning and End, Released or Error for the test call; while it is true,
     * audio statistics are sampled once per second.
     */
    private var streamsRunning: Boolean = false
    private var activeCall: Call? = null
    /**
     * HTML version of the report, wrapped in html/body tags by runDiagnose and sent as the "log"
     * form part.
     */
    private var diagnoseLog = ""
    /**
     * Snapshot of the on-screen text, taken in finishDiagnose and saved across recreation so
     * onResume can put it back.
     */
    private var diagnoseText = ""
    /**
     * Zip archive built by LogAttachTask; startDiagnose sets it to null when the user declines to
     * attach logs.
     */
    private var logFile: File? = null

    private lateinit var diagnoseTextView: TextView
    private lateinit var diagnoseButton: Button
    private lateinit var webView: WebView

    private var xmppConnection: XMPPTCPConnection? = null
    /**
     * Cleared by onBackPressed; runDiagnose checks it between stages and startSendReport checks it
     * before uploading, so leaving the screen stops the run and the upload.
     */
    private var diagnosing = true
    private val logTag = "Diagnose"
    private val activityClassName = "com.welsanor.hkbu.DiagnoseActivity"

    /**
     * Records only the first Ok or Failed result after a reset; while registrationStatus is
     * already 1 or -1, later state changes are ignored until finishDiagnose sets it back to 0.
     */
    override fun onRegistrationStateChanged(config: ProxyConfig?, state: RegistrationState?) {
        if (registrationStatus == 0) {
            if (state == RegistrationState.Ok) {
                registrationStatus = 1
            } else if (state == RegistrationState.Failed) {
                registrationStatus = -1
            }
        }
    }

    override fun onCallStateChanged2(call: Call, state: Call.State, message: String) {
        // Only the diagnosis test call is tracked: runDiagnose sets the callee's display name to
        // the same string resource before inviting, so other calls never change these flags.
        if (call.remoteAddress.displayName == getString(R.string.diagnosis_call)) {
            if (state == Call.State.Released) {
                callReleased = true
                logMessage("CallReleased", true)
            } else {
                logMessage(state.toString(), true)
            }
            if (state === Call.State.End || state === Call.State.Released || state === Call.State.Error) {
                streamsRunning = false
            }
            if (state === Call.State.StreamsRunning) {
                streamsRunning = true
            }
        }
    }

    /**
     * Requests a SIP account from the provisioning URL. On success it registers that account with
     * LinphoneManager, using the domain from Profile, and sets accountStatus to 1; on failure it
     * sets accountStatus to -1. The registration result then arrives through
     * onRegistrationStateChanged.
     */
    private fun acquireAccount() {
        FrsService.requestSipAccount(this, Messaging.getInstance().getProvisioningUrl(this), null, object : FrsService.SipAccountCallback {
            override fun onFailure() {
                accountStatus = -1
            }

            override fun onSuccess(domain: String?, sipUsername: String?, sipPassword: String?) {
                LinphoneManager.getInstance().registerSipAccount(sipUsername, sipPassword, Profile.getDomain(this@DiagnoseActivity), true)
                accountStatus = 1
            }
        })
    }

    /**
     * Both post methods are called from the diagnose thread, so the append is marshalled to the UI
     * thread; appends run in posting order.
     */
    fun postSpanned(message: Spanned) {
        runOnUiThread { diagnoseTextView!!.append(message) }
    }

    fun postText(message: String) {
        runOnUiThread { diagnoseTextView!!.append(message) }
    }

    /**
     * Writes the message red in both outputs: as a font tag in the HTML report and as a spanned
     * string in the TextView, each preceded by a timestamp.
     */
    fun logError(message: String) {
        diagnoseLog += timestampHtml() + errorHtml(message)
        postText(timestampText())
        postSpanned(errorSpanned(message))
    }

    /**
     * Adds the message to the report and the screen at the same time. Passing false continues the
     * current line, as the connection-speed fragments in runDiagnose do.
     */
    fun logMessage(message: String, prependTimestamp: Boolean) {
        if (prependTimestamp) {
            diagnoseLog += timestampHtml()
            postText(timestampText())
        }

        diagnoseLog += message
        postText(message)
    }

    fun errorHtml(message: String): String {
        return "<font color=\"red\">$message</font>"
    }

    fun errorSpanned(message: String): Spanned {
        @Suppress("DEPRECATION")
        val spanned = Html.fromHtml(errorHtml(message))
        return spanned
    }

    /**
     * Runs on the UI thread from the upload thread. It shows the failure toast and stores the log
     * under logTag in this activity's private preferences, where onCreate looks for an unsent
     * report.
     */
    private fun onSendFailed(log: String) {
        runOnUiThread {
            val p = getPreferences(android.content.Context.MODE_PRIVATE)
            val edit = p.edit()
            Toast.makeText(this, getString(R.string.unable_to_send_diagnosis_this_time), Toast.LENGTH_LONG).show()
            edit.putString(logTag, log)
            edit.apply()
        }
    }

    /**
     * Only exact densities 0.75, 1.0, 1.5 and 2.0 get their own name; any other value, such as
     * 2.625 or 3.0, is reported as XXHDPI.
     */
    private fun getScreenDensityName(context: Context): String {
        val density = context.resources.displayMetrics.density.toDouble()
        if (density == 0.75) {
            return "LDPI"
        }
        if (density == 1.0) {
            return "MDPI"
        }
        if (density == 1.5) {
            return "HDPI"
        }
        if (density == 2.0) {
            return "XHDPI"

        }
        return "XXHDPI"  //default value if density not in range

    }

    /**
     * Builds an HTML block, with one <br>-terminated line per fact, that describes the app, OS,
     * device, screen, core version and IP addresses. It makes a blocking HTTP request, so it is
     * only called from the diagnose thread.
     */
    private fun buildDeviceInfo(context: Context): String {
        var appVersion = AppSettings.getAppVersionCode(context)
        var osVersion = Build.VERSION.SDK_INT
        var osVersionCode = Build.VERSION.RELEASE
        var osName = getAndroidVersionName(osVersion)

        var phoneMaker = Build.MANUFACTURER
        var phoneName = Build.MODEL
        var resWidth = context.resources.displayMetrics.widthPixels
        var resDensity = context.resources.displayMetrics.density
        var resDensityName = getScreenDensityName(context)
        var rootApplication = (getApplication() as RootApplication)
        var coreVersion = rootApplication.getCoreVersion()

        // Android Device ID
        var androidID = Settings.Secure.getString(context.contentResolver,
                Settings.Secure.ANDROID_ID)

        var packageInfo: PackageInfo?
        try {
            packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            packageInfo = null
        }

        // The version name comes from the PackageInfo of this app's own package.
        var appVersionName = packageInfo!!.versionName
        var wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        var wifiInfo = wifiManager.connectionInfo
        // WifiInfo holds the IPv4 address as an int with the first octet in the lowest byte. For
        // example, 0x0101A8C0 is formatted below as 192.168.1.1.
        var ipAddress = wifiInfo.ipAddress
        // Convert to human readable IP
        var androidIP = String.format(
                "%d.%d.%d.%d",
                ipAddress and 0xff,
                (ipAddress shr 8) and 0xff,
                (ipAddress shr 16) and 0xff,
                (ipAddress shr 24) and 0xff
        )

        var connection: HttpURLConnection? = null
        var reader: InputStreamReader? = null
        var bufferedReader: BufferedReader? = null
        // Stays empty if the lookup or JSON parsing throws, because the catch only prints the
        // stack trace; the report then shows a blank public IP.
        var publicIP = ""
        try {
            // Asks a public IP lookup service for a JSON response and reads its "ip" field.
            var url = URL("http://ip2country.sourceforge.net/ip2c.php?format=JSON")
            connection = FirebasePerfUrlConnection.instrument(url.openConnection()) as HttpURLConnection
            connection.setRequestMethod("GET")
            connection.connect()
            reader = InputStreamReader(connection!!.inputStream)
            bufferedReader = BufferedReader(reader)

            var buf = StringBuffer()
            var line: String? = bufferedReader.readLine()

            while (line != null) {
                buf.append(line)
                buf.append('\r')
                line = bufferedReader.readLine()
            }

            bufferedReader.close()
            reader.close()

            var json = JSONObject(buf.toString())
            publicIP = json.getString("ip")

        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Closing here in finally also covers the case where an exception skipped the closes
            // in the try block.
            try {
                connection?.disconnect()
                bufferedReader?.close()
                reader?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        return "=========================<br>" +
                "App version: $appVersionName ($appVersion)<br>" +
                "OS: Android $osVersionCode $osName (API $osVersion)<br>" +
                "Device: $phoneMaker $phoneName<br>" +
                "Screen: width $resWidth, density $resDensity ($resDensityName)<br>" +
                "Core version: $coreVersion<br>" +
                "Android ID: $androidID<br>" +
                "Local IP: $androidIP<br>" +
                "Public IP: $publicIP<br>" +
                "=========================<br>"
    }

    /**
     * Maps API levels 11 to 22 to release names; every other level, including levels above 22,
     * falls through to "GingerBread".
     */
    private fun getAndroidVersionName(apiLevel: Int): String {
        when (apiLevel) {
            11, 12, 13 -> return "Honeycomb"
            14, 15 -> return "Ice Cream Sandwich"
            16, 17, 18 -> return "Jelly Bean"
            19, 20 -> return "Kitkat"
            21, 22 -> return "Lollipop"
        }
        return "GingerBread"
    }

    /**
     * Builds the archive name from the year followed by zero-padded month, day, hour and minute,
     * then a dash, the part of the user's bare JID before "@", and ".zip". Calendar.MONTH counts
     * from zero, so 1 is added.
     */
    private fun buildArchiveFileName(): String {
        var cal = Calendar.getInstance()
        var year = cal.get(Calendar.YEAR)
        var month = cal.get(Calendar.MONTH) + 1
        var day = cal.get(Calendar.DAY_OF_MONTH)
        var hour = cal.get(Calendar.HOUR_OF_DAY)
        var minute = cal.get(Calendar.MINUTE)

        var account = Messaging.getInstance().getSelfBareJID(this)
        account = account.split("@")[0]

        return "${year.toString()}${AppSettings.padTwoDigits(month)}${AppSettings.padTwoDigits(day)}${AppSettings.padTwoDigits(hour)}${AppSettings.padTwoDigits(minute)}" + "-" + account + ".zip"
    }

    /**
     * Runs on the UI thread after the report text has been posted. It snapshots the TextView for
     * onSaveInstanceState, re-enables the button, and resets the four status fields so the next
     * run waits for fresh callbacks.
     */
    private fun finishDiagnose() {
        runOnUiThread {
            diagnoseText = diagnoseTextView!!.text.toString()
            diagnoseButton!!.isEnabled = true
            registrationStatus = 0
            accountStatus = 0
            callReleased = false
            streamsRunning = false
        }
    }

    /**
     * The HTML report starts each timestamped entry on a new line with <br>, while timestampText
     * uses \n for the TextView; both format the time as [HH:mm:ss] followed by a space.
     */
    private fun timestampHtml(): String {
        val millis = System.currentTimeMillis()
        return "<br>[" + SimpleDateFormat("HH:mm:ss").format(Date(millis)) + "] "
    }

    private fun timestampText(): String {
        val millis = System.currentTimeMillis()
        return "\n[" + SimpleDateFormat("HH:mm:ss").format(Date(millis)) + "] "
    }

    /**
     * Uploads on a new background thread, because the HTTP post blocks. The log is passed as an
     * argument rather than read from the field.
     */
    private fun startSendReport(diagnoseLog: String, includeLogs: Boolean) {
        if (!diagnosing) {
            return
        }

        Thread { sendDiagnosisReport(includeLogs, diagnoseLog) }.start()
    }

    /**
     * Sends a multipart POST with a "log" text part and, when includeLogs is true, an "attachment"
     * part holding the zip. Only status 200 counts as success; any other status or an IOException
     * hands the log to onSendFailed for a later retry. In every case the activity finishes
     * afterwards.
     */
    private fun sendDiagnosisReport(includeLogs: Boolean, log: String) {
        val action = MessagingRequest.MessagingAction.SendDiagnose
        MessagingRequest.prepareAction(action, true)
        val url = MessagingRequest.buildUrl(this, action, null, null)
        val post = HttpPost(url)
        val appToken = Messaging.getInstance().tokenManager.getAppToken()
        post.setHeader("X-frSIP-App-Token", appToken)
        post.setHeader("User-Agent", RequestManager.getUserAgent(this))
        // The app token is left out of the debug log on purpose; only the User-Agent value is
        // printed.
        Logger.log("Header: X-frSIP-App-Token: <hidden>")
        Logger.log("Header: User-Agent: " + RequestManager.getUserAgent(this))

        // upload progress is not tracked
        val entity = ProgressMultipartEntity { }
        if (includeLogs) {
            val file = logFile
            entity.addPart(FormBodyPart("attachment", FileBody(file, FileUtil.getMimeType(file))))
        }
        entity.addPart(FormBodyPart("log", StringBody(log)))

        try {
            post.entity = entity
            if (FirebasePerfHttpClient.execute(Messaging.getInstance().getHttpClient(), post).statusLine.statusCode == 200) {
                logFile = null
                runOnUiThread {
                    Toast.makeText(this, getString(R.string.diagnosis_successfully_sent), Toast.LENGTH_LONG).show()
                }
            } else {
                onSendFailed(log)
            }
        } catch (e: IOException) {
            e.printStackTrace()
            onSendFailed(log)
        } finally {
            // Removes the archive if logFile still refers to one when the request ends.
            if (logFile != null && logFile!!.exists()) {
                logFile!!.delete()
            }
            runOnUiThread { finish() }
        }
    }

    /**
     * Besides the normal back behaviour, this stops further diagnosis stages and hangs up a test
     * call whose media is flowing.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        diagnosing = false
        if (activeCall != null && activeCall!!.state == Call.State.StreamsRunning) {
            activeCall!!.terminate()
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AppSettings.setStatusBarColor(this, R.color.status_bar_bg)
        setContentView(R.layout.activity_diagnose)

        // Setup the custom toolbar
        var actionToolbar = findViewById<Toolbar>(com.welsanor.meetMe.R.id.toolbar)
        setSupportActionBar(actionToolbar)

        // Setup the toolbar
        var actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        webView = findViewById<WebView>(R.id.wvDiagnose)
        diagnoseTextView = findViewById<TextView>(R.id.tvDiagnose)
        diagnoseTextView.movementMethod = ScrollingMovementMethod()
        diagnoseButton = findViewById<Button>(R.id.btnDiagnose)
        webView.visibility = View.GONE

        val preferences: SharedPreferences =  getPreferences(Context.MODE_PRIVATE)
        // A non-empty value means a previous upload failed in onSendFailed. Both dialog answers
        // clear it, so the offer is made only once per stored report.
        var unsentLog = preferences.getString(logTag, "")!!
        if (unsentLog.length > 0) {
            val dialog_builder = android.app.AlertDialog.Builder(this)
            dialog_builder.setTitle("Information")
            dialog_builder.setMessage("Your previous diagnosis report wasn't sent successfully. " +
                    "Do you want to re-send it now?")
            dialog_builder.setIcon(android.R.drawable.ic_dialog_info)
            dialog_builder.setNegativeButton("No") { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
                var edit = preferences.edit()
                edit.putString(logTag, "")
                edit.apply()
            }
            dialog_builder.setPositiveButton("Yes") { dialog: DialogInterface, _: Int ->
                diagnoseButton.isEnabled = false
                // A resent report goes without the log archive, because includeLogs is false.
                startSendReport(unsentLog, false)
                dialog.dismiss()
                var edit = preferences.edit()
                edit.putString(logTag, "")
                edit.apply()
            }
            dialog_builder.show()
        }
    }

    /**
     * Hangs up a streaming test call and unregisters this activity from LinphoneManager, which
     * startDiagnose registered it with.
     */
    override fun onDestroy() {
        if (activeCall != null && activeCall!!.state == Call.State.StreamsRunning) {
            activeCall!!.terminate()
        }
        LinphoneManager.removeListener(this)
        super.onDestroy()
    }

    /**
     * Referenced from the layout as the button's click handler; diagnosis starts only after
     * LogAttachTask's dialog is answered.
     */
    fun onDiagnoseClicked(view: View) {
        LogAttachTask(this).execute()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * The keys must match those written in onSaveInstanceState; a missing string becomes the text
     * "null" through toString.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        diagnoseLog = savedInstanceState.getString("diagnose").toString()
        diagnoseText = savedInstanceState.getString("diagnoseText").toString()
        registrationStatus = savedInstanceState.getInt("registrationStatus")
    }

    override fun onResume() {
        super.onResume()

        if (diagnoseLog.length > 0) {
            // diagnoseLog is HTML, so it goes into the WebView, which onCreate hides with GONE.
            webView.loadData(diagnoseLog, "text/html", null)
        }

        if (diagnoseText.length > 0) {
            diagnoseTextView.setText(diagnoseText)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("diagnose", diagnoseLog)
        outState.putString("diagnoseText", diagnoseText)
        outState.putInt("registrationStatus", registrationStatus)
    }

    /**
     * Must run on the UI thread, since it clears the TextView and disables the button before
     * handing off to a named worker thread. Adding the listener here is what lets the registration
     * and call callbacks update the status fields during the run.
     */
    private fun startDiagnose(includeLogs: Boolean) {
        if (!includeLogs) {
            logFile = null
        }
        LinphoneManager.addListener(this)
        diagnoseTextView.setText("")
        diagnoseButton.isEnabled = false
        Thread({ runDiagnose(includeLogs) }, "DiagnoseThread").start()
    }

    /**
     * Runs the diagnosis stages one after another on the worker thread and stops early whenever
     * diagnosing has been cleared. The result is a single HTML report that is uploaded at the end.
     */
    private fun runDiagnose(includeLogs: Boolean) {
        if (!diagnosing) {
            return
        }
        diagnoseLog = "<html><body>"
        val deviceInfo = buildDeviceInfo(this)
        diagnoseLog += deviceInfo
        // The device info is HTML, so its <br> breaks are turned into newlines for the TextView
        // and logcat.
        postText(deviceInfo.replace("<br>", "\n"))
        Log.d(logTag, deviceInfo.replace("<br>", "\n"))

        // check connection reachability
        logMessage("Checking device connection to server...", true)
        var isReachable = NetworkUtils.isNetworkAvailable(this)
        if (isReachable) {
            // check type of connection: wifi or mobile
            if (NetworkUtils.isWifiConnected(this)) {
                logMessage("Reachable via Wi-Fi.", true)
            } else if (NetworkUtils.isMobileConnected(this)) {
                logMessage("Reachable via Mobile network.", true)
                // check speed of connection: slow or fast
                var networkName = NetworkUtils.getMobileNetworkType(this)
                var isFast = NetworkUtils.isFastConnection(this)
                if (isFast) {
                    // The speed and network-type fragments go on the same line as "Reachable via
                    // Mobile network.", for example " (fast connection, LTE)".
                    logMessage(" (fast connection", false)
                } else {
                    logMessage(" (slow connection", false)
                }

                if (networkName!!.isNotEmpty()) {
                    logMessage(", $networkName)", false)
                } else {
                    logMessage(")", false)
                }
            }
        } else {
            logError("Not reachable")
        }

        // messaging diagnosing
        if (!diagnosing) {
            return
        }
        logMessage("About to diagnose Messaging", true)

        // print current status
        logMessage("Current messaging connection status:", true)
        // The HTML and text outputs are built separately here instead of through logError, so
        // "Connected" stays plain and only "Not Connected" turns red.
        diagnoseLog += timestampHtml() + (if (XmppConnectionUtils.getInstance(this).isConnected()) "Connected" else errorHtml("Not Connected"))
        postText(timestampText())
        if (XmppConnectionUtils.getInstance(this).isConnected()) {
            postText("Connected")
        } else {
            postSpanned(errorSpanned("Not Connected"))
        }

        // try to establish a new connection
        logMessage("Trying to establish a new connection", true)
        // A separate connection, built from the app's own configuration, used only for this test;
        // it is disconnected and dropped below.
        xmppConnection = XMPPTCPConnection(XmppConnectionUtils.getInstance(this).getConfiguration())

        if (!diagnosing) {
            return
        }

        // log in connection
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)

        // Get login credentials
        val username = preferences.getString("com.welsanor.messaging.pref.xmpp.username", "")
        val password = preferences.getString("com.welsanor.messaging.pref.xmpp.auth.password", "")

        try {
            logMessage("Connecting..", true)
            xmppConnection?.connect()
            logMessage("Messaging server connected.", true)
        } catch (e: SmackException) {
            logError("SmackExceptionOccurred: " + e.message)
            e.printStackTrace()
        } catch (e: IOException) {
            logError("IOException occurred: " + e.message)
            e.printStackTrace()
        } catch (e: XMPPException) {
            logError("XMPPException occurred: " + e.message)
            e.printStackTrace()
        }

        // Login is attempted even when connect threw, and each failure is logged independently.
        try {
            logMessage("Authenticating..", true)
            xmppConnection?.login(
                    username,
                    password,
                    ResourceHelper.createResource("android-" + AppSettings.DeviceIdHolder.getDeviceId(this) + "-diagnose"))
            logMessage("Connection authenticated", true)
        } catch (e: XMPPException) {
            logError("XMPPException occurred: " + e.message)
            e.printStackTrace()
        } catch (e: SmackException) {
            logError("SmackExceptionOccurred: " + e.message)
            e.printStackTrace()
        } catch (e: IOException) {
            logError("IOException occurred: " + e.message)
            e.printStackTrace()
        }

        // Disconnecting from the server
        if (xmppConnection?.isConnected!!) {
            xmppConnection?.disconnect()
        }
        xmppConnection = null

        logMessage("Messaging server diagnose finished", true)

        // voip diagnosing
        if (!diagnosing) {
            return
        }
        if (NetworkUtils.isNetworkAvailable(this)) {
            logMessage("About to diagnose Call", true)
            // A configured default phone number means a fixed extension, so the existing
            // registration is refreshed; otherwise a temporary account is provisioned and
            // registered.
            if (Profile.getDefaultPhoneNumber(this).isNotEmpty()) {
                logMessage("current SIP account:", true)
                var sipAccount = LinphoneManager.getCore()!!.defaultProxyConfig?.identityAddress?.asString() ?: "<null>"
                logMessage(sipAccount, true)

                if (LinphoneManager.getCore()!!.defaultProxyConfig?.state == RegistrationState.Ok) {
                    logMessage("registered", true)
                } else {
                    logError("not registered")
                }

                // get registration status
                logMessage("Refreshing registration", true)
                logMessage("Registration in progress", true)
                LinphoneManager.getCore().refreshRegisters()
                // wait for the registration callback
                while (registrationStatus == 0);
                if (registrationStatus == 1) {
                    logMessage("Registration successful", true)
                } else if (registrationStatus == -1) {
                    logError("Registration failed")
                }
            } else {
                logMessage("No fixed extension", true)
                logMessage("Acquiring account and registering", true)
                acquireAccount()

                // check if account is acquired
                while (accountStatus == 0);
                if (accountStatus == 1) {
                    logMessage("Acquired", true)
                } else if (accountStatus == -1) {
                    logError("failed to acquire account")
                }

                if (accountStatus == 1) {
                    while (registrationStatus == 0);
                    if (registrationStatus == 1) {
                        logMessage("Registered", true)
                    } else if (registrationStatus == -1) {
                        logError("Registration failed")
                    }
                }
            }

            if (!diagnosing) {
                return
            }
            // make a test call
            if (!(
                    Profile.getDefaultPhoneNumber(this).isNotEmpty() &&
                    registrationStatus == 1 ||
                    Profile.getDefaultPhoneNumber(this).isEmpty() &&
                    accountStatus == 1 && registrationStatus == 1
                    )) {
                logError("Abort call diagnose")
            } else {
                logMessage("Testing call..", true)
                val core = LinphoneManager.getCore()

                try {
                    val address = core!!.interpretUrl(getString(R.string.diagnosis_call))!!
                    // This display name is what onCallStateChanged2 matches, so the call's state
                    // changes update callReleased and streamsRunning.
                    address.displayName = getString(R.string.diagnosis_call)
                    var params = core.createCallParams(null)
                    CallParamsHelper.getInstance().updateParams(core, params)
                    params?.isVideoEnabled = false
                    if (!CallActions.isHighBandwidthConnection(this)) {
                        params?.setLowBandwidthEnabled(true)
                        org.linphone.mediastream.Log.d("Low bandwidth enabled in call params")
                    }
                    // If no call parameters could be created, the call is placed with the core's
                    // defaults.
                    if (params == null) {
                        activeCall = core.inviteAddress(address)
                    } else {
                        activeCall = core.inviteAddressWithParams(address, params)
                    }

                    // The outer loop spins until the Released callback. The inner loop logs audio
                    // statistics once per second while streams run and calls terminate on each
                    // pass once count exceeds 10, so after about 11 samples the call is ended and
                    // streamsRunning goes false through the callback.
                    while (!callReleased) {
                        var count = 0
                        while (streamsRunning) {
                            val audioStats = activeCall?.audioStats
                            count++
                            logMessage("***** call audio stats updated *****", true)
                            var message = "<br>upload bandwith: " + audioStats?.uploadBandwidth
                            diagnoseLog += message
                            postText(message.replace("<br>", "\n"))

                            message = "<br>download bandwith: " + audioStats?.downloadBandwidth
                            diagnoseLog += message
                            postText(message.replace("<br>", "\n"))

                            message = "<br>receiver inter arrival jitter: " + audioStats?.receiverInterarrivalJitter
                            diagnoseLog += message
                            postText(message.replace("<br>", "\n"))

                            message = "<br>receiver loss rate: " + audioStats?.receiverLossRate
                            diagnoseLog += message
                            postText(message.replace("<br>", "\n"))

                            message = "<br>sender arrival jitter: " + audioStats?.senderInterarrivalJitter
                            diagnoseLog += message
                            postText(message.replace("<br>", "\n"))

                            message = "<br>sender loss rate: " + audioStats?.senderLossRate
                            diagnoseLog += message
                            postText(message.replace("<br>", "\n"))

                            android.os.SystemClock.sleep(1000)
                            if (count > 10) {
                                activeCall?.terminate()
                            }
                        }
                    }

                    // release account
                    if (accountStatus == 1) {
                        logMessage("Releasing account", true)
                        LinphoneManager.getInstance().clearAllSipAccount()
                        logMessage("Account released", true)
                    }
                } catch (e: CoreException) {
                    logError("CoreException: " + e.message)
                }

                android.os.SystemClock.sleep(500)
            }
        } else {
            logError("Network unreachable. Abort call diagnose")
        }

        // finally, compile the report and send out
        diagnoseLog += timestampHtml() + "Diagnose finished</body></html>"
        postText(timestampText() + "Diagnose finished")
        // The upload runs on its own thread, so finishDiagnose resets state while the send may
        // still be in progress; the send then finishes the activity.
        startSendReport(diagnoseLog, includeLogs);
        finishDiagnose()
    }

    /**
     * Zips the log folder off the UI thread behind a non-cancelable progress dialog, then asks
     * whether to attach the archive. It is an inner class so it can set logFile and call
     * startDiagnose.
     */
    private inner class LogAttachTask(private val context: Context) : AsyncTask<Void, Void, String>() {
        private var progressDialog: ProgressDialog? = null

        /**
         * The returned string is the archive size as formatted by FileUtil, passed to
         * onPostExecute for the dialog text.
         */
        override fun doInBackground(vararg voids: Void): String {
            // compress all logs
            buildLogFile()

            // get log file size
            return FileUtil.getFileSize(logFile!!.length())
        }

        /**
         * Replaces any archive with the same name, then zips every entry listed in filesDir/logs
         * into it.
         */
        private fun buildLogFile() {
            logFile = File(context.filesDir, buildArchiveFileName())
            if (logFile!!.exists()) {
                logFile?.delete()
            }
            val logsDir = File("${context.filesDir}/logs")
            val paths = arrayOfNulls<String>(logsDir.listFiles().size)
            val files = logsDir.listFiles()
            for (i in files.indices) {
                paths[i] = files[i].path
            }
            FileUtil.zip(paths, logFile?.path)
        }

        /**
         * The dialog cannot be cancelled, so the user must pick one option; both start the
         * diagnosis and differ only in whether logFile is kept for upload.
         */
        override fun onPostExecute(fileSize: String) {
            progressDialog!!.dismiss()

            val dialog_builder = android.app.AlertDialog.Builder(context)
            dialog_builder.setTitle("Attach Logs?")
            dialog_builder.setMessage("Attaching logs can be helpful for Nimbus developers to analyze the problem." +
                    "The archived log file size is " + fileSize + ". Would you like to attach the log with the report?")
            dialog_builder.setIcon(android.R.drawable.ic_dialog_alert)
            dialog_builder.setNegativeButton("No") { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
                startDiagnose(false)
            }
            dialog_builder.setPositiveButton("Attach Logs") { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
                startDiagnose(true)
            }
            dialog_builder.setCancelable(false)
            dialog_builder.show()
        }

        override fun onPreExecute() {
            super.onPreExecute()
            progressDialog = ProgressDialog(context)
            progressDialog?.setMessage("Compressing logs..")
            progressDialog?.isIndeterminate = true
            progressDialog?.setCancelable(false)
            progressDialog?.setCanceledOnTouchOutside(false)
            progressDialog?.show()
        }
    }
}
