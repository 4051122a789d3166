/*
 * A shared function object that gives every list item a null content type.
 */
package com.galrono.voice.ui.screens.common

public object VariantItemsDefaultContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, whatever it is.
     */
    override fun invoke(item: Any?): Nothing? = null
}
