/*
 * Hosts two tabs, voicemails and greetings, and lets the user upload an audio file as a greeting.
 * onCreate sets up the toolbar, the tabs, a headless ContactPickerFragment and an upload observer
 * in that order, because the tab listener reads edit and the observer reads permissionsValidator.
 * When greetingsViewModel.pickAudioRequest turns true, a permission request runs and then the
 * audio picker. The picked Uri is size-checked, copied into cacheDir under its display name and
 * passed to greetingsViewModel.uploadGreeting. The edit label toggles voiceMailViewModel.editMode
 * and shows the done or edit string to match it.
 */
package com.welsanor.call.voicemail

import android.content.ContentResolver
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.View
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts.GetContent
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.welsanor.call.R
import com.welsanor.frsiplibrary.activities.FrsipBaseActivity
import com.google.android.material.tabs.TabLayout
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import androidx.core.content.ContextCompat
import unnamed.ContactPickerFragment
import unnamed.EdgeToEdgeHelper
import unnamed.GreetingsFragment
import unnamed.Logger
import unnamed.TransferTabListener
import unnamed.VoiceMailFragment

class VoiceMailActivity : FrsipBaseActivity() {

    override fun getLayoutResId(): Int = 0

    /**
     * Built on first access, so the editMode observer in setUpToolbar is what creates it.
     */
    val voiceMailViewModel by lazy {
        VoiceMailViewModel(application)
    }
    val greetingsViewModel by lazy {
        GreetingsViewModel(application)
    }

    lateinit var toolbar: Toolbar
    lateinit var tabLayout: TabLayout
    lateinit var edit: TextView
    lateinit var voicemailsTab: TabLayout.Tab
    lateinit var greetingsTab: TabLayout.Tab
    lateinit var permissionsValidator: ContactPickerFragment

    /**
     * Registered as a field initializer, which runs before the activity starts, as
     * registerForActivityResult requires. The callback gets null when the user backs out of the
     * picker.
     */
    val audioPicker: ActivityResultLauncher<String> =
        registerForActivityResult(GetContent()) { uri ->
            onFilePicked(uri)
        }

    /**
     * Reuses a ContactPickerFragment already attached under its tag, so a recreated activity does
     * not add a second one. A new one is added without a container view.
     */
    private fun setUpPermissionsValidator() {
        val fragmentManager =  supportFragmentManager
        var fragment = fragmentManager.findFragmentByTag(ContactPickerFragment.fragmentTag)

        if (fragment == null) {
            permissionsValidator = ContactPickerFragment.newInstance()

            val transaction = supportFragmentManager.beginTransaction()
            transaction.add(permissionsValidator, ContactPickerFragment.fragmentTag).commit()
        } else {
            permissionsValidator = fragment as ContactPickerFragment
        }
    }


    private fun onFilePicked(uri: Uri?) {

        // A null uri, from a cancelled pick, does nothing.
        if (uri != null) {
            Logger.log("Pick result uri : %s", uri)
            Logger.log("Pick result uri scheme : %s", uri.scheme)

            val assetFileDescriptor = applicationContext.contentResolver.openAssetFileDescriptor(uri, "r")
            val assetFileDescriptorLength = assetFileDescriptor!!.length
            // Each division floors the value. A 5.9 MB file is 6,186,598 bytes, which gives 6041
            // KB and then 5 MB, so it passes. Rejection starts at 6 MB, which is 6,291,456 bytes
            // or 6144 KB.
            val fileSizeInKB = (assetFileDescriptorLength / 1024).toInt()
            Logger.log("File size in KB : %s", fileSizeInKB)
            Logger.log("File size in MB : %s", fileSizeInKB / 1024)

            // Greetings larger than 5 MB are rejected
            if (fileSizeInKB /1024 > 5) {
                Logger.log("Warning Maximum file size grater than 5 MB")
                val alertDialogBuilder = AlertDialog.Builder(this)
                alertDialogBuilder.setCancelable(false)
                alertDialogBuilder.setTitle("Error!")
                alertDialogBuilder.setMessage(getString(R.string.file_too_large))
                alertDialogBuilder.setPositiveButton("OK") { dialog, _ ->
                    dialog.cancel()
                }
                val alertDialog: AlertDialog = alertDialogBuilder.create()
                alertDialog.show()
            } else {
                Logger.log("uploadGreetings")
                // copyToCache returns null when the descriptor cannot be opened or copying fails,
                // and then no upload starts.
                val file = copyToCache(uri)
                file?.let {
                    greetingsViewModel.uploadGreeting(it, greetingsViewModel.greetingType(), true)
                }
            }

        }
    }

