/*
 * Shows a paged, searchable list of users from which the caller picks one or more and gets them
 * back as a result. getData records whether the request is a pull and which page it wants, then
 * asks the presenter through searchAtUser; the answer arrives in atUser, which reads those same
 * fields to decide whether to clear the list, advance the page or show the empty view. prodAdapter
 * builds the adapter once over the shared datas list and afterwards only notifies it. Checkbox
 * taps flip the selected flag on the beans themselves, and tvRight collects the flagged beans into
 * the result intent.
 */
package com.talletor.ipole.ui.tags

import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.EditText
import com.aspsine.swipetoloadlayout.OnLoadMoreListener
import com.aspsine.swipetoloadlayout.OnRefreshListener
import com.talletor.ipole.R
import com.talletor.ipole.base.BaseActivity
import com.talletor.ipole.base.BaseRecyAdapter
import com.talletor.ipole.base.BaseViewHolder
import com.talletor.ipole.bean.AtUserBean
import com.talletor.ipole.global.AppConfig
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.presenter.AtUserPresenter
import com.talletor.ipole.ui.tags.contract.AtUserView
import com.talletor.ipole.utils.DecorationLine
import com.talletor.ipole.utils.ToastHelper
import com.talletor.ipole.utils.UiUtils
import kotlinx.android.synthetic.main.activity_label.*
import java.io.Serializable

class LabelActivity : BaseActivity<AtUserView, AtUserPresenter>(), AtUserView{

    override fun loadPresenter(): AtUserPresenter {
        return AtUserPresenter()
    }

    /**
     * Set by getData and read later in atUser, so it describes the most recent request made.
     */
    private var pullDown = false    // 下拉刷新标识
    private var needDialog = false  // 加载loading标识
    /**
     * Next page to request: reset to 1 on a pull and raised only when a non-empty page arrives, so
     * after the first page loads, a load-more asks for page 2.
     */
    private var page = 1 //获取页码
    /**
     * Once set by a search, nothing shown here sets it back to false, so every later pull also
     * resets the counter text.
     */
    private var isSearch = false    // 是否是搜索
    /**
     * Stays null until the first pull answer reaches resetData; the adapter holds this same list
     * instance.
     */
    private var datas: ArrayList<AtUserBean>? = null
    private var recyAdapter: BaseRecyAdapter<AtUserBean>? = null
    /**
     * A value of 1 limits the confirmation to a single user.
     */
    private var requstCount: Int? = 0
    /**
     * Names that were already chosen; a tap on one of these rows shows a toast and does not toggle
     * it.
     */
    private var selUserNames: ArrayList<String>? = null

    override fun layoutResID() = R.layout.activity_label

    override fun initView() {
        tvBarTitle.text = getString(R.string.tag_user)
        tvRight.text = getString(R.string.ip_complete)

    }

    override fun initData() {
        // Defaults to 0 when the extra is absent, which leaves the number of selected users
        // unchecked.
        requstCount = intent.getIntExtra("requstCount", 0)
        selUserNames = intent.getStringArrayListExtra("selUserNames")
        // The first load is a pull, so page starts at 1 and datas gets created in atUser.
        getData(true, false)
    }

