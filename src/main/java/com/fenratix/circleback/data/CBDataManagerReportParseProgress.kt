package com.fenratix.circleback.data

import com.fenratix.circleback.nabUpload.ParseContactListener
import kotlin.jvm.internal.Ref

// Reports the current count, then advances the shared counter
private fun reportParseProgress(parseContactListener: ParseContactListener, totalCount: Int, counter: Ref.IntRef) {
    // The post-increment means the first call reports 0.
    parseContactListener.onParseProcess(totalCount, counter.element++)
}
