/*
 * Makes the theme colour mandatory for app subclasses of the conference list.
 */
package unnamed

/**
 * The conference list as an app puts it on its conference screen, in the app's theme colour.
 */
abstract class ConferencePresenter : ConferenceFragment() {
    abstract override fun getThemeColorRes(): Int
}
