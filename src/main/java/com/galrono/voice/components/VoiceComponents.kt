/*
 * Builds the Compose pieces of a voice-driven point-of-sale screen: a header with a pulsing
 * microphone orb and a live transcript pill, bill line cards that can be swiped left to delete, a
 * bill total panel with a save button, and transaction history rows. SwipeToDeleteContainer wraps
 * any content. When a swipe passes the threshold, it swaps that content for DeletionParticleEffect
 * and passes onDelete through as the effect's completion callback, so the caller hears of the
 * deletion only after the 500 ms burst. CompactPOSHeader embeds VoiceOrbSection in compact mode
 * and forwards taps on it to onMicClick. The header picks its labels and icons by comparing
 * userRole to "admin". Apart from drag, animation and particle state kept with remember, every
 * composable here draws only what its parameters give it.
 */
package com.galrono.voice.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Logout
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.PaddingValues
import com.galrono.voice.models.BillItem
import com.galrono.voice.models.POSTransaction
import com.galrono.voice.ui.theme.BorderWhite
import com.galrono.voice.ui.theme.GlassWhite
import com.galrono.voice.ui.theme.MintGreen
import com.galrono.voice.ui.theme.NeonCyan
import com.galrono.voice.ui.theme.TextPrimary
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.roundToInt
import kotlin.random.Random

/**
 * Dragging left reveals a growing delete icon behind the content. Releasing past the threshold
 * fires a haptic, replaces the content with a particle burst and calls onDelete when the burst
 * ends. Releasing before the threshold springs the content back to rest.
 */
@Composable
fun SwipeToDeleteContainer(
    item: BillItem,
    onDelete: () -> Unit,
    content: @Composable () -> Unit
) {
    // Raw finger position in pixels, kept at zero or below by the drag callback. The reveal layer
    // reads it directly, while the card follows the animated copy below.
    var offsetX by remember { mutableStateOf(0f) }
    // Nothing here sets this back to false, so once it is set the content stays replaced by the
    // particle effect until this composable leaves composition.
    var isDeleting by remember { mutableStateOf(false) }
    val density = LocalDensity.current
    val hapticFeedback = LocalHapticFeedback.current
    
    // Negative because swiping left makes offsetX negative. Converting with density keeps the
    // physical distance the same on every screen; at a density of 2.75, -120dp is -330 px.
    val deleteThreshold = with(density) { -120.dp.toPx() } // Swipe distance that triggers deletion
    
    // While dragging, the spring chases offsetX, so the card trails the finger with a bouncy,
    // low-stiffness motion. After a short release, offsetX resets to 0 and the card springs home.
    // The deleting target of three thresholds is set in the same step that removes the content box
    // from composition.
    val animatedOffset by animateFloatAsState(
        targetValue = if (isDeleting) deleteThreshold * 3f else offsetX,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioMediumBouncy,
            stiffness = Spring.StiffnessLow
        ),
        label = "SwipeOffset"
    )

    // IntrinsicSize.Min makes the box as tall as its content, so the background layer's
    // fillMaxSize matches the card's height instead of expanding to fill the parent.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
    ) {
        // Bottom Layer: background with delete reveal
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(vertical = 4.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(Color(0xD90A0A0F))
                .border(0.5.dp, Brush.horizontalGradient(listOf(Color.Transparent, NeonCyan.copy(alpha = 0.15f))), RoundedCornerShape(24.dp)),
            contentAlignment = Alignment.CenterEnd
        ) {
            // Reveal: the icon sharpens and grows as the swipe deepens
            if (offsetX < -10f) {
                // Fraction of the threshold travelled, clamped to 0..1. For example, a 60dp swipe
                // against the 120dp threshold gives 0.5, which sets the icon's blur to 1.5dp. The
                // reveal only starts after 10 px so small jitters show nothing.
                val progress = (-offsetX / abs(deleteThreshold)).coerceIn(0f, 1f)
                
                // The tinted strip is exactly as wide as the swipe distance and sits against the
                // right edge because the parent aligns content to CenterEnd, so it fills the gap
                // the card leaves behind.
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .width(with(density) { (-offsetX).toDp() })
                        .background(
                            Brush.horizontalGradient(
                                listOf(Color.Transparent, NeonCyan.copy(alpha = 0.08f), NeonCyan.copy(alpha = 0.2f))
                            )
                        )
                )
                // The scale uses the unclamped ratio capped at 1.3, so the icon keeps growing up
                // to 30% past the threshold. At half the threshold it is drawn at 0.5 scale. Blur
                // falls from 3dp to 0 as progress reaches 1.
                Icon(
                    imageVector = Icons.Rounded.DeleteOutline,
                    contentDescription = null,
                    modifier = Modifier
                        .padding(end = 28.dp)
                        .scale(minOf(1.3f, -offsetX / abs(deleteThreshold)))
                        .blur(maxOf(0.dp, (3.dp - (progress * 3f).dp))),
                    tint = NeonCyan
                )
            }
        }

        // Particle Effect for Deletion
        if (isDeleting) {
            // onDelete is passed straight through as onComplete, so the caller removes the item
            // only after the burst animation finishes.
            DeletionParticleEffect(modifier = Modifier.fillMaxSize(), onComplete = onDelete)
        } else {
            // Top Layer: Interactive Content
            Box(
                modifier = Modifier
                    .offset { IntOffset(animatedOffset.roundToInt(), 0) }
                    .draggable(
                        orientation = Orientation.Horizontal,
                        state = rememberDraggableState { delta ->
                            val newOffset = offsetX + delta
                            // A delta that would move the card right of its rest position is
                            // ignored rather than clamped, so offsetX never becomes positive.
                            if (newOffset <= 0) {
                                offsetX = newOffset
                            }
                        },
                        onDragStopped = {
                            if (offsetX < deleteThreshold) {
                                // Both values are negative and the comparison is strict. A release
                                // at 130dp past rest triggers deletion; a release at exactly 120dp
                                // springs back.
                                hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                                isDeleting = true // Trigger particle effect
                            } else {
                                // Resetting the raw offset retargets animatedOffset to 0, and the
                                // spring animates the card home.
                                offsetX = 0f // Spring back
                            }
                        }
                    )
            ) {
                // The caller's content is composed only while not deleting, so it disappears the
                // moment the particle effect takes over.
                content()
            }
        }
    }
}

