/*
 * Refreshes stats immediately, then again after each 10-second delay, until the coroutine scope is
 * cancelled.
 */
package com.talbetix

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.autoRefreshStats(activity: ConfigActivity) {
    while (isActive) {
        activity.vm.refreshStats()
        delay(10_000)
    }
}
