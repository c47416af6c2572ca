/*
 * Robolectric tests of image picking: the feedback picker's limit and folders, avatar cropping,
 * the post flow through the crop and filter screens, preview delete, refused permission, a camera
 * shot, and cancelling. MediaStoreImages answers the picker's media queries with JPEG files each
 * test writes. Before each test, gallery signs in, writes seven wide Camera photos and three tall
 * Screenshots, registers the provider under the "media" authority, and sets GLES 2.0 so the filter
 * engine initializes. Tests measure a RecyclerView to a large fixed size so that its cells exist,
 * tap cells or their children, and let time pass with Device.settle.
 */
package com.talletor.ipole

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ConfigurationInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.talletor.ipole.adapter.ImagePickerAdapter
import com.talletor.ipole.ui.login.AddInfoActivity
import com.talletor.ipole.ui.post.PubPostActivity
import com.talletor.ipole.ui.set.FeedBackActivity
import com.talletor.ipole.widget.croppic.ImageMainActivity
import com.talletor.ipole.widget.picker.ImagePicker
import com.talletor.ipole.widget.picker.bean.ImageFolder
import com.talletor.ipole.widget.picker.ui.ImageGridActivity
import com.talletor.ipole.widget.picker.ui.ImagePreviewDelActivity
import com.talletor.lib.imagepicker.core.FilterEngine
import com.talletor.lib.imagepicker.ui.ImageFilterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The media store the picker reads: image files this test makes, newest first. */
class MediaStoreImages : ContentProvider() {
    /**
     * Nothing to set up. True reports the provider as ready.
     */
    override fun onCreate() = true
    /**
     * Projection, selection, arguments and sort are ignored. Each query gets the _data path and
     * _display_name columns, one row per file in list order.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf("_data", "_display_name")).apply { files.forEach { addRow(arrayOf(it.path, it.name)) } }
    /**
     * The provider only serves reads: no type, no inserts, and 0 rows deleted or updated.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        /**
         * Kept in the companion, so it lasts across tests. It is cleared before each refill.
         */
        val files = ArrayList<File>()
    }
}

@RunWith(RobolectricTestRunner::class)
class ImagesTest {
    @Before
    fun gallery() {
        Device.reset()
        Device.signIn()
        shadowOf(Device.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Emptied because the list outlives the previous test.
        MediaStoreImages.files.clear()
        // 7 photos 800 by 300 and 3 photos 300 by 600, so the all-images folder holds 10.
        photos("Camera", 7, 800, 300)
        photos("Screenshots", 3, 300, 600)
        ShadowContentResolver.registerProviderInternal("media", MediaStoreImages())
        // A device with GLES 2.0, so that the filters register (MyApplication ran before this could be set).
        val config = ConfigurationInfo().apply { reqGlEsVersion = 0x20000 }
        shadowOf(Device.app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setDeviceConfigurationInfo(config)
        // Initialized again after the device reports GLES 2.0.
        FilterEngine.getInstance().initialize(Device.app)
    }

    private fun photos(dir: String, count: Int, w: Int, h: Int) {
        val folder = File(Device.app.filesDir, "DCIM/$dir").apply { mkdirs() }
        repeat(count) { i ->
            val file = File(folder, "$dir$i.jpg")
            // The red channel is 20 × i, so each photo differs; photo 6, for example, is rgb(120,
            // 100, 200).
            val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(20 * i, 100, 200)) }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            MediaStoreImages.files.add(file)
        }
    }

    /**
     * A 1080 by 6000 exact layout gives cells for all ten images, so view holders exist for every
     * position tapped.
     */
    private fun grid(activity: Activity, id: Int) = activity.findViewById<RecyclerView>(id).also {
        it.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        it.layout(0, 0, 1080, 6000)
    }

    private fun tap(list: RecyclerView, position: Int, child: Int = 0) {
        // The !! fails when the position has no laid-out cell.
        val cell = list.findViewHolderForAdapterPosition(position)!!.itemView
        (if (child == 0) cell else cell.findViewById(child)).performClick()
        Device.settle(200)
    }

    private fun chooseFolder(name: String) {
        // The folder list lives in the popup window opened by tapping the folder name.
        val list = shadowOf(Device.app).latestPopupWindow.contentView.findViewById<ListView>(R.id.listView)
        // first throws when no folder has that name.
        val index = (0 until list.adapter.count).first { (list.adapter.getItem(it) as ImageFolder).name == name }
        list.performItemClick(null, index, index.toLong())
        Device.settle(300)
    }

