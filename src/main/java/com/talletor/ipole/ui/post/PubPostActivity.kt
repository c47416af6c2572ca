/*
 * Builds a post from picked images, a text body with @mentions and #tags, and a tag strip, then
 * passes them to the presenter to publish or update. initView reads the mode flag, the post to
 * edit and any preset tags from the intent, and initData can restore a local draft before it
 * builds the image grid. Image, tag and user pickers are started for results, and onActivityResult
 * merges what they return into selImageList, tags and the text field. Leaving a new post offers to
 * save or drop a draft through the presenter. Two nested callbacks confirm removal of a tag or a
 * mentioned user.
 */
package com.talletor.ipole.ui.post

import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.RelativeLayout
import com.talletor.base.ext.replaceText
import com.talletor.ipole.R
import com.talletor.ipole.adapter.ImagePickerAdapter
import com.talletor.ipole.base.BaseActivity
import com.talletor.ipole.bean.AtUserBean
import com.talletor.ipole.bean.EventRefresh
import com.talletor.ipole.bean.Post
import com.talletor.ipole.bean.PubPostBean
import com.talletor.ipole.bean.PubPostData
import com.talletor.ipole.bean.Tags
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.listener.ResultCallback
import com.talletor.ipole.presenter.PostPublishPresenter
import com.talletor.ipole.ui.post.view.AddPostView
import com.talletor.ipole.ui.tags.LabelActivity
import com.talletor.ipole.ui.tags.TagSelectActivity
import com.talletor.ipole.utils.DialogBuilder
import com.talletor.ipole.utils.ScreenUtils
import com.talletor.ipole.widget.croppic.ImageMainActivity
import com.talletor.ipole.widget.mention.MentionInputListener
import com.talletor.ipole.widget.picker.ImagePicker
import com.talletor.ipole.widget.picker.bean.ImageItem
import com.talletor.ipole.widget.picker.ui.ImagePreviewDelActivity
import com.talletor.ipole.widget.picker.view.CropImageView
import kotlinx.android.synthetic.main.activity_pub_post.*
import org.greenrobot.eventbus.EventBus
import java.io.Serializable
import java.util.ArrayList
import java.util.Collections

/**
 * 发布动态
 */
class PubPostActivity : BaseActivity<AddPostView, PostPublishPresenter>(), ImagePickerAdapter.OnItemClickListener, AddPostView {
    /**
     * Grid adapter, null until setAdapter runs, so the ?. calls made before then do nothing.
     */
    private var recyAdapter: ImagePickerAdapter? = null
    /**
     * Selected images: given to the adapter when it is built and handed back to it after each
     * change. Drag code treats position selImageList.size as the add slot after the last image.
     */
    private var selImageList: ArrayList<ImageItem> = arrayListOf()
    /**
     * Used both as the adapter's limit and as the picker's select limit.
     */
    private val maxImgCount = 9//允许选择图片最大数
    /**
     * When true and the mode is 0 or 2, initView shows the step-by-step guide overlay instead of
     * checking the draft.
     */
    private var firstInstall2 = false
    /**
     * Made non-null by resetTags in initView; replaced by tag picker results, sent as names on
     * publish and saved in the draft.
     */
    var tags: ArrayList<Tags>? = null
    /**
     * Read by setAt and AtUserRemoveCallback; users picked from results are written into the text
     * field, not into this list.
     */
    var atDatas: ArrayList<AtUserBean>? = null//选择的@共他人
    /**
     * Defaults to 1 when the intent has no value. 0 and 2 both get the guide or draft check in
     * initView and open the detail page after success; only 1 prefills from postInfo; tvBack runs
     * the draft prompt only for 0.
     */
    private var upDateFlag = 1//0:发布 1：修改
    /**
     * Post being edited: prefills text and images when the flag is 1, and is always passed to
     * publish.
     */
    private var postInfo: Post? = null
    /**
     * Guide dialog, created at most once and dismissed in onDestroy.
     */
    var dialog: DialogBuilder?= null

    /**
     * 初始化presenter
     */
    override fun loadPresenter(): PostPublishPresenter {
        return PostPublishPresenter()
    }

