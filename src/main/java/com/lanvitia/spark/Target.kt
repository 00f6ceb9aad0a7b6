package com.lanvitia.spark

/**
 * 作品目标（多目标调度的单条）：名称与链接，均默认为空字符串。
 */
data class Target(val name: String = "", val url: String = "")
