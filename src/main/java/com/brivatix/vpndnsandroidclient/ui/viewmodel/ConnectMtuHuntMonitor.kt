/*
 * Suspends in monitorMtuHunt on the view model until it returns.
 */
package com.brivatix.vpndnsandroidclient.ui.viewmodel

internal suspend fun MainViewModel.connectMtuHuntMonitor() {
    monitorMtuHunt()
}
