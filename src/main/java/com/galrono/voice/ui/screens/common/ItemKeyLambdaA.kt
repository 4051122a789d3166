package com.galrono.voice.ui.screens.common

import com.galrono.voice.models.BillItem

public class ItemKeyLambdaA(
    @get:JvmName("v0") private val `$key`: (BillItem) -> Any,
    @get:JvmName("v1") private val `$items`: List<BillItem>,
) : (Int) -> Any {
    /**
     * Index must lie in 0 until items.size, or the list lookup throws.
     */
    override fun invoke(index: Int): Any = `$key`(`$items`[index])
}
