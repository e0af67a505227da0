/*
 * Builds the trace backend by class name through reflection, so the chosen class needs a public
 * no-argument constructor.
 */
package com.cylerex.base.trace

/**
 * 构造统计工具的工厂类
 */
object TraceFactory {

    /**
     * 创建统计事件工具
     */
    fun createTraceSession(): ITraceEvent? {
        return when ("sdk") {
            "sdk" -> {
                // Any failure to load, construct or cast the class returns null instead of
                // throwing.
                try {
                    Class.forName("com.cylerex.base.trace.SDKEventTrace").newInstance() as ITraceEvent
                } catch (e: Exception) {
                    null
                }
            }
            "hitranslate" -> {
                try {
                    Class.forName("com.cylerex.base.trace.HiTranslatTrace").newInstance() as ITraceEvent
                } catch (e: Exception) {
                    null
                }
            }
            else -> null
        }
    }

}
