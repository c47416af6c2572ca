/*
 * Edits the signed-in user's profile. initData fills the form from a UserInfoBean passed in the
 * launch intent, and onClick opens pickers for the avatar, gender and tags. The complete button
 * copies the trimmed field values back into the shared UserDetail and sends them, along with
 * headPic and tags, to the presenter. Picker results come back through onActivityResult, which
 * updates headPic or the tags list; setTags then redraws that list. When backData receives
 * "updateUser", an EventRefresh is posted on the default EventBus and the screen closes.
 */
package com.talletor.ipole.ui.userinfo

import android.content.Intent
import android.text.InputType
import android.view.View
import android.widget.AdapterView
import com.talletor.ipole.R
import com.talletor.ipole.base.BaseActivity
import com.talletor.ipole.bean.EventRefresh
import com.talletor.ipole.bean.Tags
import com.talletor.ipole.bean.UserDetail
import com.talletor.ipole.bean.UserInfoBean
import com.talletor.ipole.listener.ResultCallback
import com.talletor.ipole.presenter.UserEditPresenter
import com.talletor.ipole.ui.tags.TagSelectActivity
import com.talletor.ipole.ui.userinfo.view.UserHomePageView
import com.talletor.ipole.utils.GlideUtils
import com.talletor.ipole.utils.InputFilters
import com.talletor.ipole.utils.SelectDialog
import com.talletor.ipole.widget.FlexboxLayoutShowTag
import com.talletor.ipole.widget.ext.EditTextExt
import com.talletor.ipole.widget.picker.bean.ImageItem
import com.talletor.ipole.widget.picker.ui.ImageGridActivity
import com.talletor.ipole.widget.picker.view.CropImageView
import com.talletor.ipole.widget.picker.ImagePicker
import kotlinx.android.synthetic.main.activity_user_update.*
import org.greenrobot.eventbus.EventBus
import java.io.Serializable

class UserUpdateActivity : BaseActivity<UserHomePageView, UserEditPresenter>() {

    /**
     * Points at the object inside userInfo, so edits here also change the bean. Both are null when
     * the extra is missing, and every user?. write is then skipped.
     */
    private var user: UserDetail? = null
    private var userInfo: UserInfoBean? = null
    //过滤特殊字符
    private val filterEmojiUtil = InputFilters()
    /**
     * Path of a newly picked avatar; it is only assigned once an image comes back from the grid.
     */
    private var headPic = ""
    /**
     * Null until tags arrive from the intent or the tag picker. resetTags creates the list on
     * demand, and setTags does nothing while it is null.
     */
    var tags: ArrayList<Tags>? = null

    override fun layoutResID(): Int {
        return R.layout.activity_user_update
    }

    override fun loadPresenter(): UserEditPresenter {
        return UserEditPresenter()
    }

    override fun initView() {
        tvBarTitle.text = getString(R.string.edit_profile)

        tvRight.text = getString(R.string.complete)
        filterEmojiUtil.setInputFilters(etWebsiteLink)
        etWebsiteLink.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT
        addLimitAndFilter(etNickname, 16, getString(R.string.input_words_info))
        EditTextExt.inputNotNull(
            etNickname,
            getString(R.string.not_input_info),
            true
        )
    }

    override fun initData() {
        // Returns null when the extra is absent; every field below then falls back to an empty
        // string.
        userInfo = intent.getParcelableExtra("userInfo")
        user = userInfo?.user

        GlideUtils.loadImageWithPlaceholder(
            getContext0(),
            user?.headPic,
            R.mipmap.header,
            pImgHeader
        )

        etNickname.setText(user?.name ?: "")
        // Puts the cursor after the last character of the loaded name.
        etNickname.setSelection(etNickname.length())
        etPersonalProfile.setText(user?.description ?: "")
        etWebsiteLink.setText(user?.url ?: "")
        // Stored codes are 0 male, 1 female and 2 unspecified. A null or any other value leaves
        // the label blank.
        when (user?.sex) {
            0 -> {
                tvGender.text = getString(R.string.male)
            }
            1 -> {
                tvGender.text = getString(R.string.female)
            }
            2 -> {
                tvGender.text = getString(R.string.unspecified)
            }
            else -> tvGender.text = ""
        }
        etTelephone.setText(user?.mobile ?: "")
        etEmail.setText(user?.email ?: "")
        if (userInfo?.tags != null) {
            resetTags()
            // addAll copies references, so marking these as selected also marks the Tags objects
            // held in userInfo.tags.
            tags?.addAll(userInfo?.tags!!)
            tags?.let { tagList ->
                for (i in tagList) {
                    i.selected = true
                }
            }
        }
        // Runs even when the intent had no tags; setTags returns early while tags is null.
        setTags()

    }