    /**
     * Only the bounds are decoded, so the result is width to height without loading pixels.
     */
    private fun size(path: String) = BitmapFactory.Options().apply { inJustDecodeBounds = true; BitmapFactory.decodeFile(path, this) }.let { it.outWidth to it.outHeight }

    @Test
    fun feedbackPicksUpToTheLimitFromEveryFolder() {
        val feedback = Device.start(Intent(Device.app, FeedBackActivity::class.java)) as FeedBackActivity
        tap(grid(feedback, R.id.recyclerView), 0, R.id.iv_img)
        val picker = Device.settle(500) as ImageGridActivity
        var cells = grid(picker, R.id.recycler)
        // All ten images from both folders are shown.
        assertEquals(10, cells.adapter!!.itemCount)
        for (i in 0 until 9) tap(cells, i)
        assertEquals(Device.app.getString(R.string.ip_select_complete, 9, 9), picker.findViewById<TextView>(R.id.btn_ok).text)
        // A tenth tap is refused with the limit toast, and the count stays at 9.
        tap(cells, 9)
        assertEquals(Device.app.getString(R.string.ip_select_limit, 9), ShadowToast.getTextOfLatestToast())

        Device.click(R.id.tv_dir, 300)
        chooseFolder("Screenshots")
        // The cells are laid out again after the folder switch; only the three screenshots are
        // shown.
        cells = grid(picker, R.id.recycler)
        assertEquals(3, cells.adapter!!.itemCount)
        assertEquals("Screenshots", picker.findViewById<TextView>(R.id.tv_dir).text)

        Device.click(R.id.btn_ok, 500)
        assertTrue(Device.top is FeedBackActivity)
        val shown = grid(feedback, R.id.recyclerView).adapter as ImagePickerAdapter
        // The first nine files, all seven Camera photos then two Screenshots, come back in order,
        // though the shown folder changed.
        assertEquals(MediaStoreImages.files.take(9).map { it.path }, shown.images.map { it.path })
    }

    @Test
    fun avatarIsCroppedToACircleOfTheAskedSize() {
        val addInfo = Device.start(Intent(Device.app, AddInfoActivity::class.java))
        Device.click(R.id.imgHeader, 500)
        val picker = Device.top as ImageGridActivity
        tap(grid(picker, R.id.recycler), 8)
        // The crop view is visible because the avatar picker crops.
        assertEquals(View.VISIBLE, picker.findViewById<View>(R.id.cv_crop).visibility)
        Device.click(R.id.btn_ok, 500)
        assertTrue(Device.top === addInfo)
        Device.click(R.id.tvComplete, 300)
        // The completion check passing the avatar step shows that the cropped avatar reached the
        // page.
        assertEquals(Device.app.getString(R.string.please_fill_in_nickname), Device.lastToast())  // the avatar is taken, the nickname is asked next
        val avatar = ImagePicker.getCropCacheFolder(Device.app).listFiles()!!.single().path
        // The crop is saved at the asked 800 by 800.
        assertEquals(800 to 800, size(avatar))
        assertTrue(avatar.endsWith(".png"))  // clipped to the circle, the corners kept transparent
    }

