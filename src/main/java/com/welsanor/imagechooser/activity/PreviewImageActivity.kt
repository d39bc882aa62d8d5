/*
 * Shows the image paths passed in the launching intent as swipeable pages. The user can rotate,
 * crop and caption each image, then return the paths and captions to the caller. onCreate builds
 * the toolbar, then the thumbnail strip (which also fills the caption list), then the pager, then
 * the caption and emoji views. The captions list shares its indices with imagesFromIntent and is
 * read and written by the pager listener, saveCaption and onSendClicked. Cropping runs in two
 * steps: crop stores cropUri and starts an external activity, and onActivityResult hands that uri
 * to the fragment of the current page and then clears it.
 */
package com.welsanor.imagechooser.activity

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.welsanor.imagechooser.R
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.rockerhieu.emojicon.EmojiconGridFragment
import com.rockerhieu.emojicon.EmojiconsFragment
import com.rockerhieu.emojicon.emoji.Emojicon
import unnamed.ImageFileHelper
import unnamed.ImageLoader
import unnamed.AppSettings
import unnamed.ImagePickerAdapter
import unnamed.ItemClickListener
import unnamed.PreviewFragment
import androidx.fragment.app.FragmentStatePagerAdapter

class PreviewImageActivity : AppCompatActivity(), EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener {

    companion object {
        /**
         * Matches the crop activity's answer in onActivityResult.
         */
        private val REQUEST_CODE_CROP = 0
    }

    /**
     * When false, the thumbnail strip is hidden, and selectPage and refreshImage skip all
     * thumbnail updates.
     */
    val fromChooser: Boolean by lazy { intent.getBooleanExtra("com.welsanor.imagechooser.activity.PreviewImageActivity.FROM_CHOOSER", false) }
    /**
     * Source list for the pager, the thumbnails, the captions and the result; setupSelectedImages
     * and setupViewPager use it with !!.
     */
    private val imagesFromIntent: ArrayList<String>? by lazy { intent.extras?.getStringArrayList("images") }
    /**
     * When true, setupToolbar hides the action bar.
     */
    val customPath: Boolean by lazy { intent.getBooleanExtra("com.welsanor.imagechooser.activity.PreviewImageActivity.CUSTOM_PATH", false) }
    /**
     * Authority given to FileProvider.getUriForFile when building the uri to crop.
     */
    private val fileProviderPackage: String? by lazy { intent.extras?.getString("com.welsanor.imagechooser.activity.ImageChooserActivity.FILE_PROVIDER_PACKAGE") }
    private lateinit var imageLoader: ImageLoader
    private lateinit var viewPager: ViewPager
    private lateinit var previewPagerAdapter: PreviewPagerAdapter
    private lateinit var imagePreviewAdapter: ImagePickerAdapter
    private lateinit var rvImages: RecyclerView
    private var fabSend: FloatingActionButton? = null
    lateinit var frameLayoutEmoji: LinearLayout
    lateinit var flInputEmoji: FrameLayout
    lateinit var etCaption: EditText
    /**
     * Page whose caption the edit field currently belongs to; it is set when a page settles and
     * used to save the caption while swiping and on send.
     */
    var currentPosition: Int = 0
    /**
     * Kept from launching the crop activity until its result arrives, so the fragment learns which
     * uri was cropped.
     */
    private var cropUri: Uri? = null
    /**
     * One caption per image in imagesFromIntent, at the same index; it starts with one empty
     * string per image.
     */
    private val captions = ArrayList<String>()
    private val emptyCaption = ""

