/*
 * Passes the current values held in both refs to refreshCacheSize.
 */
package com.obneren.activities

import kotlin.jvm.internal.Ref

internal fun applyStorageResult(
    main: Main,
    sizes: Ref.ObjectRef<LongArray?>,
    remaining: Ref.LongRef,
) {
    main.refreshCacheSize(sizes.element, remaining.element)
}
