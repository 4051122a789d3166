package com.galrono.voice.smartpricing

// Default content type for list items: every item has none.
internal object NullContentType : (Any?) -> Nothing? {
    /**
     * Any? input and Nothing? result let this fit any item type's content-type slot.
     */
    override fun invoke(item: Any?): Nothing? = null
}
