/*
 * Holds the shared zone that TimeFormat uses as its default.
 */
package com.dalvania.core.model

import java.time.ZoneId

/** 北京时间（东八区，UTC+8）。*/
object Zones {
    val SHANGHAI: ZoneId = ZoneId.of("Asia/Shanghai")
}