    override fun initListener() {
        tvBack.setOnClickListener(this)
        tvSearch.setOnClickListener(this)
        tvRight.setOnClickListener(this)
        refreshLayout.setOnRefreshListener(OnRefreshListener { getData(true, false) })
        // Load-more keeps the current page, which atUser has already moved past the last page
        // received.
        refreshLayout.setOnLoadMoreListener(OnLoadMoreListener { getData(false, false) })
        UiUtils.setOnSearchListener(etKeyWords, object : KeyWordListener<EditText> {
            override fun accept(data: EditText) {
                isSearch = true
                getData(true, true)
                hideSoftKeyboard()
            }
        })
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvSearch ->{ // 搜索
                isSearch = true
                getData(true, true)
                hideSoftKeyboard()
            }
            R.id.tvRight ->{ //确定
                // Only beans whose nullable flag is exactly true are selected.
                var hasSelect = false
                var atUserBeanList = ArrayList<AtUserBean>()
                datas?.forEach{
                    if(it.selected == true){
                        hasSelect = true
                        atUserBeanList.add(it)
                    }
                }
                if(!hasSelect){
                    showToast(getString(R.string.select_user))
                    return
                }
                // For example, with requstCount 1 and two rows ticked, a toast is shown and the
                // screen stays open.
                if (requstCount == 1){
                    if (atUserBeanList.size > 1){
                        showToast(getString(R.string.please_choose_one))
                        return
                    }
                }
                var resultIntent = Intent()
                resultIntent.putParcelableArrayListExtra("atUser", atUserBeanList)
                // The result code is 2 rather than RESULT_OK, so the caller has to test for 2.
                this.setResult(2, resultIntent)
                finish()
            }
            R.id.tvBack -> finish()
        }
    }

    private fun getData(isPull: Boolean, dialog: Boolean) {
        pullDown = isPull
        needDialog = dialog
        if (isPull) {
            page = 1
        }
        //关键字
        val keyWords = etKeyWords.text.toString().trim()

        mPresenter?.searchAtUser(keyWords, page)


    }

    override fun atUser(data: List<AtUserBean>) {
        refreshLayout.isRefreshing = false
        refreshLayout.setLoadingMore(false)
        // 下拉刷新才重置数据
        if (pullDown) {
            // The selections are checked before resetData clears them, because after that there is
            // nothing left to check.
            val hadSelection = datas?.any { it.selected == true } == true
            resetData()
            // Any old selections are gone with the cleared list, so the counter
            // restarts at 0.
            if (isSearch || hadSelection) {
                showCount(0)
            }
        }
        // An empty answer on page 3 gives the "no more" toast and keeps the list; an empty answer
        // on page 1 shows the empty view.
        if (data.isNotEmpty()) {
            page++
            datas?.addAll(data)
            relEmpty.visibility = View.GONE
        } else {
            if (page > 1) {
                ToastHelper.showMoreToast(getString(R.string.pushmsg_center_no_more_msg))
            } else {
                relEmpty.visibility = View.VISIBLE
            }
        }
        // The adapter is created here on the first non-empty list; on later calls it is only
        // notified.
        prodAdapter()
    }

    private fun prodAdapter() {
        if (recyAdapter == null) {
            // No adapter is built while the list is empty; it will be built on a later response
            // that has data.
            if (datas == null || datas!!.isEmpty()) return
            recyAdapter = object : BaseRecyAdapter<AtUserBean>(getContext0(), datas) {
                override fun getLayoutViewId(position: Int) = R.layout.item_at_user

                override fun convert(viewHolder: BaseViewHolder, entity: AtUserBean, position: Int) {
                    val typeTxt = entity.desc ?: ""
                    // The checkbox is set on every bind, so a recycled row never keeps another
                    // user's state.
                    viewHolder.setChecked(R.id.cbSelect, entity.selected==true)
                    viewHolder.setText(R.id.tvName, entity.userName ?: "")
                    viewHolder.setImage(context, AppConfig.toSafeString(entity.headPic), R.mipmap.header, R.id.ivHeader)

                    viewHolder.setText(R.id.tvMessage, typeTxt)
                    // A row with a null or empty desc hides the message line rather than leaving a
                    // blank space.
                    if (typeTxt.isEmpty()) {
                        viewHolder.setVisibility(R.id.tvMessage, View.GONE)
                    } else {
                        viewHolder.setVisibility(R.id.tvMessage, View.VISIBLE)
                    }
                }
            }
            recyAdapter?.setOnViewInItemClickListener(object : BaseRecyAdapter.OnItemChildClickListener {
                override fun onItemChildClick(v: View, position: Int) {
                    when (v.id){
                        R.id.cbSelect ->{
                            if (datas != null){
                                var atUserBean = datas?.get(position)
                                if (atUserBean != null){
                                    var selName = atUserBean.userName
                                    // Because forEach is inline, this return leaves
                                    // onItemChildClick itself, so the row's flag is not toggled.
                                    selUserNames?.forEach {
                                        if (selName == it){
                                            showToast(getString(R.string.already_this_user))
                                            return
                                        }
                                    }
                                    var selected = atUserBean.selected
                                    // A null flag counts as unselected, so the first tap sets it
                                    // to true.
                                    atUserBean.selected = if (selected == null) true else !selected
                                    // The total is counted again over the whole list rather than
                                    // adjusted by one, so it stays right whichever way the flag
                                    // flipped.
                                    var selectedCount = 0
                                    datas?.forEach {
                                        if (it.selected == true){
                                            selectedCount++
                                        }
                                    }
                                    showCount(selectedCount)
                                    recyAdapter?.notifyItemChanged(position, 1)
                                }
                            }
                        }
                    }
                }

            }, R.id.cbSelect)

            var dp_10 = getDimen_(R.dimen.dp10).toInt()
            var dp_1 = getDimen_(R.dimen.dp1).toInt()
            var layoutManager = LinearLayoutManager(getContext0())
            // This branch runs only once, so the divider decoration is not added more than once.
            swipe_target.addItemDecoration(DecorationLine(getContext0(), dp_10, dp_10, dp_1, 0, 0, R.color.c_EBF2F7, false, false))
            swipe_target.setHasFixedSize(true)
            swipe_target.layoutManager = layoutManager
            swipe_target.isFocusable = false
            swipe_target.isFocusableInTouchMode = false
            swipe_target.adapter = recyAdapter
        } else {
            recyAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * 下拉刷新重置数据
     */
    private fun resetData() {
        if (datas == null) {
            datas = arrayListOf<AtUserBean>()
        } else {
            datas?.clear()
        }
    }

    private fun showCount(sel: Int){
        // The format gets the current count and the fixed second argument 10; the value only
        // changes the button label.
        var str = getString(R.string.ip_select_complete, sel, 10)
        tvRight.text = str
    }
}
