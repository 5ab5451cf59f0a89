/*
 * Formats epoch milliseconds and calendar values as Chinese-style text, defaulting to the
 * Zones.SHANGHAI zone; monthRange turns a month into a half-open millisecond range.
 */
package com.dalvania.core.model

import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** 时间格式化。默认按东八区呈现。*/
object TimeFormat {
    private val dateTime = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private val clock = DateTimeFormatter.ofPattern("HH:mm")
    /**
     * Indexed by DayOfWeek.value - 1, so Monday (value 1) is index 0 and Sunday (value 7) is index
     * 6.
     */
    private val week =
        listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")

    fun dateTime(epochMillis: Long, zone: ZoneId = Zones.SHANGHAI): String =
        Instant.ofEpochMilli(epochMillis).atZone(zone).format(dateTime)

    fun clock(epochMillis: Long, zone: ZoneId = Zones.SHANGHAI): String =
        Instant.ofEpochMilli(epochMillis).atZone(zone).format(clock)

    fun monthTitle(month: YearMonth): String = "${month.year}年${month.monthValue}月"

    /** 天分组标题：`10月8日 周三 · 今天`。*/
    fun dayHeading(day: LocalDate, today: LocalDate = LocalDate.now(Zones.SHANGHAI)): String {
        val base = "${day.monthValue}月${day.dayOfMonth}日 ${week[day.dayOfWeek.value - 1]}"
        // Today is checked before yesterday; any other date, including future dates, gets no
        // suffix.
        return when (day) {
            today -> "$base · 今天"
            today.minusDays(1) -> "$base · 昨天"
            else -> base
        }
    }

    /**
     * 月份 → 该月在给定时区的毫秒区间 `[月初, 下月初)`（半开区间）。
     */
    fun monthRange(month: YearMonth, zone: ZoneId = Zones.SHANGHAI): LongRange {
        // The start of day is taken in the given zone, so in UTC+8 the range begins 8 hours before
        // UTC midnight on the 1st.
        val start = month.atDay(1).atStartOfDay(zone).toInstant().toEpochMilli()
        val end = month.plusMonths(1).atDay(1).atStartOfDay(zone).toInstant().toEpochMilli()
        return start until end
    }
}
