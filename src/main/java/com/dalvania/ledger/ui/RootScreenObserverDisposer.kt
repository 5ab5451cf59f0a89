/*
 * Compose effect result that removes the given lifecycle observer from its owner's lifecycle when
 * disposed, pairing with an earlier addObserver.
 */
package com.dalvania.ledger.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class RootScreenObserverDisposer(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() { owner.lifecycle.removeObserver(observer) }
}