@Composable
fun DeletionParticleEffect(modifier: Modifier = Modifier, onComplete: () -> Unit) {
    // The card bursts into cyan particles that fly out from its centre and fade over 500 ms;
    // onComplete runs once, when the burst has ended.
    val progress = remember { Animatable(0f) }
    // Each particle is a pair of a direction in radians (0 to 2π) and a speed factor (0.3 to 1.0).
    // It is drawn once and kept by remember so the burst does not re-randomise on every animation
    // frame.
    val particles = remember { List(24) { (Random.nextFloat() * 2f * PI.toFloat()) to (0.3f + Random.nextFloat() * 0.7f) } }
    // Keyed on Unit, so it runs once when the effect enters composition. If the effect leaves
    // composition first, the coroutine is cancelled and onComplete is not called.
    LaunchedEffect(Unit) {
        progress.animateTo(1f, tween(500, easing = FastOutSlowInEasing))
        onComplete()
    }
    Canvas(modifier = modifier) {
        particles.forEach { (angle, speed) ->
            val distance = speed * progress.value
            // Alpha fades linearly from 1 to 0 and the radius shrinks from 3dp to 1.5dp over the
            // same 500 ms.
            drawCircle(
                color = NeonCyan.copy(alpha = 1f - progress.value),
                radius = 3.dp.toPx() * (1f - progress.value / 2f),
                center = center + Offset(cos(angle) * distance * size.width / 2f, sin(angle) * distance * size.height)
            )
        }
    }
}

/**
 * Any userRole other than the exact string "admin", including different casing, gets the staff
 * label and a logout icon on the settings button. The back button always shows the logout icon.
 */
