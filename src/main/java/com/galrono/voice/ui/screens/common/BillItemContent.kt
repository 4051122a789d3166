/*
 * Draws one row of a lazy bill-item list: given an index, it looks up the item in the captured
 * list and shows it as a card inside a swipe-to-delete container. Swiping calls the view model's
 * removeBillItem with that item, and tapping the card stores the item in the shared editingItem
 * state. isListening is read inside the call, so the card follows its changes.
 */
package com.galrono.voice.ui.screens.common

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galrono.voice.components.BillItemCard
import com.galrono.voice.components.SwipeToDeleteContainer
import com.galrono.voice.models.BillItem
import com.galrono.voice.viewmodels.VoiceBillingViewModel

// Lazy list row: a swipe-to-delete bill item card followed by a spacer.
public class BillItemContent(
    private val items: List<BillItem>,
    private val viewModel: VoiceBillingViewModel,
    private val isListening: State<Boolean>,
    private val editingItem: MutableState<BillItem?>,
) {
    /**
     * Takes LazyItemScope as an argument because this is a method and not a lambda with that
     * receiver; index refers to the list captured when this object was built.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
      // Index must be within the captured list, or this lookup throws.
      val item = items[index]
      // animateItem is only reachable through LazyItemScope, hence the with(scope) wrapper.
      Box(with(scope) { Modifier.animateItem() }) {
        Column {
          SwipeToDeleteContainer(
            item = item,
            onDelete = { viewModel.removeBillItem(item) },
          ) {
            BillItemCard(
              item = item,
              isListening = isListening.value,
              onClick = {
                editingItem.value = item
              },
            )
          }
          // Follows every card, the last one included.
          Spacer(modifier = Modifier.height(8.dp))
        }
      }
    }
}
