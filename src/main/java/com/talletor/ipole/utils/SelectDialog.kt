/*
 * Shows a list of string options in a full-width dialog placed at the bottom, with a cancel
 * button. The constructors store the activity, listeners and options. onCreate inflates the
 * layout, sets the window animation and position, and then initViews connects the ListView to
 * DialogAdapter and the cancel button. Picking a row passes it to ItemSelectListener and then
 * dismisses the dialog. The cancel button first notifies CancelListener, if one was given, and
 * then dismisses. Row colours come from setItemColor when it was called before the rows are bound;
 * otherwise they come from matching each label against fixed string resources.
 */
package com.talletor.ipole.utils

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import com.talletor.ipole.R

/**
 * The dialog is itself the ListView's item click handler. The cancel button gets its own listener
 * in initViews.
 */
class SelectDialog : Dialog, View.OnClickListener, AdapterView.OnItemClickListener {
    private var mActivity: Activity? = null
    private var mListener: ItemSelectListener? = null
    private var mCancelListener: CancelListener? = null
    private var mName: List<String>? = null
    private var mTitle: String? = null
    /**
     * These two colours apply only after setItemColor sets mUseCustomColor: one for the first row
     * and one for all other rows.
     */
    private var mFirstItemColor = 0
    private var mOtherItemColor = 0
    private var mUseCustomColor = false
    private var mTv_Title: TextView? = null
    private var mMBtn_Cancel: Button? = null

    interface ItemSelectListener {
        fun onItemPicked(parent: AdapterView<*>, view: View, position: Int, id: Long)
    }

    interface CancelListener {
        fun onCancel(view: View)
    }

    constructor(activity: Activity, themeResId: Int, listener: ItemSelectListener,
                names: List<String>) : super(activity, themeResId) {
        mActivity = activity
        mListener = listener
        mName = names
        setCanceledOnTouchOutside(true)
    }

    constructor(activity: Activity, themeResId: Int, listener: ItemSelectListener, cancelListener: CancelListener,
                names: List<String>) : super(activity, themeResId) {
        mActivity = activity
        mListener = listener
        mCancelListener = cancelListener
        mName = names
        // Only this constructor turns off dismissal by touching outside; the other three leave it
        // on.
        setCanceledOnTouchOutside(false)
    }

    constructor(activity: Activity, themeResId: Int, listener: ItemSelectListener,
                names: List<String>, title: String) : super(activity, themeResId) {
        mActivity = activity
        mListener = listener
        mName = names
        mTitle = title
        setCanceledOnTouchOutside(true)
    }

