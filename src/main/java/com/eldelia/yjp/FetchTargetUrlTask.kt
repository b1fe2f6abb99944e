/*
 * Resolves a target URL from apiUrl by delegating to MainActivity.fetchTargetUrl and returns its
 * nullable result as it is.
 */
package com.eldelia.yjp

/**
 * 通过 apiUrl 获取目标 URL。
 */
private class FetchTargetUrlTask(
    private val activity: MainActivity,
    private val apiUrl: String,
) {
    suspend fun run(): String? = activity.fetchTargetUrl(apiUrl)
}