    private fun setupToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // The title is built only when a "receiver" extra exists; otherwise it is empty.
        val title: String = if (intent.hasExtra("receiver")) getString(R.string.receiver, intent.extras!!.getString("receiver")) else ""
        var themeColor: Int? = android.R.color.black
        var statusBarColor: Int? = android.R.color.black
        if (intent.hasExtra("theme.color")) {
            themeColor = intent.extras?.getInt("theme.color")
        }
        if (intent.hasExtra("status.bar.color")) {
            statusBarColor = intent.extras?.getInt("status.bar.color")
        }

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            // The "theme.color" extra is read as an int and passed to getDrawable, so it is used
            // as a resource id.
            setBackgroundDrawable(resources.getDrawable(themeColor ?: android.R.color.black))
            setTitle(title)
            if (customPath) {
                hide()
            }
        }
        AppSettings.setStatusBarColor(this, statusBarColor ?: android.R.color.black)
    }

    private fun setupViews() {
        frameLayoutEmoji = findViewById(R.id.flEmojicon)
        flInputEmoji = findViewById(R.id.flInputEmoticon)
        fabSend = findViewById(R.id.fab_send)
        etCaption = findViewById(R.id.edtCaption)

        // Tapping the caption field closes the emoji panel.
        etCaption.setOnClickListener { frameLayoutEmoji.visibility = View.GONE }
        // The emoji button toggles the panel, hiding the soft keyboard when the panel opens.
        flInputEmoji.setOnClickListener {
            if (frameLayoutEmoji.visibility == View.GONE) {
                frameLayoutEmoji.visibility = View.VISIBLE
                AppSettings.hideSoftKeyboard(this)
            } else {
                frameLayoutEmoji.visibility = View.GONE
            }
        }
    }

    fun setupSelectedImages() {
        // A copy, so the "add" entry goes only into the adapter's list and not into
        // imagesFromIntent.
        val images = imagesFromIntent?.clone() as ArrayList<String>
        // extra item that leads back to the chooser to pick more images
        if (imagesFromIntent!!.size < 10) {
            images.add("add")
        }

        // Captions are created only for real images, never for the "add" entry.
        imagesFromIntent?.forEach {
            captions.add(emptyCaption)
        }
        // create the adapter
        imagePreviewAdapter = ImagePickerAdapter(this, R.layout.item_preview_selected_image, imageLoader, images)
        // set the item click listener
        imagePreviewAdapter.setClickListener(object : ItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                // A position equal to the image count is the "add" tile. It returns
                // RESULT_CANCELED with hideContextualActionBar set to false and closes this
                // screen.
                if (imagesFromIntent != null && position == imagesFromIntent!!.size) {
                    val intent = Intent()
                    intent.putExtra("hideContextualActionBar", false)
                    setResult(Activity.RESULT_CANCELED, intent)
                    finish()
                } else {
                    selectPage(position)
                }
            }
        })

        rvImages = findViewById(R.id.rvSelectedImages)
        rvImages.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvImages.adapter = imagePreviewAdapter
        rvImages.itemAnimator = null
        rvImages.visibility = if (!fromChooser) View.GONE else View.VISIBLE
    }

    fun setupViewPager() {
        previewPagerAdapter = PreviewPagerAdapter(supportFragmentManager, imagesFromIntent!!)
        viewPager = findViewById(R.id.vpPreview)
        // Keeps up to 10 pages on each side of the current one alive.
        viewPager.offscreenPageLimit = 10
        viewPager.adapter = previewPagerAdapter
        viewPager.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // once a page has settled show its caption, while scrolling keep the edited one
                if (positionOffset == 0.0f && positionOffsetPixels == 0) {
                    etCaption.setText(captions[position])
                    etCaption.setSelection(captions[position].length)
                    currentPosition = position
                } else {
                    // While dragging, position is the page at the left edge. For example, on page
                    // 2 swiping back toward page 1, position is 1 but currentPosition is still 2,
                    // so index becomes 2 and the text goes to the page it was typed on.
                    var index = position
                    if (position != currentPosition) {
                        index = currentPosition
                    }
                    saveCaption(index)
                }
            }

            // Keeps the thumbnail highlight in step with the page shown.
            override fun onPageSelected(position: Int) {
                selectPage(position)
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
    }

    /**
     * Moves the pager and, when the strip is shown, clears every thumbnail selection before
     * marking and scrolling to the chosen one.
     */
    private fun selectPage(position: Int) {
        viewPager.currentItem = position
        if (fromChooser) {
            imagePreviewAdapter.clearSelections()
            imagePreviewAdapter.notifyDataSetChanged()
            imagePreviewAdapter.setSelected(position, true)
            rvImages.smoothScrollToPosition(position)
        }
    }

    /**
     * Overwrites that image's slot; index must lie within captions, which has one entry per image.
     */
    private fun saveCaption(index: Int) {
        captions[index] = etCaption.text.toString()
    }

    /**
     * setupSelectedImages runs before setupViewPager because it fills captions and creates
     * imagePreviewAdapter, both of which the pager's listener and selectPage use.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_image_preview)
        imageLoader = ImageLoader(this)

        setupToolbar()
        setupSelectedImages()
        setupViewPager()
        setupViews()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_preview, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }

            R.id.rotate -> {
                // Asks the fragment for the page shown to rotate its image; nothing happens if no
                // fragment is recorded for that position.
                previewPagerAdapter.fragmentAt(viewPager.currentItem)?.rotate()
            }

            R.id.crop -> {
                val provider = fileProviderPackage ?: ""
                // Resolves the path of the page shown to a file and a content uri under the
                // provider authority, then starts the crop.
                val file = ImageFileHelper.getInstance().getFile(imagesFromIntent?.get(viewPager.currentItem))
                val uri = FileProvider.getUriForFile(this, provider, file)
                crop(uri)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        imageLoader.release()
    }

    /**
     * Records fragments by position, both when getItem creates them and when instantiateItem
     * returns them. This lets fragmentAt reach the fragment after the fragment manager restores
     * one without calling getItem. Entries are replaced but never removed.
     */
    inner class PreviewPagerAdapter(fm: FragmentManager, private val mFiles: ArrayList<String>) : FragmentStatePagerAdapter(fm) {

        private val fragments = HashMap<Int, PreviewFragment?>()

        override fun getCount(): Int {
            return mFiles.size
        }

        override fun instantiateItem(container: ViewGroup, i: Int): Any {
            val fragment = super.instantiateItem(container, i) as PreviewFragment
            fragments.put(i, fragment)
            return fragment
        }

        override fun getItem(i: Int): Fragment {
            val fragment = PreviewFragment.newInstance(mFiles[i])
            fragments.put(i, fragment)
            return fragment!!
        }

        fun fragmentAt(position: Int): PreviewFragment? {
            return fragments[position]
        }
    }

    /**
     * Returns RESULT_OK with GO_BACK_TO_APP set to true, which differs from onBackPressed's
     * RESULT_CANCELED.
     */
    fun onCancelClicked(v: View) {
        val intent = Intent()
        intent.putExtra("com.welsanor.imagechooser.activity.PreviewImageActivity.GO_BACK_TO_APP", true)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    fun onSendClicked(v: View) {
        val ret = ArrayList<String>()
        // Text typed since the last swipe is saved only here, so it must happen before captions is
        // sent.
        saveCaption(currentPosition)
        imagesFromIntent?.forEach {
            val file = ImageFileHelper.getInstance().getFile(it)
            // Only images whose file and path are non-null go into "images"; captions is sent
            // whole, one entry per original image.
            if (file != null && file.path != null) {
                ret.add(file.path)
            }
        }
        val returnIntent = Intent()
        returnIntent.putExtra("images", ret)
        returnIntent.putExtra("captions", captions)
        returnIntent.putExtra("com.welsanor.imagechooser.activity.PreviewImageActivity.GO_BACK_TO_APP", false)
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }

    /**
     * Requests a square 200 by 200 crop written back to the same uri. The grant flags let the crop
     * app read and write that content uri.
     */
    fun crop(uri: Uri) {
        cropUri = uri
        try {
            val intent = Intent("com.android.camera.action.CROP")
            intent.setDataAndType(uri, "image/*")
            intent.putExtra("crop", "true")
            intent.putExtra("outputX", 200)
            intent.putExtra("outputY", 200)
            intent.putExtra("aspectX", 1)
            intent.putExtra("aspectY", 1)
            intent.putExtra("scale", true)
            intent.putExtra("return-data", true)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString())
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            startActivityForResult(intent, REQUEST_CODE_CROP)
        } catch (e: ActivityNotFoundException) {
            cropUri = null
            Toast.makeText(this, "Whoops - your device doesn't support the crop action!", Toast.LENGTH_LONG).show()
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful crop result is forwarded, to the fragment of the page currently shown,
        // together with the uri stored by crop.
        if (requestCode == REQUEST_CODE_CROP && resultCode == Activity.RESULT_OK) {
            previewPagerAdapter.fragmentAt(viewPager.currentItem)?.onImageCropped(data, cropUri)
            cropUri = null
        }
    }

    /**
     * Callbacks from the emoji panel edit the caption field directly.
     */
    override fun onEmojiconBackspaceClicked(v: View) {
        EmojiconsFragment.backspace(etCaption)
    }

    override fun onEmojiconClicked(emojicon: Emojicon) {
        EmojiconsFragment.input(etCaption, emojicon)
    }


    /**
     * Reloads the image at the file's path and redraws the thumbnail at the filename's index in
     * imagesFromIntent. This is done only when the strip is shown.
     */
    fun refreshImage(filename: String) {
        if (fromChooser) {
            val imgAsPath = ImageFileHelper.getInstance().getFile(filename).path
            imageLoader.load(imgAsPath)
            imagesFromIntent?.let {
                val index = it.indexOf(filename)
                imagePreviewAdapter.notifyItemChanged(index)
            }
        }
    }

    override fun onBackPressed() {
        // The first back press only closes an open emoji panel. A later press returns
        // RESULT_CANCELED with hideContextualActionBar set to true.
        if (frameLayoutEmoji.visibility == View.VISIBLE) {
            frameLayoutEmoji.visibility = View.GONE
        } else {
            val returnIntent = Intent()
            returnIntent.putExtra("hideContextualActionBar", true)
            setResult(Activity.RESULT_CANCELED, returnIntent)
            finish()
        }
    }
}
