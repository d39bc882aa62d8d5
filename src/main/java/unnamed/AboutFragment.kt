/*
 * Inflates the about layout and fills its three fields once the view exists. The name comes from
 * the app_name string, and the build flavor comes from FrsipApplication. The version is read from
 * the app's own package info and put into the about_version string.
 */
package unnamed

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.welsanor.frsiplibrary.applications.FrsipApplication
import welsanor.com.root.R

/**
 * The about screen: the app's name, its build and its version.
 */
class AboutFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_about, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = requireContext()
        view.findViewById<TextView>(R.id.tvAboutAppName).text = getString(R.string.app_name)
        val application = context.applicationContext
        // Left empty when the application is not a FrsipApplication.
        view.findViewById<TextView>(R.id.tvAboutBuild).text =
            if (application is FrsipApplication) application.buildFlavor else ""
        val version = try {
            // A null versionName, or the package lookup failing, both give "", so the version line
            // still appears with an empty value.
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }
        view.findViewById<TextView>(R.id.tvAboutVersion).text = getString(R.string.about_version, version)
    }
}