    /**
     * Steps run in order: read extras, check login, prefill an edited post, load preset tags, then
     * show the guide or check the draft.
     */
    override fun initView() {

        val intent1 = intent?.getBooleanExtra("firstInstall2", false) ?: false
        firstInstall2 = intent1
        upDateFlag = intent?.getIntExtra("upDateFlag", 1) ?: 1
        postInfo = intent?.getParcelableExtra("postInfo") as Post?

        if (null != mPresenter) {
            // finish does not return, so the rest of initView still runs on this pass even when
            // the user is not logged in.
            if (!mPresenter!!.isLogin(true)) {
                finish()
            }
        }

        tvBarTitle.text = getString(R.string.release_dynamics)

        // This local shadows the field; the field is reached as this.tags below.
        val tags = intent?.getSerializableExtra("tags") as ArrayList<Tags>?

        selImageList = arrayListOf()
        //修改帖子
        if (upDateFlag == 1 && null != postInfo) {
            val content = postInfo?.desc ?: ""
            etContent.setText(content)

            if (null != postInfo) {
                val headPictures = postInfo?.headPictures

                headPictures?.run {
                    for (tag in this) {
                        val item = ImageItem()
                        // A null path is stored as an empty string.
                        item.path = tag.path ?: ""
                        selImageList.add(item)
                    }
                }
            }
        }

        // With prefilled images the publish button starts fully opaque; with none it starts
        // dimmed.
        enablePub()

        // Makes the field an empty non-null list, so the addAll on this.tags below takes effect.
        resetTags()
        if (tags != null) {
            this.tags?.addAll(tags)
            setTags()
        }

        // Modes other than 0 and 2 do nothing here; those two show either the guide or the draft
        // check.
        if (upDateFlag != 0 && upDateFlag != 2) {
        } else {
            if (firstInstall2) {
                // statusBarColor exists only from API 21, so older devices keep their bar color.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    val window: Window = window
                    window.statusBarColor = ContextCompat.getColor(getContext0(), R.color.c_CC000000)
                }
                // The stub holds the guide overlay; prompts advance by taps from the first to the
                // second to the third, and then the dialog.
                val inflate = viewStubPub.inflate()

                val relInvite = inflate.findViewById<RelativeLayout>(R.id.relInvite)
                val imgPrompt1 = inflate.findViewById<ImageView>(R.id.imgPrompt1)
                val imgPrompt2 = inflate.findViewById<ImageView>(R.id.imgPrompt2)
                val imgPrompt3 = inflate.findViewById<ImageView>(R.id.imgPrompt3)

                imgPrompt1.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        imgPrompt1.visibility = View.GONE
                        imgPrompt2.visibility = View.VISIBLE

                        // Places the second prompt relative to where tvSelectLabel sits on screen.
                        val location = IntArray(2)
                        tvSelectLabel.getLocationOnScreen(location)

                        val w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                        val h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)

                        imgPrompt2.measure(w, h)

                        val marginLayoutParams = ViewGroup.MarginLayoutParams(imgPrompt2.layoutParams)
                        // Example: label top at y = 1200 and prompt height 300 give topMargin =
                        // 1200 − 234 = 966, so the lower 22% of the prompt overlaps the label's
                        // top edge.
                        marginLayoutParams.topMargin = (location[1] - ((imgPrompt2.measuredHeight * 7.8) / 10)).toInt()

                        // Wraps the margin params in RelativeLayout params so the new top margin
                        // is kept when applied.
                        val relativeLayout = RelativeLayout.LayoutParams(marginLayoutParams)
                        imgPrompt2.layoutParams = relativeLayout
                    }
                })

                imgPrompt2.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        imgPrompt2.visibility = View.GONE
                        imgPrompt3.visibility = View.VISIBLE
                    }
                })

                imgPrompt3.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {

                        // Clears the saved draft once the guide ends.
                        mPresenter?.clearDraft()

                        imgPrompt3.visibility = View.GONE
                        relInvite.visibility = View.GONE

                        // Built only once; the third prompt is hidden right after, so it cannot be
                        // tapped again.
                        if (null == dialog) {
                            dialog = DialogBuilder(getContext0())
                                    .setLayoutRes(R.layout.dialog_prohibit)
                                    .setSize(R.dimen.dp293, R.dimen.dp345)
                                    .setDimAmount(0.5f)
                                    .setClickListener(object : View.OnClickListener {
                                        // Both imgClose and tvRight clear the draft again and turn
                                        // the status bar back to white after the dark guide color.
                                        override fun onClick(v: View) {
                                            mPresenter?.clearDraft()
                                            barToWhite()
                                        }
                                    }, R.id.imgClose, R.id.tvRight)
                                    .show()
                        }
                    }
                })
            } else {
                //判断是否需要跳转相册
                mPresenter?.loadLocalDraft(object : KeyWordListener<PubPostData> {
                    // With no saved record, the image picker opens at once.
                    override fun accept(data: PubPostData) {
                        if (!data.record) {
                            toSelectPic()
                        }
                    }
                })
            }
        }
    }

    /**
     * Dims the publish button to 40% while no image is chosen.
     */
    private fun enablePub() {
        //未选图片时置灰
        if (selImageList.isEmpty()) {
            tvPublish.alpha = 0.4f
        } else {
            tvPublish.alpha = 1f
        }
    }

    /**
     * Undoes the dark status bar set for the guide; has no effect below API 21.
     */
    internal fun barToWhite() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window: Window = window
            window.statusBarColor = ContextCompat.getColor(getContext0(), R.color.c_white)
        }
    }

    /**
     * In mode 0 the adapter is built only inside the draft callback, after restored images are in
     * selImageList; other modes build it at once.
     */
    override fun initData() {
        if (upDateFlag == 0) {
            //恢复缓存
            mPresenter?.loadLocalDraft(object : KeyWordListener<PubPostData> {
                override fun accept(data: PubPostData) {
                    if (data.record) {
                        // Only non-empty saved lists replace what is already loaded, while the
                        // saved text is always set when a record exists.
                        if (!data.selImageList.isNullOrEmpty()) {
                            selImageList.clear()
                            selImageList.addAll(data.selImageList)
                            enablePub()
                        }
                        if (!data.tags.isNullOrEmpty()) {
                            tags?.clear()
                            tags?.addAll(data.tags)
                            setTags()
                        }
                        etContent.setText(data.desc)
                    }
                    // Runs whether or not a record was found, so the grid is always built in mode
                    // 0.
                    setAdapter()
                }
            })
        } else {
            setAdapter()
        }
    }

    private var itemTouchHelper:ItemTouchHelper? = null
    /**
     * 创建recyclerView的适配器
     */
    private fun setAdapter() {
        // Lets a long press drag images around the grid; swiping is off.
        itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.Callback() {
            //设置拖动的方向,不需要就不写
            override fun getMovementFlags(p0: RecyclerView, p1: RecyclerView.ViewHolder): Int {
                //设置上下左右拖动
                val dragFlag: Int = ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
                //如果长按的位置==图片列表长度也就是加号的位置，就不需要改变，返回0即可
                if (p1!!.layoutPosition == selImageList.size) {
                    return 0
                }
                //否则返回前面拼接好的改变方向的Flag
                return ItemTouchHelper.Callback.makeMovementFlags(dragFlag, 0)
            }

            //如果上下两个的位置，一个是点击的位置，一个是经过的位置，一个是加号的位置，那么就不需要互换
            override fun onMove(p0: RecyclerView, p1: RecyclerView.ViewHolder, p2: RecyclerView.ViewHolder): Boolean {
                val targetPosition = p2?.adapterPosition!!
                val fromPosition = p1!!.adapterPosition
                // A move that starts or ends on the add slot swaps nothing.
                if (p1.layoutPosition == selImageList.size || targetPosition == selImageList.size) {
                    return true
                }
                //否则就直接换位置，但是数据源没有改变，后面这里会处理
                if (fromPosition < targetPosition) {
                    for (i in fromPosition until targetPosition) {
                        Collections.swap(recyAdapter?.datas, i, i + 1)
                    }
                } else {
                    for (i in fromPosition downTo targetPosition + 1) {
                        Collections.swap(recyAdapter?.datas, i, i - 1)
                    }
                }
                //用适配器中的图片更新数据源
                if (recyAdapter != null && recyAdapter!!.datas.isNotEmpty()) {
                    for (i in 0 until recyAdapter?.datas!!.size - 1) {
                        selImageList.clear()
                        selImageList.addAll(recyAdapter!!.images)
                    }
                }
                //适配器去移动这两个图片
                recyAdapter?.notifyItemMoved(fromPosition, targetPosition)
                return false
            }

            //如果滑动的时候，我们这里是不需要的
            override fun onSwiped(p0: RecyclerView.ViewHolder, p1: Int) {
            }

            //是否是长按才可以拖动
            override fun isLongPressDragEnabled(): Boolean {
                return true
            }

            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder);
                // After the drop, a full refresh rebinds every cell to its new position.
                recyAdapter?.notifyDataSetChanged();
            }

        })
        itemTouchHelper!!.attachToRecyclerView(recyclerView)

        // The adapter gets the same selImageList instance and the max count.
        recyAdapter = ImagePickerAdapter(this, selImageList, maxImgCount)
        recyAdapter?.setOnItemClickListener(this)
        // Three images per row.
        recyclerView.layoutManager = GridLayoutManager(this, 3)
        recyclerView.setHasFixedSize(true)
        // Keeps the grid from taking focus.
        recyclerView.isFocusable = false
        recyclerView.isFocusableInTouchMode = false
        recyclerView.adapter = recyAdapter
    }

    /**
     * 设置监听
     */
    override fun initListener() {
        tvBack.setOnClickListener(this)
        tvTagUser.setOnClickListener(this)
        tvSelectLabel.setOnClickListener(this)
        tvPublish.setOnClickListener(this)

        // Typing @ opens the user picker and # opens the tag picker, both with request code 1;
        // current mentions or tags are passed so the picker knows what is already chosen.
        etContent.setOnMentionInputListener(object : MentionInputListener {
            override fun onMentionTrigger(text: String) {
                if (text == "@") {
                    etContent.replaceText("")

                    val ret = etContent.getMentionList("@", true)
                    val intent = Intent(getContext0(), LabelActivity::class.java)
                    intent.putExtra("selUserNames", ret)
                    startActivityForResult(intent, 1)
                } else if (text == "#") {
                    etContent.replaceText("")
                    val it = Intent(getContext0(), TagSelectActivity::class.java)
                    it.putExtra("flagType", 1)
                    it.putParcelableArrayListExtra("tagsSelected", this@PubPostActivity.tags)
                    startActivityForResult(it, 1);
                }
            }
        })

        addLimitAndFilter(etContent, 245)
    }

    /**
     * Results are dispatched by result code, not request code, so codes 1 and 2 used here lead to
     * the same handling.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvBack -> {
                // Only a new post goes through the keep-draft prompt; the other modes just close.
                if (upDateFlag == 0) {
                    previousPage()
                } else {
                    finish()
                }
            }
            R.id.tvTagUser -> {
                val ret = etContent.getMentionList("@", true)
                val intent = Intent(getContext0(), LabelActivity::class.java)
                intent.putExtra("selUserNames", ret)
                startActivityForResult(intent, 2)
            }
            R.id.tvSelectLabel -> {
                val it = Intent(getContext0(), TagSelectActivity::class.java)
                it.putExtra("flagType", 1)
                it.putParcelableArrayListExtra("tagsSelected", this@PubPostActivity.tags)
                startActivityForResult(it, 2);
            }
            R.id.tvPublish -> {
                // Sends the @ mention list, tag names, images, raw text, mode and edited post to
                // the presenter.
                val ret = etContent.getMentionList("@", true)

                val text = etContent.text
                val txContent = text.toString()

                val tagsNames = arrayListOf<String>()

                tags?.run {
                    for (itm in this) {
                        val n = itm.name
                        // Tags with a null or empty name are left out.
                        if (!n.isNullOrEmpty()) {
                            tagsNames.add(n!!)
                        }
                    }
                }

                mPresenter?.publish(ret, tagsNames, selImageList, txContent, upDateFlag, postInfo);
            }
        }
    }

    /**
     * 添加或修改帖子成功
     */
    override fun addPost(bean: PubPostBean?) {
        // Called after a publish or update succeeds.
        val id = bean?.postId

        val postRefreshData = "refreshPost"

        // Broadcasts a refresh event with key "refreshPost" so listening screens reload posts.
        val flag = EventRefresh(1, postRefreshData, "新增与修改帖子")
        EventBus.getDefault().post(flag)

        // Modes 0 and 2 open the new post's detail page; with no postId only finish runs.
        if (upDateFlag == 0 || upDateFlag == 2) {
            id?.run {
                val intent = Intent(getActivity0() as Context, PostDetailActivity::class.java)
                intent.putExtra("postId", this)
                startActivity(intent)
            }
        }

        finish()
    }

    /**
     *  RecyclerView  的item点击事件
     */
    override fun onItemClick(view: View?, position: Int) {
        when (view?.id) {
        //加号
            R.id.iv_img -> {
                if (position == -1) {
                    toSelectPic()
                } else {
                    val intent = Intent(this, ImagePreviewDelActivity::class.java)
                    // The preview returns with result code 1005 for request code 101.
                    intent.putExtra("extra_image_items", selImageList as Serializable)
                    intent.putExtra("selected_image_position", position)
                    intent.putExtra("extra_from_items", true)
                    startActivityForResult(intent, 101)
                }
            }
            R.id.imgDel -> {
                val size = selImageList.size

                // The bounds check keeps removeAt from failing on a stale position.
                if (size > 0 && position < size) {
                    selImageList.removeAt(position)
                    // Hands the shortened list back to the adapter before the publish button is
                    // re-dimmed if empty.
                    recyAdapter?.images = selImageList
                    enablePub()
                }
            }
        }
    }

    /**
     * 选图
     */
    private fun toSelectPic() {
        // Crop box is a square as wide as the screen; the cropped output is 1800 × 1800.
        val width = ScreenUtils.getScreenWidth()
        val w = 1800
        val h = 1800

        val imagePicker = ImagePicker.getInstance()
        imagePicker.setMultiMode(false)
        imagePicker.setStyle(CropImageView.Style.RECTANGLE)
        imagePicker.setCrop(true)
        imagePicker.setFocusWidth(width)
        imagePicker.setFocusHeight(width)
        imagePicker.setOutPutX(w)
        imagePicker.setOutPutY(h)

        val pickerInstance = ImagePicker.getInstance()
        pickerInstance.setSelectLimit(maxImgCount)

        val intent = Intent(getActivity0() as Context, ImageMainActivity::class.java)
        // Passes the current selection so the picker starts from it; it returns with result code
        // 1004 for request code 100.
        intent.putExtra("IMAGES", selImageList as Serializable)
        startActivityForResult(intent, 100)
    }

    /**
     *  监听activity返回
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 1004 brings picked images, 1005 edited preview images, 1 chosen tags and 2 chosen users.
        if (resultCode == 1004) {
            //添加图片返回
            if (data != null && requestCode == 100) {
                val images = data.getSerializableExtra("extra_result_items")

                images?.run {
                    selImageList.clear()
                    // The returned images replace the current list entirely.
                    selImageList.addAll(this as ArrayList<ImageItem>)
                    recyAdapter?.images = selImageList
                    tvPublish.alpha = 1f
                }
            }
        } else if (resultCode == 1005) {
            //预览图片返回
            if (data != null && requestCode == 101) {
                val images = data.getSerializableExtra("extra_image_items")

                images?.run {
                    selImageList.clear()
                    selImageList.addAll(this as ArrayList<ImageItem>)
                    recyAdapter?.images = selImageList
                }
            }
        }

        // Tags are replaced only when the result holds at least one tag; an empty result keeps the
        // current ones.
        if (resultCode == 1) {
            val newTag = data?.getParcelableArrayListExtra<Tags>("tagsSelected")

            if (!newTag.isNullOrEmpty()) {
                resetTags()
                tags?.addAll(newTag)
                setTags()
            }
        } else if (resultCode == 2) {
            val atDatas = data?.getParcelableArrayListExtra<AtUserBean>("atUser")
            // With no users nothing changes.
            if (atDatas.isNullOrEmpty()) {
                return
            }
            val i = atDatas.size

            var j = 0
            while (j < i) {
                val atDatum = atDatas[j]
                // Each user with a non-empty name is inserted with the @ prefix, in order; two
                // users give two insertions.
                val userName = atDatum?.userName ?: ""

                if (userName.isNotEmpty()) {
                    etContent.setText(userName, "@")
                }
                j++
            }
        }
    }

    /**
     * Shows the tags in the strip; tapping one goes through TagRemoveCallback.
     */
    internal fun setTags() {
        if (null == tags) {
            return
        }
        stvTagsSelected_post.setTagData(tags!!,TagRemoveCallback(this))
    }

    /**
     * Keeps the same list instance when one exists, so references to it stay valid.
     */
    private fun resetTags(){
        if(null == tags){
            tags = ArrayList()
        }else{
            tags?.clear()
        }
    }

    /**
     * Shows the mentioned users in their strip; tapping one goes through AtUserRemoveCallback.
     */
    internal fun setAt() {
        if (null == atDatas) {
            return
        }
        stAt.setTagData(atDatas!!,AtUserRemoveCallback(this))
    }

    override fun onBackPressed() {
        // Leaving an edit must not touch the new-post draft, so it closes like tvBack does.
        if (upDateFlag == 1) finish() else previousPage()
    }

    /**
     * 返回上一页
     */
     private fun previousPage() {
        // With no text, no tags and no images, the cache is cleared and the screen closes without
        // asking.
        val text = etContent.text
        val content = text.toString()

        // If tags were null, size == 0 is false and the dialog is shown; initView normally makes
        // tags non-null.
        if (content.isEmpty() && tags?.size == 0 && selImageList.size == 0) {
            clearPub()
            return
        }

        val title = getString(R.string.whether_to_keep)
        val info = getString(R.string.whether_to_keep_info)
        val negativeText = getString(R.string.not_retained)
        val positiveText = getString(R.string.retain)

        DialogBuilder(getContext0())
                .setLayoutRes(R.layout.dialog_take_black)
                .setSize(R.dimen.dp293, R.dimen.dp179)
                .setText(R.id.tvTips, title)
                .setText(R.id.tvContent, info)
                .setText(R.id.tvLeft, negativeText)
                .setText(R.id.tvRight, positiveText)
                .setDimAmount(0.5f)
                .setClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        when (v.id) {
                            R.id.tvLeft -> {
                                //不保留
                                clearPub()
                            }
                            R.id.tvRight -> {
                                // Saves images, tags and text as a draft and closes only once the
                                // presenter reports back.
                                mPresenter?.saveDraft(true, selImageList, tags, content, object : KeyWordListener<Boolean> {
                                    override fun accept(data: Boolean) {
                                        finish()
                                    }
                                })
                            }
                        }
                    }
                }, R.id.tvLeft, R.id.tvRight)
                .show()
    }

    /**
     * Closes only after the presenter has cleared the cached draft.
     */
    private fun clearPub() {
        mPresenter?.clearCacheThen(object : KeyWordListener<Boolean> {
            override fun accept(data: Boolean) {
                finish()
            }
        })
    }

    override fun onDestroy() {
        // Dismisses the guide dialog before the activity goes away, so its window is not left
        // attached.
        dialog?.reset()?.dismiss()
        super.onDestroy()
    }

    override fun layoutResID(): Int {
        return R.layout.activity_pub_post
    }

    /**
     * Casts the tapped item to AtUserBean and matches it by userId; the index is not used for
     * removal.
     */
    class AtUserRemoveCallback(val activity: PubPostActivity): ResultCallback<Any> {
        override fun callBack(index: Int, any: Any?) {
            val data = any as AtUserBean
            confirmRemoveAt(index, data)
        }

        fun confirmRemoveAt(index: Int, data: AtUserBean) {
            if (activity.atDatas != null) {
                val title = activity.getString(R.string.prompt)
                val content = activity.getString(R.string.confirm_removal)
                activity.showDialog(title,content, object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        val list = activity.atDatas
                        list?.run{
                            // Expects the list still to hold an entry with that userId; the first
                            // match is removed and the strip redrawn.
                            val result = list.filter {
                                it.userId == data.userId
                            }
                            list.remove(result[0])
                            activity.setAt()
                        }
                    }
                })
            }
        }
    }

    /**
     * Casts the tapped item to Tags and matches it by id; the index is not used for removal.
     */
    class TagRemoveCallback(val activity: PubPostActivity): ResultCallback<Any> {
        override fun callBack(index: Int, any: Any?) {
            val data = any as Tags
            confirmRemoveTag(index,data)
        }

        fun confirmRemoveTag(index: Int, data: Tags) {
            if(activity.tags != null){
                // The prompt names the tag with a # prefix, e.g. "#travel"; a null name shows just
                // "#".
                val n = "#${data.name?:""}"
                val title = activity.getString(R.string.prompt)
                val content = activity.getString(R.string.confirm_removal1,n)

                activity.showDialog(title,content,object :View.OnClickListener{
                    override fun onClick(v: View?) {
                        val list = activity.tags
                        list?.run{
                            // Expects the list still to hold a tag with that id; the first match
                            // is removed and the strip redrawn.
                            val result = list.filter {
                                it.id == data.id
                            }
                            list.remove(result[0])
                            activity.setTags()
                        }
                    }
                })
            }
        }
    }
}
