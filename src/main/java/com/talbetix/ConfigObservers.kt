/*
 * Launches two concurrent collectors in this scope, routing view-model state to render and events
 * to onEvent.
 */
package com.talbetix

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.observeConfig(activity: ConfigActivity) {
    launch { activity.vm.state.collect { activity.render(it) } }
    launch { activity.vm.events.collect { activity.onEvent(it) } }
}
