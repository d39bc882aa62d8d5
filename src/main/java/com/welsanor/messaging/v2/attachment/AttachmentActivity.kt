/*
 * Hosts the attachment viewer and switches one fragment container between a pager of single
 * attachments and a grid of all attachments. onCreate loads the shared view model from the intent
 * and binds its title and subtitle to the action bar. It then picks the first fragment: the grid
 * when the view model's position is -2, otherwise the pager, which is added only on a fresh start.
 * Each positionLiveData emission swaps back to the pager, while the menu's list item or
 * showAttachmentList swaps to the grid. The list item is visible only while the pager is shown.
 */
package com.welsanor.messaging.v2.attachment

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.commit
import androidx.lifecycle.ViewModelProvider
import com.welsanor.messaging.R
import com.welsanor.messaging.v2.activity.IMBaseActivity
import unnamed.MessageMediaViewModel
import unnamed.ViewModelFactoryProvider

/**
 * This activity shows the attachments of messages, either one by one in a pager or all of them in a grid list.
 */
class AttachmentActivity : IMBaseActivity() {
    private lateinit var toolbar: Toolbar
    private var optionsMenu: Menu? = null
    /**
     * Both colors are read lazily from the launching intent and fall back to android.R.color.black
     * when the extra is absent.
     */
    private val statusColor: Int by lazy { readStatusColor() }
    /**
     * setupToolbar passes this value to resources.getDrawable, so it is used as a drawable
     * resource id for the up indicator.
     */
    private val themeColor: Int by lazy { readThemeColor() }
    /**
     * The view model is scoped to this activity, so both fragments, which use activityViewModels,
     * share this same instance.
     */
    private val viewModel: MessageMediaViewModel by viewModels { createViewModelFactory() }

    override fun getToolbarColor(): Int = statusColor

    private fun readStatusColor(): Int {
        return intent.getIntExtra(
          "extra_status_color", android.R.color.black
        )
    }

    private fun readThemeColor(): Int {
        return intent.getIntExtra(
          "extra_theme_color", android.R.color.black
        )
    }

    private fun createViewModelFactory(): ViewModelProvider.Factory {
        return ViewModelFactoryProvider.getFactory(this.application)
    }

    private fun setupToolbar() {
        toolbar = findViewById(R.id.toolbar)
        setupToolbar(toolbar)
        supportActionBar?.setHomeAsUpIndicator(resources.getDrawable(themeColor))
    }

    private fun observeViewModel() {
        viewModel.loadFromIntent(intent)
        viewModel.title.observe(this) { applyTitle(it) }
        viewModel.subtitle.observe(this) { applySubtitle(it) }
        // The emitted index is not read here; each emission replaces the shown fragment with an AttachmentFragment and shows
        // the list menu item again.
        viewModel.positionLiveData.observe(this) { showAttachmentFragment(it) }
    }

    private fun applyTitle(title: String?) {
        supportActionBar?.title = title
    }

    private fun applySubtitle(subtitle: String?) {
        supportActionBar?.subtitle = subtitle
    }

    private fun showAttachmentFragment(integer: Int?) {
        val fm = supportFragmentManager
        fm.commit {
            setReorderingAllowed(true)
            replace(R.id.fragment_container_view, AttachmentFragment::class.java, null)
            // This runs while the transaction is being built, before the replace executes.
            // optionsMenu is null until onCreateOptionsMenu has run, and in that case the menu is
            // left unchanged.
            optionsMenu?.findItem(R.id.attachment_list)?.isVisible = true
        }
    }

    fun showAttachmentList() {
        val fm = supportFragmentManager
        fm.commit {
            setReorderingAllowed(true)
            replace(R.id.fragment_container_view, AttachmentListFragment::class.java, null)
        }
        // This is skipped while the menu has not been created yet; onCreateOptionsMenu then sets
        // the initial visibility itself.
        optionsMenu?.findItem(R.id.attachment_list)?.isVisible = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_attachments)
        // LiveData delivers values only once the activity is started, so the title and subtitle
        // arrive after setupToolbar has run.
        observeViewModel()
        setupToolbar()

        // -2 requests the list of all attachments
        if (viewModel.position == -2) {
            // This replaces rather than adds, so after recreation the restored fragment is swapped
            // for a fresh grid instead of being stacked under it.
            showAttachmentList()
        } else if (savedInstanceState == null) {
            // This is skipped after recreation because the fragment manager restores the fragment
            // that was showing; adding again would stack a second one.
            val fm = supportFragmentManager
            fm.commit {
                setReorderingAllowed(true)
                add(R.id.fragment_container_view, AttachmentFragment::class.java, null)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_attachment_list, menu)
        optionsMenu = menu
        // When position is -2 the grid is the first screen, so the item that opens it starts
        // hidden.
        optionsMenu?.findItem(R.id.attachment_list)?.isVisible =
          viewModel.position != -2
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.attachment_list) {
            showAttachmentList()
            // Returning true marks the item as handled, so the superclass does not process it.
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