@Composable
fun CompactPOSHeader(
    isListening: Boolean,
    partialText: String,
    onBack: () -> Unit,
    onSettings: () -> Unit,
    onMicClick: () -> Unit,
    userRole: String = "admin",
    storeName: String = "GalroNo AI"
) {
    // statusBarsPadding comes first so the card clears the status bar before its own 16dp and 8dp
    // margins. clip comes before background so the glass fill takes the rounded shape.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(32.dp))
            .background(GlassWhite)
            .border(0.5.dp, BorderWhite.copy(alpha = 0.2f), RoundedCornerShape(32.dp))
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // 0. Back Button
            IconButton(
                onClick = onBack,
                modifier = Modifier.size(32.dp)
            ) {
                Icon(
                    imageVector = Icons.Rounded.Logout,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = Color.Gray
                )
            }

            Spacer(modifier = Modifier.width(8.dp))

            // 1. Brand & Context
            Column(modifier = Modifier.weight(1f)) {
                // Long store names are cut to one line with an ellipsis so the orb and buttons
                // keep their widths.
                Text(
                    storeName,
                    style = MaterialTheme.typography.titleSmall,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Black,
                    color = NeonCyan,
                    maxLines = 1, 
                    overflow = TextOverflow.Ellipsis
                )
                // The session label is chosen by exact string comparison with "admin".
                Text(
                    if (userRole == "admin") "ADMIN SESSION" else "STAFF TERMINAL",
                    color = Color.Gray,
                    fontSize = 8.sp,
                    letterSpacing = 0.5.sp,
                    style = MaterialTheme.typography.labelSmall
                )
            }

            // 2. Compact Voice Orb
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onMicClick
                    ),
                contentAlignment = Alignment.Center
            ) {
                // The compact orb is 36dp inside this 48dp box, but its glow layer is 57.6dp. The
                // box's CircleShape clip cuts the glow at 48dp. Taps have no ripple because
                // indication is null.
                VoiceOrbSection(isListening = isListening, isCompact = true)
            }

            Spacer(modifier = Modifier.width(8.dp))
            
            // 3. Pill-Box Transcript (Orb Side)
            Box(
                modifier = Modifier
                    .width(70.dp)
                    .height(36.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.White.copy(alpha = 0.05f))
                    .border(0.5.dp, BorderWhite.copy(alpha = 0.1f), RoundedCornerShape(12.dp))
                    .padding(horizontal = 6.dp),
                contentAlignment = Alignment.Center
            ) {
              // The pill is fixed at 70dp by 36dp with two lines at most, so longer partial
              // transcripts show only their opening words.
              Text(
                    text = if (isListening) {
                        // An empty partial result while listening shows "Waiting" rather than an
                        // empty pill, so the user can tell listening from idle.
                        if (partialText.isEmpty()) "Waiting" else partialText
                    } else {
                        "Idle"
                    },
                    color = if (isListening) MintGreen else Color.Gray,
                    style = MaterialTheme.typography.labelSmall,
                    fontSize = 8.sp,
                    lineHeight = 10.sp,
                    maxLines = 2 
                )
            }
            
            Spacer(modifier = Modifier.width(8.dp))

            // 4. Settings / Logout
            IconButton(onClick = onSettings, modifier = Modifier.size(32.dp)) {
                // For non-admins the icon changes to a red-tinted logout, but the click still goes
                // to onSettings. What that tap does is up to the caller.
                Icon(
                    if (userRole == "admin") Icons.Rounded.Settings else Icons.Rounded.Logout, 
                    contentDescription = null, 
                    modifier = Modifier.size(20.dp),
                    tint = if (userRole == "admin") Color.Gray else Color.Red.copy(alpha = 0.6f)
                )
            }
        }
    }
}

@Composable
fun VoiceOrbSection(
    isListening: Boolean = false,
    isCompact: Boolean = false
) {
    // Two looping animations drive the orb. The scale runs 1 to 1.15 over 800 ms while listening,
    // a 1.6 s round trip, and 1 to 1.05 over 2 s when idle, a 4 s round trip. Both reverse at each
    // end.
    val infiniteTransition = rememberInfiniteTransition()
    
    // Dynamic scales based on listening state - more energetic when listening
    val scale by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = if (isListening) 1.15f else 1.05f,
        animationSpec = infiniteRepeatable(
            animation = tween(if (isListening) 800 else 2000, easing = LinearOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        )
    )
    
    // The glow pulse runs 0.3 to 0.8 while listening and 0.3 to 0.5 when idle, over 1.5 s each
    // way. It is multiplied by 0.15 below, so the glow's opacity peaks at 0.12.
    val alpha by infiniteTransition.animateFloat(
        initialValue = 0.3f,
        targetValue = if (isListening) 0.8f else 0.5f,
        animationSpec = infiniteRepeatable(
            animation = tween(1500, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        )
    )

    // Mint while listening and cyan when idle. The border gradient below always uses both colours
    // whatever the state.
    val orbColor = if (isListening) MintGreen else NeonCyan
    // The glow is 1.6 times the orb size: 128dp around the full 80dp orb and 57.6dp around the
    // compact 36dp one.
    val orbSize = if (isCompact) 36.dp else 80.dp

    // Both layers are centred on top of each other, and the glow is drawn first so it sits behind
    // the core orb.
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
    ) {
        // Outer Glow
        Box(
            modifier = Modifier
                .size(orbSize * 1.6f)
                .blur(if (isCompact) 15.dp else 40.dp)
                .background(
                    color = orbColor.copy(alpha = alpha * 0.15f),
                    shape = CircleShape
                )
        )
        // Core Orb
        Box(
            modifier = Modifier
                .size(orbSize)
                .scale(scale)
                .clip(CircleShape)
                .background(
                    Brush.radialGradient(
                        listOf(
                            orbColor.copy(alpha = 0.4f),
                            Color.Transparent
                        )
                    )
                )
                .border(
                    if (isCompact) 1.dp else 1.5.dp, 
                    Brush.linearGradient(listOf(NeonCyan, MintGreen)), 
                    CircleShape
                )
                .shadow(
                    elevation = if (isCompact) 10.dp else 20.dp, 
                    shape = CircleShape, 
                    spotColor = orbColor, 
                    ambientColor = orbColor
                ),
            contentAlignment = Alignment.Center
        ) {
            // The icon sits inside the scaled core box, so it pulses with the orb; its size does
            // not change with isListening, only its tint.
            Icon(
                Icons.Rounded.Mic, 
                contentDescription = null, 
                tint = if(isListening) MintGreen else Color.White, 
                modifier = Modifier.size(if (isCompact) 18.dp else 32.dp)
            )
        }
    }
}

