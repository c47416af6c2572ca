/*
 * Keeps one tag's presence in a list consistent with its selected flag, matched by id. A selected
 * tag that is absent is appended, and a deselected tag that is present loses its first matching
 * entry. 1 is emitted only when the list was changed, and the flow then completes.
 */
package com.talletor.ipole.presenter

import com.talletor.ipole.bean.Tags
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe

/**
 * Adds or removes the tag in the list according to its selection state.
 */
internal class TagToggleEmitter(private val tags: ArrayList<Tags>?, private val data: Tags) : FlowableOnSubscribe<Int>{
    override fun subscribe(e: FlowableEmitter<Int>) {
        try {
            if (!tags.isNullOrEmpty()) {
                val filter = tags.filter {
                    it.id == data.id
                }
                if (data.selected) {
                    if (filter.isEmpty()) {
                        tags.add(data)
                        e.onNext(1)
                    }
                } else {
                    if (filter.isNotEmpty()) {
                        tags.remove(filter[0])
                        e.onNext(1)
                    }
                }
            } else if (data.selected) {
                tags?.add(data)
                e.onNext(1)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        e.onComplete()
    }
}