    private fun setUpTabs() {

        tabLayout = findViewById(R.id.tlVoicemailType)

        tabLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
        tabLayout.setTabTextColors(
                ContextCompat.getColor(this, android.R.color.secondary_text_light_nodisable),
                ContextCompat.getColor(this, android.R.color.white)
        )
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this, android.R.color.white))

        voicemailsTab = tabLayout.newTab().setText(R.string.voicemails)
        greetingsTab = tabLayout.newTab().setText(R.string.greeting)
        tabLayout.addTab(voicemailsTab)
        tabLayout.addTab(greetingsTab)

        // The voicemail tab shows the edit label. Any other tab, including a null one, shows
        // greetings and hides the label. Each switch creates a new fragment instance.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                when (tab) {
                    voicemailsTab -> {
                        replaceFragment(VoiceMailFragment())
                        edit.visibility = View.VISIBLE
                    }
                    else -> {
                        replaceFragment(GreetingsFragment())
                        edit.visibility = View.GONE
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) = Unit

            override fun onTabReselected(tab: TabLayout.Tab?) = Unit
        })

        // addTab already selected the first tab before the listener was attached. This call
        // therefore goes to onTabReselected, which does nothing, so the fragment is placed
        // explicitly on the next line.
        tabLayout.selectTab(voicemailsTab)
        replaceFragment(VoiceMailFragment())
    }

    private fun setUpToolbar() {
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(true)
        }
        edit = findViewById(R.id.tv_edit)
        edit.setOnClickListener {
            // A null or false value becomes true, and true becomes false.
            voiceMailViewModel.editMode.value = voiceMailViewModel.editMode.value != true
        }
        voiceMailViewModel.editMode.observe(this) {
            if (it) edit.text = getString(R.string.done)
            else edit.text = getString(R.string.edit)
        }

    }

    fun observeUploads() {
        greetingsViewModel.pickAudioRequest.observe(this) { aBoolean ->
            if (aBoolean) {
                permissionsValidator.requestPermission(7, object : TransferTabListener.TransferTabCallback {
                    override fun onPermissionGranted() {
                        if (aBoolean) {
                            audioPicker.launch("audio/*")
                        }
                    }

                    override fun onPermissionDenied() {
                        Logger.note("Permission Denied")
                    }
                })
            }
        }
    }



    /**
     * Streams the content in 1024-byte chunks until read returns -1. A cached file with the same
     * name is overwritten.
     */
    fun copyToCache(uri: Uri): File? {
        val cr = applicationContext.contentResolver
        val pfd = cr.openFileDescriptor(uri, "r", null) ?: return null

        try {
            val fd = pfd.fileDescriptor
            val inputStream = FileInputStream(fd)
            // Only the last path segment of the provider's display name is used
            val fileName = File(displayNameOf(applicationContext.contentResolver, uri)).name
            val file = File(cacheDir, fileName)
            val outputStream = FileOutputStream(file)

            val buf = ByteArray(1024)
            var len: Int
            while ((`inputStream`.read(buf).also { len = it }) != -1) {
                outputStream.write(buf, 0, len)
            }
            `inputStream`.close()
            outputStream.flush()
            outputStream.close()
            Logger.log("New File path : %s", file.path)
            // Whole megabytes, floored the same way as the check in onFilePicked.
            val fileSize = (file.length() / 1024 / 1024).toInt()
            Logger.log("NEW File size in MB : %s", fileSize)

            return file
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Reads DISPLAY_NAME from the first row of a query over all columns. Returns an empty string
     * when the query itself returns null.
     */
    fun displayNameOf(resolver: ContentResolver, uri: Uri): String {
        val returnCursor = resolver.query(uri, null, null, null, null)
        if (returnCursor != null) {
            val nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)

            returnCursor.moveToFirst()
            val name = returnCursor.getString(nameIndex)
            returnCursor.close()
            return name
        }
        return ""
    }

    /**
     * Swaps whatever is in flContainer without adding a back-stack entry, so back leaves the
     * activity rather than returning to the previous tab.
     */
    fun replaceFragment(fragment: Fragment) {
        val fm = supportFragmentManager
        val transaction = fm.beginTransaction()
        transaction.replace(R.id.flContainer, fragment)
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        transaction.commit()
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        EdgeToEdgeHelper.applyInsetPadding = false
        // getLayoutResId returns 0 here, so takeIf yields null and R.layout.activity_voicemail is
        // used.
        setContentView(getLayoutResId().takeIf { it != 0 } ?: R.layout.activity_voicemail)
        setUpToolbar()
        setUpTabs()
        setUpPermissionsValidator()
        observeUploads()
    }

    /**
     * Makes the toolbar's Up arrow act as back.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }
}
