package com.veldaro.minipomo.widget

/**
 * 打卡小部件数据类
 */
data class CheckInWidgetData(
    val instanceId: String,
    val title: String,
    val target: String,
    val emoji: String,
    val days: Int,
    val isTodayCheckedIn: Boolean,
    val backgroundColor: Int,
    val foregroundColor: Int
)
