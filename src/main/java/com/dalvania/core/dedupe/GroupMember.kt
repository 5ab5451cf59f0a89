package com.dalvania.core.dedupe

import com.dalvania.core.model.DuplicateStatus

/** 去重组内成员投影。 */
data class GroupMember(val id: Long, val occurredAt: Long, val status: DuplicateStatus)
