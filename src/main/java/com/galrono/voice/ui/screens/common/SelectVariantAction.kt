/*
 * Packages a view model, key and variant as a no-argument function usable wherever a () -> Unit
 * callback is expected.
 */
package com.galrono.voice.ui.screens.common

import com.galrono.voice.smartpricing.SmartVariant
import com.galrono.voice.viewmodels.VoiceBillingViewModel

internal class SelectVariantAction(
    private val viewModel: VoiceBillingViewModel,
    private val key: String,
    private val variant: SmartVariant,
) : () -> Unit {
    /**
     * Every invocation passes the same captured key and variant.
     */
    override fun invoke() {
      viewModel.selectVariant(key, variant)
    }
}
