package com.talletor.ipole.utils

/**
 * The result map an Alipay payment hands back: resultStatus ("9000" means paid), result and memo.
 * Keys other than these three are ignored.
 */
class PayResult(rawResult: Map<String, String>) {
    private val resultStatus: String? = rawResult["resultStatus"]
    private val result: String? = rawResult["result"]
    private val memo: String? = rawResult["memo"]

    fun getResultStatus(): String? = resultStatus

    fun memo(): String? = memo

    override fun toString(): String {
        return "resultStatus={$resultStatus};memo={$memo};result={$result}"
    }
}
