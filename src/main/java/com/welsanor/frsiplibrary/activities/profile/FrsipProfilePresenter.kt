/*
 * Presents the saved login profiles as a selectable list and deletes the chosen ones. The
 * selection is kept as row positions in profiles, which start() reloads from ProfileDatabase,
 * dropping positions past the new list's end. The presenter outlives its view. create() reuses an
 * existing one and rebinds its view and host factory, and the constructor and saveInstanceState
 * carry the selection and the modified flag across a saved state. release() detaches the view,
 * host and factory. The host view is made from the factory only the first time a message must be
 * shown.
 */
package com.welsanor.frsiplibrary.activities.profile

import android.os.Bundle
import com.welsanor.frsiplibrary.R
import com.welsanor.frsiplibrary.profile.LoginCredentials
import unnamed.Logger
import unnamed.ProfileDatabase
import unnamed.ProfileHostView
import unnamed.ProfileListView
import unnamed.ProfilePresenter

/**
 * The saved profiles screen's presenter: loads the profiles from the profile database (sorted by
 * server), keeps which rows are selected and deletes the selected profiles from the database.
 */
class FrsipProfilePresenter private constructor(
    private var hostFactory: (() -> ProfileHostView)?,
    private var view: ProfileListView<ServerHeaderView, ProfileView>?,
    savedState: Bundle?
) : ProfilePresenter<ServerHeaderView, ProfileView> {

    private val profiles = ArrayList<LoginCredentials>()
    /**
     * A sorted set keeps positions unique and lets deleteSelected map them in ascending order.
     */
    private val selected = sortedSetOf<Int>()
    /**
     * Becomes true after any delete that removed at least one profile, and nothing here resets it.
     * isModified reports it.
     */
    private var modified = savedState?.getBoolean(KEY_MODIFIED) ?: false
    private var host: ProfileHostView? = null

    init {
        savedState?.getIntArray(KEY_SELECTED)?.forEach { selected.add(it) }
    }

    override fun start() {
        // Nothing is loaded until a view with an attached activity is bound.
        val view = view ?: return
        val activity = view.activity ?: return
        profiles.clear()
        profiles.addAll(ProfileDatabase.Companion.getInstance(activity).getProfilesSortedByServer())
        // For example, a restored selection of {1, 4} with only 3 profiles reloaded becomes {1}.
        selected.removeAll { it >= profiles.size }
        view.showProfiles(ArrayList(profiles))
        if (selected.isNotEmpty()) {
            // A restored selection reopens the action mode, or only retitles it when the mode is
            // already active.
            if (view.isSelectionModeActive) view.updateSelectionModeTitle(title()) else view.enterSelectionMode(title())
        }
    }

    override fun toggleSelection(position: Int) {
        val view = view ?: return
        // Positions outside the loaded profiles are ignored.
        if (position !in profiles.indices) {
            return
        }
        // remove returns false when the position was not selected, so the same tap removes a
        // selected position or adds an unselected one.
        if (!selected.remove(position)) {
            selected.add(position)
        }
        view.showProfiles(ArrayList(profiles))
        when {
            selected.isEmpty() -> view.onSelectionModeEnded()
            view.isSelectionModeActive -> view.updateSelectionModeTitle(title())
            // When none of these cases applies, the view is only redrawn.
            view.canStartSelection(position) -> view.enterSelectionMode(title())
        }
    }

    override fun isSelected(position: Int): Boolean = selected.contains(position)

    override fun deleteSelected() {
        val view = view ?: return
        val activity = view.activity ?: return
        // Positions are turned into profiles before anything is removed, since removing from
        // profiles shifts later indices.
        val toDelete = selected.map { profiles[it] }
        if (toDelete.isNotEmpty()) {
            val deleted = ProfileDatabase.Companion.getInstance(activity).deleteProfiles(toDelete)
            Logger.debug("deleted $deleted of ${toDelete.size} profiles")
            // The message uses the count the database reports. For example, 2 deleted of 3
            // selected shows the plural text for 2.
            if (deleted > 0) {
                modified = true
                profiles.removeAll(toDelete)
                host().showMessage(activity.resources.getQuantityString(R.plurals.profiles_deleted, deleted, deleted))
            }
        }
        // Selection ends even when nothing was deleted or the selection was empty.
        selected.clear()
        view.showProfiles(ArrayList(profiles))
        view.onSelectionModeEnded()
    }

    override fun onActionModeDestroyed() {
        // When the mode closes after deleteSelected, selected is already empty, so nothing is
        // redrawn twice.
        if (selected.isNotEmpty()) {
            selected.clear()
            view?.showProfiles(ArrayList(profiles))
        }
    }

    override fun onMenuItemSelected(menuId: Int): Boolean {
        if (menuId == R.id.action_delete) {
            deleteSelected()
            return true
        }
        return false
    }

    override fun isModified(): Boolean = modified

    override fun saveInstanceState(outState: Bundle) {
        // Positions are saved in ascending order, and the init block adds them back.
        outState.putIntArray(KEY_SELECTED, selected.toIntArray())
        outState.putBoolean(KEY_MODIFIED, modified)
    }

    override fun release() {
        view = null
        host?.release()
        host = null
        hostFactory = null
    }

    /**
     * Creates the host once and caches it. After release() has cleared the factory, this throws
     * until create() binds a new factory.
     */
    private fun host(): ProfileHostView = host ?: hostFactory!!.invoke().also { host = it }

    private fun title(): String {
        // Without an activity, the title is only the count, for example "3".
        val activity = view?.activity ?: return selected.size.toString()
        return activity.resources.getQuantityString(R.plurals.profiles_selected, selected.size, selected.size)
    }

    companion object {
        private const val KEY_SELECTED = "com.welsanor.frsiplibrary.activities.profile.FrsipProfilePresenter.SELECTED"
        private const val KEY_MODIFIED = "com.welsanor.frsiplibrary.activities.profile.FrsipProfilePresenter.MODIFIED"

        /**
         * The presenter of the list: the one it already has (kept across a rebuild of the
         * screen) or a new one, restored from the saved state.
         */
        fun create(
            existing: ProfilePresenter<ServerHeaderView, ProfileView>?,
            hostFactory: () -> ProfileHostView,
            view: ProfileListView<ServerHeaderView, ProfileView>,
            savedState: Bundle?
        ): ProfilePresenter<ServerHeaderView, ProfileView> {
            val presenter = existing ?: FrsipProfilePresenter(hostFactory, view, savedState)
            // Only this class's fields can be rebound. A presenter of another implementation is
            // returned as it is, apart from being set on the view.
            if (presenter is FrsipProfilePresenter) {
                presenter.hostFactory = hostFactory
                presenter.view = view
            }
            view.setPresenter(presenter)
            return presenter
        }
    }
}
