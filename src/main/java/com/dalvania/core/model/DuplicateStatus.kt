package com.dalvania.core.model

/** Duplicate flag, owner-facing: 不计入 = not counted, 都计入 = both counted. */
enum class DuplicateStatus(val label: String) {
    NONE("无"),
    SUSPECTED("疑似重复"),
    CONFIRMED_DUP("不计入"),
    CONFIRMED_KEEP("都计入");

    /**
     * Unlike Direction.fromLabel, a misspelled label silently becomes NONE here instead of null.
     */
    companion object {
        /** Unknown labels fall back to NONE. */
        fun fromLabel(label: String): DuplicateStatus =
            entries.firstOrNull { it.label == label.trim() } ?: NONE
    }
}
