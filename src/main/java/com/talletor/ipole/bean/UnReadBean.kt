package com.talletor.ipole.bean

/**
 * msg/unread answer: newMsg is true while there are messages not yet seen.
 */
data class UnReadBean(
        var newMsg: Boolean? = false
)
