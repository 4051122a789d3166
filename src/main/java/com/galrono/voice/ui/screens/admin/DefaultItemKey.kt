package com.galrono.voice.ui.screens.admin

/**
 * A single shared instance that holds no state, so any caller can reuse it.
 */
private object DefaultItemKey : (Any?) -> Nothing? {
    /**
     * Yields null for every item.
     */
    override fun invoke(item: Any?): Nothing? = null
}