    override fun initListener() {
        tvBack.setOnClickListener(this)
        tvRight.setOnClickListener(this)
        llGender.setOnClickListener(this)
        llSelectTag.setOnClickListener(this)
        pImgHeader.setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.tvBack -> {
                this@UserUpdateActivity.finish()
            }
            R.id.pImgHeader -> {
                val imagePicker = ImagePicker.getInstance()
                // The picker settings are written before each launch: single select, no camera,
                // circular crop, with 800x800 focus and output sizes.
                imagePicker.isShowCamera = false
                imagePicker.isMultiMode = false
                imagePicker.style = CropImageView.Style.CIRCLE
                imagePicker.isCrop = true
                imagePicker.focusWidth = 800
                imagePicker.focusHeight = 800
                imagePicker.outPutX = 800
                imagePicker.outPutY = 800
                // Request code 100 is the only one accepted with result code 1004 in
                // onActivityResult.
                this.startActivityForResult(
                    Intent(
                        getContext0(),
                        ImageGridActivity::class.java
                    ), 100
                )
            }
            R.id.tvRight -> {
                val nickName = etNickname.text.toString().trim()
                val profile = etPersonalProfile.text.toString().trim()
                val website = etWebsiteLink.text.toString().trim()
                val telephone = etTelephone.text.toString().trim()
                val email = etEmail.text.toString().trim()
                // The fields are written into user before the call. nickName is also passed on its
                // own, so it reaches the presenter even when user is null.
                user?.name = nickName
                user?.description = profile
                user?.url = website
                user?.mobile = telephone
                user?.email = email
                mPresenter?.updateUserDetail("updateUser", nickName, headPic, user, tags)
            }
            R.id.llGender -> {
                val sexList = ArrayList<String>()
                sexList.add(getString(R.string.unspecified))
                sexList.add(getString(R.string.male))
                sexList.add(getString(R.string.female))
                showDialog(object : SelectDialog.ItemSelectListener {
                    override fun onItemPicked(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                        // List position maps to the sex code: 0 stores 2, 1 stores 0 and 2 stores
                        // 1. For example, picking "female" at position 2 stores 1, which initData
                        // later shows as female again.
                        when (position) {
                            0 -> {
                                user?.sex = 2
                                tvGender.text = getString(R.string.unspecified)
                            }
                            1 -> {
                                user?.sex = 0
                                tvGender.text = getString(R.string.male)
                            }
                            2 -> {
                                user?.sex = 1
                                tvGender.text = getString(R.string.female)
                            }
                        }
                    }
                }, sexList)
            }

            R.id.llSelectTag ->{
                val intent = Intent(getContext0(), TagSelectActivity::class.java)
                // tags may be null here, so the extra can be null; ArrayList itself is
                // Serializable.
                intent.putExtra("tagsSelected", tags as Serializable?)
                // The result is matched by resultCode 1 alone; onActivityResult does not check
                // request code 1.
                startActivityForResult(intent, 1)
            }
        }
    }

    override fun <T> backData(method_type: String, t: T) {
        when (method_type) {
            "updateUser" -> {
                // The refresh event is posted before finish so listeners update their user info
                // while this screen closes.
                EventBus.getDefault().post(EventRefresh(1, "refreshUserInfo", "用户信息变更"))
                finish()
            }

        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A returned empty list leaves the current tags unchanged, as do a missing list or missing
        // data.
        if (resultCode == 1) {
            val list = data?.getParcelableArrayListExtra<Tags>("tagsSelected")
            list?.let { tagsList ->
                if (tagsList.isNotEmpty()) {
                    resetTags()
                    tags?.addAll(tagsList)
                    setTags()
                }
            }
        }

        if (resultCode == 1004) {
            // Result code 1004 is only accepted for request 100 with non-null data.
            if (data == null || requestCode != 100) return
            val images = data.getSerializableExtra("extra_result_items") as ArrayList<ImageItem>?
            images?.let {
                // Only the first selected item is used, matching the single-select mode set before
                // launch.
                headPic = it[0].path
                GlideUtils.loadImageWithPlaceholder(
                    getContext0(),
                    headPic,
                    R.mipmap.info_head,
                    pImgHeader
                )
            }
        } else if (resultCode == 1005) {
            // Result code 1005 is only honoured for request code 101 and is handled the same way
            // as 1004.
            if (data == null || requestCode != 101) return
            val images = data.getSerializableExtra("extra_result_items") as ArrayList<ImageItem>?
            images?.let {
                headPic = it[0].path
                GlideUtils.loadImageWithPlaceholder(
                    getContext0(),
                    headPic,
                    R.mipmap.info_head,
                    pImgHeader
                )
            }
        }
    }

    fun setTags(){
        if (tags == null) return
        // Passes a new TagRemoveHandler bound to this activity on each redraw, so removals act on
        // the current tags list.
        val flayoutTags = findViewById<FlexboxLayoutShowTag>(R.id.stvTagsSelected)
        flayoutTags.setTagData(tags!!, true, TagRemoveHandler(this))
    }

    private fun resetTags(){
        // Reuses the existing list by clearing it, or creates one when null, so the addAll calls
        // that follow always have a target.
        if (tags == null) tags = ArrayList() else tags?.clear()
    }

    /**
     * Callback given to the tag layout. callBack casts the item to Tags and asks for confirmation
     * before removing it.
     */
    class TagRemoveHandler constructor(private val activity: UserUpdateActivity) : ResultCallback<Any> {

        override fun callBack(position: Int, data: Any?) {
            confirmRemove(position, data as Tags)
        }

        fun confirmRemove(position: Int, data: Tags) {
            if (activity.tags == null) return
            activity.showDialog(activity.getString(R.string.prompt),activity.getString(R.string.confirm_removal),object :View.OnClickListener{
                override fun onClick(p0: View?) {
                    // tags is checked again when the confirm button is clicked, not only when the
                    // dialog opens.
                    if (activity.tags == null) return
                    // Matches by id rather than by object, then removes the first match and
                    // redraws the layout.
                    val collection = activity.tags!!.filter { it.id == data.id }
                    activity.tags!!.remove(collection[0])
                    activity.setTags()
                }

            })
        }
    }

}
