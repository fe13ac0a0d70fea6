/*
 * Holds one anniversary widget's parsed settings and derives the day count it shows.
 */
package com.veldaro.minipomo.widget

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * 纪念日小部件数据类
 */
data class AnniversaryWidgetData(
    val instanceId: String,
    val title: String,
    val startDate: String,
    val emoji: String,
    val backgroundColor: Int,
    val foregroundColor: Int
) {
    /**
     * 计算已过天数（距开始日期）
     */
    fun getElapsedDays(): Int {
        return try {
            // Only the first ten characters are parsed, cutting a date-time down to its date. A
            // short or unparsable string throws and yields 0, and a future start gives a negative
            // count.
            val start = LocalDate.parse(startDate.substring(0, 10))
            val today = LocalDate.now()
            ChronoUnit.DAYS.between(start, today).toInt()
        } catch (e: Exception) {
            0
        }
    }
}
