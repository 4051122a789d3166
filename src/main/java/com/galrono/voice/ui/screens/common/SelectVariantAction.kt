package com.galrono.voice.ui.screens.common

import com.galrono.voice.smartpricing.SmartVariant
import com.galrono.voice.viewmodels.VoiceBillingViewModel

internal class SelectVariantAction(
    @get:JvmName("v0") private val `$viewModel`: VoiceBillingViewModel,
    @get:JvmName("v1") private val `$key`: String,
    @get:JvmName("v2") private val `$variant`: SmartVariant,
) : () -> Unit {
    /**
     * Always sends the key and variant fixed at construction, however often invoked.
     */
    override fun invoke() {
      `$viewModel`.selectVariant(`$key`, `$variant`)
    }
}
