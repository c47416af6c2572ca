/*
 * Shows the user's wallet screen: the balance figures, a list of balance changes, a withdraw
 * dialog, an account-binding dialog and a red-envelope draw. Loading goes through getData, which
 * asks the presenter for the balance and for the detail rows. Results come back through the
 * BalanceView overrides: showBalance caches balanceBean, and balance refills datas for the
 * adapter. Each dialog is built the first time it is needed and then reused. The withdraw, lottery
 * and refresh paths all end by calling getData(false) again, so the cached bean and the list are
 * replaced with fresh results.
 */
package com.talletor.ipole.ui.share

import android.content.Intent
import android.support.design.internal.FlowLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout
import com.talletor.base.ext.limitDecimalInput
import com.talletor.ipole.R
import com.talletor.ipole.base.BaseActivity
import com.talletor.ipole.base.BaseRecyAdapter
import com.talletor.ipole.base.BaseViewHolder
import com.talletor.ipole.bean.BalanceBean
import com.talletor.ipole.bean.BalanceDetailBean
import com.talletor.ipole.bean.OperateAliPayBean
import com.talletor.ipole.global.AppConfig
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.presenter.WalletPresenter
import com.talletor.ipole.ui.share.contract.BalanceView
import com.talletor.ipole.utils.DateFormatter
import com.talletor.ipole.utils.DecorationLine
import com.talletor.ipole.utils.DialogBuilder
import com.talletor.ipole.utils.GlideUtils
import com.talletor.ipole.utils.NumberFormatter
import com.talletor.ipole.widget.PrettyImageView
import java.util.ArrayList

class BalanceActivity : BaseActivity<BalanceView, WalletPresenter>(), BalanceView {

    /**
     * These views are assigned only when their dialog is first built: tvContent and etGetMoney in
     * the withdraw branch, and etAccount in bindAccount. Reading them before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var tvContent: TextView
    private lateinit var etAccount: EditText
    private lateinit var etGetMoney: EditText

    /**
     * Holds the latest result from showBalance. operateAliPay writes the bound account into it, so
     * the next withdraw tap sees that account without a reload.
     */
    private var balanceBean: BalanceBean? = null
    private var recyAdapter: BaseRecyAdapter<BalanceDetailBean>? = null
    /**
     * This is the same list object handed to the adapter. resetData clears it in place rather than
     * replacing it, so the adapter keeps reading this reference.
     */
    private var datas: ArrayList<BalanceDetailBean>? = null

    /**
     * Each dialog is created lazily on its first use and shown again on later uses. Its views and
     * listeners are created only once.
     */
    private var dialog: DialogBuilder? = null
    private var dialogWithdraw: DialogBuilder? = null
    private var dialogBinding: DialogBuilder? = null

    override fun loadPresenter(): WalletPresenter {
        return WalletPresenter()
    }

    override fun layoutResID(): Int {
        return R.layout.activity_balance
    }

    override fun initView() {
        val text = getString(R.string.my_balance)
        findViewById<TextView>(R.id.tvBarTitle).text = text

        val text1 = getString(R.string.leaderboard)
        findViewById<TextView>(R.id.tvRight).text = text1

        val avatar = mPresenter?.userIcon
        GlideUtils.loadImageWithPlaceholder(getContext0(), avatar, R.mipmap.icon_head_min, findViewById<PrettyImageView>(R.id.pivUser))

        // The user-name field shows the presenter's token, or empty text when the presenter or the
        // token is null.
        val token = mPresenter?.token ?: ""
        findViewById<TextView>(R.id.tvUserName).text = token

        // Only pull-to-refresh is used here. requestFinish still resets both indicators.
        findViewById<SwipeToLoadLayout>(R.id.refreshLayout)
            .setLoadMoreEnabled(false)

        // For any maxCount other than 1, both the leaderboard link and the red-envelope entry are
        // hidden.
        if (AppConfig.maxCount != 1) {
            findViewById<TextView>(R.id.tvRight).visibility = View.GONE
            findViewById<TextView>(R.id.tvReceivingARedEnvelope).visibility = View.GONE
        }
    }

    override fun initData() {
        getData(true)
    }

    /**
     * The progress flag reaches only the detail request. The first load passes true; refreshes and
     * reloads after a withdraw or a draw pass false.
     */
    private fun getData(progress: Boolean) {
        mPresenter?.loadBalance()
        mPresenter?.loadBalanceDetails(progress)
    }

