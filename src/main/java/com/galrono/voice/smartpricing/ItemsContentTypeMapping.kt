package com.galrono.voice.smartpricing

internal class ItemsContentTypeMapping(
    private val contentType: Function1<SmartItem, Any?>,
    private val items: List<SmartItem>,
) : Function1<Int, Any?> {
    /**
     * An out-of-range index throws; a null content type is returned unchanged.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
