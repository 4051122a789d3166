package com.galrono.voice.ui.screens.common

public class ItemKeyLambdaB<T>(
    @get:JvmName("v0") private val `$key`: (T) -> Any,
    @get:JvmName("v1") private val `$items`: List<T>,
) : (Int) -> Any {
    /**
     * Index must lie in 0 until items.size; the key result is never null.
     */
    override fun invoke(index: Int): Any = `$key`(`$items`[index])
}