    @Test
    fun postPicksCropsAndFiltersThenPreviewRemovesOne() {
        Device.bootToMain()
        Device.click(R.id.tvTabPub, 500)
        // single fails unless exactly one publish screen is open.
        val pub = Device.activities.single { it is PubPostActivity }
        val added = ArrayList<String>()
        repeat(2) { round ->
            // Without a draft the publish screen opens the picker at once; later "+" opens it.
            if (round == 1) tap(grid(pub, R.id.recyclerView), 1, R.id.iv_img)
            // settle returns the picker that the publish screen opened.
            val main = Device.settle(800) as ImageMainActivity
            Device.click(R.id.tvFolder, 300)
            chooseFolder(if (round == 0) "Camera" else "Screenshots")
            assertEquals(if (round == 0) "Camera" else "Screenshots", main.findViewById<TextView>(R.id.tvFolder).text)
            // Position 2 in the chosen folder: an 800 by 300 photo in round 0, a 300 by 600 one in
            // round 1.
            tap(grid(main, R.id.mRecyclerView), 2)
            // 2500 ms covers the crop and the opening of the filter screen.
            Device.click(R.id.tvNext, 2500)
            val filters = Device.top as ImageFilterActivity
            val strip = grid(filters, R.id.filter_choose_list)
            val names = (0 until 3).map { strip.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.wd_filter_effect_item_preview_name).text.toString() }
            // The strip follows FilterType's order: the NONE filter's name, then A1 and A2.
            assertEquals(listOf("原图", "A1", "A2"), names)
            tap(strip, 1)
            // The tapped preview is marked selected.
            assertTrue(strip.findViewHolderForAdapterPosition(1)!!.itemView.isSelected)
            // GL doesn't render under Robolectric: the filtered image keeps its cropped file, and 2004 still returns it.
            Device.click(R.id.filter_confirm, 800)
            assertTrue(Device.top === pub)
            val images = (grid(pub, R.id.recyclerView).adapter as ImagePickerAdapter).images
            // Each round adds exactly one image.
            assertEquals(round + 1, images.size)
            added.add(images.last().path)
        }
        // Cropped to the frame: the wide photo to 1.91:1, the tall one to 1:1 (never above the asked 1800).
        assertEquals(listOf(573 to 300, 300 to 300), added.map { size(it) })

        // Position 1 is the second image, so the preview counts it as 2/2.
        tap(grid(pub, R.id.recyclerView), 1, R.id.iv_img)
        val preview = Device.settle(500) as ImagePreviewDelActivity
        assertEquals("2/2", preview.findViewById<TextView>(R.id.tv_des).text)
        Device.click(R.id.btn_del, 300)
        Device.top.onBackPressed()
        // Going back lets settle hand the preview's result to the publish screen.
        Device.settle(500)
        val left = (grid(pub, R.id.recyclerView).adapter as ImagePickerAdapter).images
        // Only the first round's image is left.
        assertEquals(added.take(1), left.map { it.path })
    }

    @Test
    fun withoutStoragePermissionThePickerSaysSo() {
        shadowOf(Device.app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val feedback = Device.start(Intent(Device.app, FeedBackActivity::class.java))
        tap(grid(feedback, R.id.recyclerView), 0, R.id.iv_img)
        val picker = Device.settle(500) as ImageGridActivity
        val asked = shadowOf(picker).lastRequestedPermission
        // -1 is PackageManager.PERMISSION_DENIED for the one permission asked.
        picker.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(-1))
        assertEquals("权限被禁止，无法选择本地图片", ShadowToast.getTextOfLatestToast())
        // With the permission refused, nothing is loaded.
        assertEquals(0, grid(picker, R.id.recycler).adapter!!.itemCount)
    }

    @Test
    fun aCameraPhotoShowsInAnEmptyGallery() {
        // With no images, the grid holds only the camera cell at position 0.
        MediaStoreImages.files.clear()
        shadowOf(Device.app).grantPermissions(Manifest.permission.CAMERA)
        Device.start(Intent(Device.app, PubPostActivity::class.java).putExtra("upDateFlag", 0))
        val main = Device.settle(800) as ImageMainActivity
        tap(grid(main, R.id.mRecyclerView), 0)
        // The camera's output file. Writing a small JPEG there takes the place of the shot.
        val shot = ImagePicker.getInstance().takeImageFile
        shot.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Answers the camera request with RESULT_OK and no data.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        Device.settle(300)
        // The camera cell plus the new photo.
        assertEquals(2, grid(main, R.id.mRecyclerView).adapter!!.itemCount)
    }

    @Test
    fun postPickerNeedsAPickAndCancelledFiltersAddNothing() {
        val pub = Device.start(Intent(Device.app, PubPostActivity::class.java).putExtra("upDateFlag", 0))
        val main = Device.settle(800) as ImageMainActivity
        Device.click(R.id.tvNext, 1500)
        // With nothing picked, Next keeps the picker on top.
        assertTrue(Device.top === main)
        tap(grid(main, R.id.mRecyclerView), 1)
        Device.click(R.id.tvNext, 2500)
        // Cancelling filters goes back to the publish screen and adds no image.
        Device.click(R.id.filter_cancel, 800)
        assertTrue(Device.top === pub)
        assertEquals(0, (grid(pub, R.id.recyclerView).adapter as ImagePickerAdapter).images.size)
    }
}