    override fun initListener() {
        findViewById<TextView>(R.id.tvBack).setOnClickListener(this)

        findViewById<TextView>(R.id.tvRight).setOnClickListener(this)
        findViewById<TextView>(R.id.tvWithdraw).setOnClickListener(this)
        findViewById<TextView>(R.id.tvUpdate).setOnClickListener(this)

        findViewById<TextView>(R.id.tvReceivingARedEnvelope).setOnClickListener(this)

        // Switches between the detail list and the rules text. An unknown id leaves both views as
        // they are.
        findViewById<RadioGroup>(R.id.radioGroup).setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.rbDetail -> {
                    findViewById<RecyclerView>(R.id.recyclerDetail).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tvRulesInfo).visibility = View.GONE
                }
                R.id.rbRule -> {
                    findViewById<TextView>(R.id.tvRulesInfo).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.recyclerDetail).visibility = View.GONE
                }
                else -> {
                }
            }
        }

        findViewById<SwipeToLoadLayout>(R.id.refreshLayout).setOnRefreshListener {
            getData(false)
        }
    }

    /**
     * The ?. calls skip these steps if the lookup returns null.
     */
    override fun requestFinish() {
        findViewById<SwipeToLoadLayout>(R.id.refreshLayout)?.isRefreshing = false
        findViewById<SwipeToLoadLayout>(R.id.refreshLayout)?.isLoadingMore = false
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvBack -> {
                finish()
            }
            R.id.tvRight -> {
                startActivity(Intent(getContext0(), LeaderBoardActivity::class.java))
            }
            R.id.tvWithdraw -> {
                //提现
                val alipayNumber = balanceBean?.account
                // With no account on file, the binding dialog opens instead and the withdraw
                // dialog is not shown.
                if (alipayNumber == null || alipayNumber.isEmpty()) {
                    bindAccount()
                    return
                }
                val restAmount = balanceBean?.restAmount ?: 0.0
                val strPrice = NumberFormatter.formatTwoDecimals(restAmount)

                // The dialog is built on the first withdraw tap only; later taps reuse it and
                // reach the code below it. Its handlers read the balance current at each tap.
                if (dialogWithdraw == null) {
                    val contentView = View.inflate(getContext0(), R.layout.dialog_get_money, null)
                    tvContent = contentView.findViewById(R.id.tvContent)
                    etGetMoney = contentView.findViewById(R.id.etGetMoney)
                    etGetMoney.limitDecimalInput()
                    contentView.findViewById<TextView>(R.id.tvAllMoney).setOnClickListener {
                        // Fills the field with the whole balance only when it is positive, then
                        // moves the cursor to the end.
                        if ((balanceBean?.restAmount ?: 0.0) > 0) {
                            etGetMoney.setText(NumberFormatter.formatTwoDecimals(balanceBean?.restAmount ?: 0.0))
                            etGetMoney.setSelection(etGetMoney.text.length)
                        }
                    }

                    dialogWithdraw = DialogBuilder(getContext0())
                        .setContentView(contentView)
                        .setSize(R.dimen.dp293, R.dimen.dp255)
                        .setDimAmount(0.5f)
                        .setClickListener(
                            View.OnClickListener { v ->
                                when (v.id) {
                                    R.id.imgClose, R.id.tvCancel -> {
                                        // Closing or cancelling clears the typed amount, so the
                                        // next opening starts empty.
                                        etGetMoney.text.clear()
                                    }
                                    R.id.tvConfirm -> {
                                        val price = etGetMoney.text.toString().trim()
                                        // Passes the balance as it is at confirm time, not as it
                                        // was when the dialog was built.
                                        getPrice(balanceBean?.restAmount ?: 0.0, price)
                                    }
                                    else -> {
                                    }
                                }
                            },
                            R.id.imgClose,
                            R.id.tvCancel,
                            R.id.tvConfirm
                        )
                }

                // These texts are set on every tap, so the dialog shows the current account and
                // balance even when it is reused.
                val text3 =
                    getString(
                        R.string.cash_withdrawal_instructions,
                        balanceBean?.account ?: ""
                    )
                tvContent.text = text3
                val text = getString(R.string.can_withdraw, strPrice)
                etGetMoney.hint = text
                dialogWithdraw?.show()
            }
            R.id.tvUpdate -> {
                //绑定
                bindAccount()
            }
            R.id.tvReceivingARedEnvelope -> {
                // A status of 1 starts the draw. Any other value, including null, hides the entry
                // and shows the activity-ended toast.
                mPresenter?.loadActivityStatus(object : KeyWordListener<Int?> {
                    override fun accept(t: Int?) {
                        when {
                            t == 1 -> {
                                //可以领红包
                                mPresenter?.loadLottery()
                            }
                            else -> {
                                //红包活动结束了
                                findViewById<TextView>(R.id.tvReceivingARedEnvelope).visibility =
                                    View.GONE
                                val message = getString(R.string.activity_ends)
                                showToast(message)
                            }
                        }
                    }
                })
            }
            else -> {
            }
        }

    }

    /**
     * Checks run in this order: empty input shows a toast; a value that is zero, negative or
     * unparseable (it parses to 0.0) clears the field; an amount above the balance shows a toast.
     * For example, with restAmount 10.0, "12.5" gives the not-enough toast, while "abc" parses to
     * 0.0 and is cleared. Only input that passes all checks is sent, and it is sent as the trimmed
     * string, not the parsed number.
     */
    private fun getPrice(restAmount: Double, price: String) {
        if (price.isEmpty()) {
            val tip = getString(R.string.withdraw_info)
            showToast(tip)
            return
        }
        val money = NumberFormatter.parseDoubleOrDefault(price, 0.0)
        if (money <= 0) {
            etGetMoney.text.clear()
            return
        }
        if (money > restAmount) {
            val tip = getString(R.string.not_enough)
            showToast(tip)
            return
        }
        mPresenter?.withdraw(price)
        etGetMoney.text.clear()
    }

    /**
     * 提现账号绑定
     */
    private fun bindAccount() {
        // etName is a local captured by the confirm listener, so only that listener can read it
        // after the dialog is built.
        if (dialogBinding == null) {
            val contentView = View.inflate(getContext0(), R.layout.dialog_bind_pay, null)
            etAccount = contentView.findViewById(R.id.etAccount)
            val etName = contentView.findViewById<EditText>(R.id.etName)
            val tvConfirm = contentView.findViewById<TextView>(R.id.tvConfirm)

            dialogBinding = DialogBuilder(getContext0())
                .setContentView(contentView)
                .setSize(R.dimen.dp293, R.dimen.dp290)
                .setDimAmount(0.5f)
                .setClickListener(
                    View.OnClickListener {
                        when (it.id) {
                            R.id.imgClose -> {

                            }
                            R.id.tvCancel -> {

                            }
                        }
                    },
                    R.id.imgClose,
                    R.id.tvCancel
                )

            // Confirm is wired directly on the view rather than through setClickListener. It sends
            // the trimmed values with no emptiness check here, and the dialog is closed in
            // operateAliPay.
            tvConfirm.setOnClickListener {
                val account = etAccount.text.toString().trim()
                val name = etName.text.toString().trim()

                mPresenter?.bindAliPay(account, name)
            }
        }
        // Prefills the currently cached account each time the dialog is shown and puts the cursor
        // at the end.
        val number = balanceBean?.account ?: ""
        etAccount.setText(number)
        etAccount.setSelection(etAccount.text.length)
        dialogBinding?.show()
    }

    /**
     * Missing fields fall back to zero or empty text, so a null bean shows 0 values and hides the
     * account row.
     */
    override fun showBalance(balanceBean: BalanceBean?) {
        this.balanceBean = balanceBean
        val restAmount = this.balanceBean?.restAmount ?: 0.0
        val totalAmount = this.balanceBean?.income ?: 0.0
        val total = this.balanceBean?.availableNum ?: 0
        val account = this.balanceBean?.account ?: ""

        val strPrice = NumberFormatter.formatTwoDecimals(restAmount)
        val strTotal = NumberFormatter.formatTwoDecimals(totalAmount)

        findViewById<TextView>(R.id.tvPrice).text = strPrice
        findViewById<TextView>(R.id.tvTotalPrice).text = strTotal
        findViewById<TextView>(R.id.tvPersonNum).text = total.toString()
        if (account.isEmpty()) {
            findViewById<FlowLayout>(R.id.flowAccountNumber).visibility = View.GONE
        } else {
            findViewById<FlowLayout>(R.id.flowAccountNumber).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvAccountNumber).text = account
        }
        // The red-envelope button is enabled only when availableNum is at least 5. For example, 4
        // disables it and 5 enables it.
        val lotteryAble = total >= 5
        findViewById<TextView>(R.id.tvReceivingARedEnvelope).isEnabled = lotteryAble
    }

    /**
     * If balanceBean is still null, the new account is shown on screen but not cached. A later
     * withdraw tap would then see no account and open the binding dialog.
     */
    override fun operateAliPay(bean: OperateAliPayBean?) {
        val account = bean?.account ?: ""
        findViewById<FlowLayout>(R.id.flowAccountNumber).visibility = View.VISIBLE
        balanceBean?.account = account
        findViewById<TextView>(R.id.tvAccountNumber).text = account
        dialogBinding?.dismiss()
    }

    override fun withdraw() {
        getData(false)
    }

    /**
     * Reloads first, whatever the outcome. A null or 0.0 amount shows no dialog.
     */
    override fun lottery(money: Double?) {
        getData(false)
        val priceValue = money ?: 0.0
        if (priceValue == 0.0) return

        val strPrice = NumberFormatter.roundToTwoDecimals(priceValue)
        // The layout is set once. The content text is replaced on every draw before showing.
        if (dialog == null) {
            dialog = DialogBuilder(getContext0())
                .setLayoutRes(R.layout.dialog_red_envelope)
                .setSize(R.dimen.dp293, R.dimen.dp173)
                .setDimAmount(0.5f)
                .setClickListener(
                    View.OnClickListener {
                        when (it.id) {
                            R.id.tvConfirm -> {

                            }
                        }
                    },
                    R.id.tvConfirm
                )
        }
        val text = getString(R.string.red_envelope1, strPrice)
        dialog?.setText(R.id.tvContent, text)
        dialog?.show()
    }

    override fun balance(balanceDetail: List<BalanceDetailBean>?) {
        // A null or empty result clears the rows already shown too.
        resetData()
        // Adds the rows into the existing list so that the adapter's reference stays valid.
        if (!balanceDetail.isNullOrEmpty()) datas?.addAll(balanceDetail)
        this.prodAdapter()
    }

    /**
     * On the first call that has rows, this creates the adapter and configures the RecyclerView.
     * With no adapter yet and an empty list it returns, so nothing is set up until rows arrive.
     * After that, it only notifies the adapter, which reads the same datas list.
     */
    private fun prodAdapter() {
        if (recyAdapter == null) {
            if (datas == null || datas!!.isEmpty()) return
            recyAdapter = object : BaseRecyAdapter<BalanceDetailBean>(getContext0(), datas) {
                override fun convert(viewHolder: BaseViewHolder, entity: BalanceDetailBean, position: Int) {
                    val typeName = entity.typeName ?: ""
                    val amount = entity.amount ?: 0.0
                    val type = entity.type ?: 0
                    // A null time becomes 0L. The pattern uses unpadded month, day, hour, minute
                    // and second fields.
                    val time = entity.updated ?: 0L
                    val strTime =
                        DateFormatter.formatTime(time, "yyyy.M.d H:m:s")

                    // Type 0, which includes a null type, gets "+"; every other type gets "-". For
                    // example, amount 3.5 with type 1 is shown as "-" followed by the formatted
                    // 3.5.
                    val symbol = if (type == 0) "+" else "-"
                    val price =
                        symbol + NumberFormatter.formatTwoDecimals(amount)

                    viewHolder.setText(R.id.tvName, typeName)
                    viewHolder.setText(R.id.tvDate, strTime)
                    viewHolder.setText(R.id.tvPrice, price)
                }

                override fun getLayoutViewId(viewType: Int): Int {
                    return R.layout.item_balance
                }
            }

            val layoutManager = LinearLayoutManager(getContext0())
            // The same dp10 margin is used for both sides of the divider.
            val margin = getDimen_(R.dimen.dp10)
            findViewById<RecyclerView>(R.id.recyclerDetail)
                .addItemDecoration(
                    DecorationLine(
                        getContext0(),
                        margin.toInt(),
                        margin.toInt(),
                        1,
                        R.color.c_white,
                        R.color.c_white,
                        R.color.c_cccccc,
                        false,
                        false
                    )
                )
            findViewById<RecyclerView>(R.id.recyclerDetail).setHasFixedSize(true)
            // Turns off nested scrolling and focus for the list, so it does not take focus when
            // laid out.
            findViewById<RecyclerView>(R.id.recyclerDetail).isNestedScrollingEnabled = false
            findViewById<RecyclerView>(R.id.recyclerDetail).isFocusable = false
            findViewById<RecyclerView>(R.id.recyclerDetail).isFocusableInTouchMode = false
            findViewById<RecyclerView>(R.id.recyclerDetail).layoutManager = layoutManager
            findViewById<RecyclerView>(R.id.recyclerDetail).adapter = recyAdapter
        } else {
            recyAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Creates the list only once, then clears it in place on later calls, keeping the reference
     * the adapter holds.
     */
    private fun resetData() {
        if (datas == null) {
            datas = ArrayList<BalanceDetailBean>()
        } else {
            datas?.clear()
        }
    }

}
