package com.talletor.ipole.bean

/**
 * backGroup: 启动页大背景
 * infoImg: 信息图
 */
data class SplashDataBean(
    var backGroup: Int,
    var infoImg: Int
)
