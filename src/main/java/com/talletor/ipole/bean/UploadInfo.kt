package com.talletor.ipole.bean

/**
 * user/version answer: the newest release and where to download it.
 */
data class UploadInfo(
        var versionCode: Int? = 0,
        var versionName: String? = "",
        var url: String? = ""
)
