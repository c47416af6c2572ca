/*
 * Removes one tag, matched by id, from the first list and clears its selected flag in two other
 * lists, then completes. The removal always emits 1 whether or not a match was found. Each match
 * in the selected list emits 2, and each match in the hot list emits 3.
 */
package com.talletor.ipole.presenter

import com.talletor.ipole.bean.Tags
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe

/**
 * Removes the tag from the chosen list and clears its selection in the other lists,
 * emitting 1, 2 or 3 for the list that changed.
 */
internal class TagDeselectEmitter(private val tags: ArrayList<Tags>?, private val data: Tags,
                                  private val selectedTags: ArrayList<Tags>?,
                                  private val tagsHots: ArrayList<Tags>?) : FlowableOnSubscribe<Int>{
    override fun subscribe(e: FlowableEmitter<Int>) {
        // When tags is null, the other two lists are left untouched, nothing is emitted and the
        // flow only completes.
        tags?.let { tagList ->
            val filter = tagList.filter {
                it.id == data.id
            }
            if (filter.isNotEmpty()) {
                // Only the first entry with this id is removed; later entries with the same id
                // stay in the list.
                tagList.remove(filter[0])
            }

            e.onNext(1)


            selectedTags?.forEach {
                if (it.id == data.id) {
                    it.selected = false
                    // Emits once per matching entry, so duplicate ids produce repeated 2s and
                    // repeated view refreshes.
                    e.onNext(2)
                }
            }

            tagsHots?.forEach {
                if (it.id == data.id) {
                    it.selected = false
                    e.onNext(3)
                }
            }

        }
        e.onComplete()
    }


}
