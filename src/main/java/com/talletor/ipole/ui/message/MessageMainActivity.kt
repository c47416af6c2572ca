/*
 * Hosts four message lists (toMe, commentMe, likeMe, disLikeMe) in one container and switches
 * between them by the string pageType, which starts from the launch intent and later changes
 * through a radio group inside a popup. initView sets the title and shows the fragment for the
 * starting type. Tapping the title CheckBox builds the popup once; picking a radio button updates
 * pageType, dismisses the popup, retitles and swaps fragments. setTabSelection keeps one fragment
 * per type in the FragmentManager, tagged with the type string. The right-hand button calls
 * clearMsg on the fragment now shown.
 */
package com.talletor.ipole.ui.message

import android.support.v4.app.Fragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView

import com.talletor.ipole.R
import com.talletor.ipole.presenter.AtMessagePresenter
import com.talletor.ipole.base.BaseActivity
import com.talletor.ipole.base.BaseView
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.utils.PopupBuilder

class MessageMainActivity : BaseActivity<BaseView, AtMessagePresenter>() {

    //页面打开参数：pageType (toMe、commentMe、likeMe、disLikeMe)
    private var pageType: String = "toMe"

    /**
     * The fragment last shown in fl_content. setTabSelection detaches it before showing the next
     * one, and tvRight casts it to the class that matches pageType.
     */
    private var currentFragment: Fragment? = null

    override fun loadPresenter(): AtMessagePresenter {
        return AtMessagePresenter()
    }

    override fun <T> backData(methodType: String, data: T) {

    }

    override fun initView() {
        // A missing or null "pageType" extra falls back to "toMe". The popup does not exist yet,
        // so radioGroup is null and showTitle only sets the title text.
        pageType = intent.getStringExtra("pageType") ?: "toMe"
        showTitle(pageType)
        setTabSelection()
    }

    /**
     * Sets the title text and checks the matching radio button for a type. A value outside the
     * four types changes neither. When this runs from the change listener, the id it checks is
     * already checked.
     */
    private fun showTitle(pageType: String) {
        when (pageType) {
            "commentMe" -> {
                findViewById<CheckBox>(R.id.dbBarTitle).text = getString(R.string.comment)
                radioGroup?.check(R.id.rbCommentMe)
            }
            "likeMe" -> {
                findViewById<CheckBox>(R.id.dbBarTitle).text = getString(R.string.like_title)
                radioGroup?.check(R.id.rbLikeMe)
            }
            "disLikeMe" -> {
                findViewById<CheckBox>(R.id.dbBarTitle).text = getString(R.string.dislike_title)
                radioGroup?.check(R.id.rbUnLike)
            }
            "toMe" -> {
                findViewById<CheckBox>(R.id.dbBarTitle).text = getString(R.string.to_me)
                radioGroup?.check(R.id.rbToMe)
            }
        }
    }

    override fun initData() {

    }

    override fun initListener() {
        findViewById<TextView>(R.id.tvBack).setOnClickListener(this)
        findViewById<CheckBox>(R.id.dbBarTitle).setOnClickListener(this)
        findViewById<TextView>(R.id.tvRight).setOnClickListener(this)
    }

    override fun layoutResID(): Int {
        return R.layout.activity_message_main
    }