    constructor(activity: Activity, themeResId: Int, listener: ItemSelectListener,
                cancelListener: CancelListener, names: List<String>,
                title: String) : super(activity, themeResId) {
        mActivity = activity
        mListener = listener
        mCancelListener = cancelListener
        mName = names
        mTitle = title
        setCanceledOnTouchOutside(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view is inflated without a parent, so its size comes from the explicit match-parent
        // width and wrap-content height.
        setContentView(layoutInflater.inflate(R.layout.view_dialog_select, null),
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val window = window!!
        window.setWindowAnimations(R.style.main_menu_animstyle)  //添加动画
        val lp = window.attributes
        lp.x = 0 // 新位置X坐标
        // y is set to the activity's display height to push the window toward the bottom edge.
        lp.y = mActivity!!.windowManager.defaultDisplay.height // 新位置Y坐标
        lp.width = FrameLayout.LayoutParams.MATCH_PARENT // 宽度
        lp.height = FrameLayout.LayoutParams.WRAP_CONTENT // 高度
        // Applies the edited attributes to the window.
        onWindowAttributesChanged(lp)
        initViews()
    }

    private fun initViews() {
        // Every constructor sets mName, so it is non-null here.
        val adapter = DialogAdapter(mName!!)
        val listView = findViewById<View>(R.id.dialog_list) as ListView
        listView.onItemClickListener = this
        listView.adapter = adapter
        mMBtn_Cancel = findViewById<View>(R.id.mBtn_Cancel) as Button
        // The cancel callback runs before dismiss, while the dialog is still showing.
        mMBtn_Cancel!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (mCancelListener != null) {
                    mCancelListener!!.onCancel(v)
                }
                dismiss()
            }
        })
    }

    override fun onClick(v: View) {
        dismiss()
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // The callback runs before dismiss. The position is the index into the names list, and
        // getItemId returns that same index as the id.
        mListener!!.onItemPicked(parent, view, position, id)
        dismiss()
    }

    /**
     * The parameter names hide the fields, hence this. The colours must be set before the rows are
     * bound for them to show.
     */
    fun setItemColor(mFirstItemColor: Int, mOtherItemColor: Int) {
        this.mFirstItemColor = mFirstItemColor
        this.mOtherItemColor = mOtherItemColor
        mUseCustomColor = true
    }

    private inner class DialogAdapter(private val mStrings: List<String>) : BaseAdapter() {
        private val layoutInflater: LayoutInflater
        /**
         * A single holder field that is reassigned on every getView call to the row currently
         * being bound.
         */
        private var viewholder: ViewHolder? = null
        override fun getCount(): Int {
            return mStrings.size
        }

        override fun getItem(position: Int): Any {
            return mStrings[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view: View
            // A new row is inflated and keeps its holder in the view's tag. A recycled row reads
            // the holder back from the tag instead of looking up the TextView again.
            if (convertView == null) {
                viewholder = ViewHolder()
                view = layoutInflater.inflate(R.layout.view_dialog_item, null)
                if (viewholder != null) {
                    viewholder?.textView = view.findViewById<View>(R.id.dialog_item_bt) as TextView
                }
                view.tag = viewholder
            } else {
                viewholder = convertView.tag as ViewHolder
                view = convertView
            }
            val string = mStrings[position]
            viewholder?.textView?.text = string
            if (!mUseCustomColor) {
                mFirstItemColor = mActivity!!.resources.getColor(R.color.c_4D8FCC)
                mOtherItemColor = mActivity!!.resources.getColor(R.color.c_4D8FCC)
            }
            // Items are matched by their displayed text against these string resources. Matches
            // are coloured c_EB4E3D and everything else c_333333, unless setItemColor supplied colours.
            if (mUseCustomColor) {
                // The first row gets mFirstItemColor and every other row gets mOtherItemColor.
                viewholder?.textView?.setTextColor(if (position == 0) mFirstItemColor else mOtherItemColor)
            } else if (string == context.getString(R.string.take_to_black) ||
                    string == context.getString(R.string.feedback) ||
                    string == context.getString(R.string.report_me) ||
                    string == context.getString(R.string.stop_paying_attention) ||
                    string == context.getString(R.string.take_black) ||
                    string == context.getString(R.string.delete_post) ||
                    string == context.getString(R.string.complaint)) {
                viewholder?.textView?.setTextColor(ContextCompat.getColor(context, R.color.c_EB4E3D))
            } else {
                viewholder?.textView?.setTextColor(ContextCompat.getColor(context, R.color.c_333333))
            }
            // The background depends on the row's place in the list. A list of one uses the "only"
            // drawable. Otherwise index 0 gets the top drawable, the last index the bottom
            // drawable, and the rest the centre drawable; three items give top, centre, bottom.
            if (1 == mStrings.size) {          //只有1个选项
                viewholder?.textView?.setBackgroundResource(R.drawable.dialog_item_bg_only)
            } else if (position == 0) {
                viewholder?.textView?.setBackgroundResource(R.drawable.select_dialog_item_bg_top)
            } else if (position == mStrings.size - 1) {
                viewholder?.textView?.setBackgroundResource(R.drawable.select_dialog_item_bg_buttom)
            } else {
                viewholder?.textView?.setBackgroundResource(R.drawable.select_dialog_item_bg_center)
            }
            return view
        }

        init {
            // Takes the inflater from the activity that owns the dialog.
            layoutInflater = mActivity!!.layoutInflater
        }
    }

    /**
     * Keeps a row's TextView with the view so a recycled row can reuse it.
     */
    class ViewHolder {
        var textView: TextView? = null
    }
}
