/*
 * Holds one countdown instance's display settings and counts whole days from today to targetDate.
 */
package com.veldaro.minipomo.widget

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * 倒数日小组件数据类
 */
data class CountdownWidgetData(
  val instanceId: String,
  val title: String,
  val targetDate: String,  // ISO 格式: yyyy-MM-dd
  val emoji: String,
  val backgroundColor: Int,
  val foregroundColor: Int
) {
  /**
   * 计算剩余天数
   */
  fun getRemainingDays(): Int {
    return try {
      // Only the first ten characters are parsed; past dates give negatives, and short or
      // unparseable strings give 0.
      val target = LocalDate.parse(targetDate.substring(0, 10))
      val today = LocalDate.now()
      ChronoUnit.DAYS.between(today, target).toInt()
    } catch (e: Exception) {
      0
    }
  }
}