    /**
     * Lives inside the popup's content view and stays null until the title is first tapped.
     */
    private var radioGroup: RadioGroup? = null
    /**
     * Built on the first title tap and reused on every later tap.
     */
    private var popupWindowUtil: PopupBuilder? = null

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.dbBarTitle -> {
                // The title stays checked while the popup is up. The single listener given to
                // PopupBuilder unchecks it again.
                findViewById<CheckBox>(R.id.dbBarTitle).isChecked = true
                if (null == popupWindowUtil) {
                    val width = getDimen_(R.dimen.dp200)
                    val contentView = LayoutInflater.from(getContext0()).inflate(R.layout.dialog_msg, findViewById<LinearLayout>(R.id.llParent), false)
                    radioGroup = contentView.findViewById(R.id.radioGroup)
                    // The current type is checked before the change listener is attached, so
                    // building the popup does not trigger a switch.
                    showTitle(pageType)
                    radioGroup?.setOnCheckedChangeListener { radioGroupChecked, checkedId ->
                        when (checkedId) {
                            R.id.rbCommentMe -> {
                                pageType = "commentMe"
                            }
                            R.id.rbLikeMe -> {
                                pageType = "likeMe"
                            }
                            R.id.rbToMe -> {
                                pageType = "toMe"
                            }
                            R.id.rbUnLike -> {
                                pageType = "disLikeMe"
                            }
                        }
                        // Each selection closes the popup, updates the title and swaps the
                        // fragment, in that order.
                        popupWindowUtil?.dismiss()
                        showTitle(pageType)
                        setTabSelection()
                    }
                    // Width is dp200, and the height is passed to setSize as 0.
                    popupWindowUtil = PopupBuilder(getContext0())
                            .setSize(width.toInt(), 0)
                            .setAnimationStyle(R.style.down_anim_style)
                            .setOutsideTouchable(true)
                            .setContentView(contentView)
                            .setSingleListener(object : KeyWordListener<Int> {
                                override fun accept(type: Int) {
                                    findViewById<CheckBox>(R.id.dbBarTitle).isChecked = false
                                }
                            })
                }
                // On every show the background is dimmed to 0.6 alpha and the popup is anchored to
                // the top of flMain, dp70 down.
                popupWindowUtil?.setBackgroundAlpha(0.6f)
                popupWindowUtil?.showAtLocation(findViewById<FrameLayout>(R.id.flMain), Gravity.TOP, 0,
                        getDimen_(R.dimen.dp70).toInt())
            }
            R.id.tvBack -> {
                finish()
            }
            R.id.tvRight -> {
                // Each cast relies on setTabSelection having created currentFragment for the same
                // pageType. Any other pageType does nothing.
                when (pageType) {
                    "commentMe" -> {
                        (currentFragment as CommentMeFragment).clearMsg()
                    }
                    "likeMe" -> {
                        (currentFragment as LikeMeFragment).clearMsg()
                    }
                    "disLikeMe" -> {
                        (currentFragment as DisLikeMeFragment).clearMsg()
                    }
                    "toMe" -> {
                        (currentFragment as ToMeFragment).clearMsg()
                    }
                }
            }
        }
    }

    /**
     * Reuses fragments by tag. For example, going toMe → likeMe → toMe detaches ToMeFragment, adds
     * a new LikeMeFragment tagged "likeMe", then detaches that and re-attaches the existing "toMe"
     * fragment instead of creating one.
     */
    private fun setTabSelection() {
        if (null != currentFragment) {
            supportFragmentManager.beginTransaction().detach(currentFragment!!).commit()
        }
        currentFragment = supportFragmentManager.findFragmentByTag(pageType)
        if (null == currentFragment) {
            when (pageType) {
                "commentMe" -> {
                    // Only the path that creates a new fragment sets the title here. A re-attached
                    // fragment relies on showTitle having run.
                    findViewById<CheckBox>(R.id.dbBarTitle).text = getString(R.string.comment)
                    currentFragment = CommentMeFragment()
                }
                "likeMe" -> {
                    findViewById<CheckBox>(R.id.dbBarTitle).text = getString(R.string.like_title)
                    currentFragment = LikeMeFragment()
                }
                "disLikeMe" -> {
                    findViewById<CheckBox>(R.id.dbBarTitle).text = getString(R.string.dislike_title)
                    currentFragment = DisLikeMeFragment()
                }
                "toMe" -> {
                    findViewById<CheckBox>(R.id.dbBarTitle).text = getString(R.string.to_me)
                    currentFragment = ToMeFragment()
                }
            }
            supportFragmentManager.beginTransaction()
                    .add(R.id.fl_content, currentFragment!!, pageType).commit()
        } else {
            supportFragmentManager.beginTransaction().attach(currentFragment!!).commit()
        }
    }

}
