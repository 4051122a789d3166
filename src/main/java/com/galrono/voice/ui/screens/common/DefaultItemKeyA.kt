package com.galrono.voice.ui.screens.common

/**
 * Returns null for every item, so all items get the same null value.
 */
public object DefaultItemKeyA : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