/**
 * Shows a total string supplied by the caller and a SAVE button wired to onCloseShift.
 */
@Composable
fun POSSummaryPanel(total: String, onCloseShift: () -> Unit) {
    // The outer padding comes before clip, so it forms a margin outside the rounded card. The
    // padding after border insets the content inside it.
    Box(
        modifier = Modifier
            .padding(horizontal = 16.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(32.dp))
            .background(Color(0xE60A0A0A))
            .border(1.dp, BorderWhite.copy(alpha = 0.1f), RoundedCornerShape(32.dp))
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
           // Weight 1f gives the total all the width the button leaves, so a long total ellipsises
           // instead of pushing the button off the row.
           Column(modifier = Modifier.weight(1f)) {
                Text("BILL TOTAL", color = Color.Gray, fontSize = 9.sp, style = MaterialTheme.typography.labelSmall, letterSpacing = 1.sp)
                // The total is shown exactly as passed, with only a rupee sign in front; "1250.50"
                // is displayed as "₹1250.50".
                Text("₹$total", color = NeonCyan, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace, fontSize = 24.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Button(
                onClick = onCloseShift,
                modifier = Modifier
                    .height(48.dp)
                    .shadow(elevation = 8.dp, shape = RoundedCornerShape(16.dp), ambientColor = NeonCyan),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = NeonCyan),
                contentPadding = PaddingValues(horizontal = 16.dp)
            ) {
                Text("SAVE", color = Color.Black, fontWeight = FontWeight.Black, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

@Composable
fun BillItemCard(item: BillItem, isListening: Boolean = false, onClick: () -> Unit) {
    // clickable comes after clip so the ripple follows the rounded corners. The padding comes
    // after clickable, so the whole card, padding included, responds to taps.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 0.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xD9101015))
            .border(0.5.dp, Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.06f), Color.Transparent)), RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp)
    ) {
       Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.White.copy(alpha = 0.03f))
                    .border(0.5.dp, NeonCyan.copy(alpha = 0.08f), RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center
            ) {
                // The emoji tile is a fixed 38dp square, so every row lines up whatever the emoji.
                Text(item.emoji, fontSize = 18.sp)
            }
            Spacer(modifier = Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(item.name, color = Color.White, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 15.sp)
                // Parts are added only when present. Quantity 2, unit "kg" and unit price "40"
                // read "2 kg x ₹40"; with empty unit and price the line is just "2".
                Text(
                    text = "${item.qty}${if(item.unit.isNotEmpty()) " ${item.unit}" else ""}${if(item.unitPrice.isNotEmpty()) " x ₹${item.unitPrice}" else ""}",
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace,
                    letterSpacing = 0.3.sp,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            // totalPrice is shown as given; this card does not compute it from quantity and unit
            // price.
            Text("₹${item.totalPrice}", color = NeonCyan, fontWeight = FontWeight.Black, fontSize = 18.sp, letterSpacing = (-0.3).sp, fontFamily = FontFamily.Monospace)
        }
    }
}

@Composable
fun POSTransactionCard(tx: POSTransaction) {
    // The background is GlassWhite further reduced to 4% alpha, so history rows sit fainter than
    // the header card.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(GlassWhite.copy(alpha = 0.04f))
            .border(0.5.dp, BorderWhite.copy(alpha = 0.08f), RoundedCornerShape(20.dp))
            .padding(12.dp)
    ) {
       Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
           Column(modifier = Modifier.weight(1f)) {
                // The id sits above the title in small faded cyan text.
                Text(tx.id, color = NeonCyan.copy(alpha = 0.6f), fontSize = 8.sp, style = MaterialTheme.typography.labelSmall)
                // The title is cut to one line so the amount column keeps its place at the right.
                Text(tx.title, color = TextPrimary, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
            }
            Column(horizontalAlignment = Alignment.End) {
                // The amount is shown as given with a rupee sign, in monospace type like the other
                // price texts.
                Text("₹${tx.amount}", color = NeonCyan, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
                // isVoice changes only the status colour, mint for voice transactions and grey
                // otherwise; the status text itself comes straight from the transaction.
                Text(tx.status, color = if(tx.isVoice) MintGreen else Color.Gray, fontSize = 7.sp, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
