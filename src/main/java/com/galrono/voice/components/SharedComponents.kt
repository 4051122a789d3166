/*
 * Shared Compose building blocks for the app's dark neon screens: glass-styled cards and headers,
 * a bottom navigation bar with a raised center mic button, settings rows, seat plan choices, a
 * date range dialog, and a full-screen decorative background. Apart from animation values, the
 * components hold no state of their own. Callers pass in what is selected or active and get clicks
 * back through callbacks, such as onNavigate with route strings. The date dialog edits a
 * DateRangePickerState owned by the caller, and pickedDaysToLocalRange turns that state's selected
 * UTC days into a local millisecond range.
 */
package com.galrono.voice.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.AutoGraph
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.DateRangePickerDefaults
import androidx.compose.material3.DateRangePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.galrono.voice.ui.theme.BorderWhite
import com.galrono.voice.ui.theme.DeepBlack
import com.galrono.voice.ui.theme.ElectricBlue
import com.galrono.voice.ui.theme.GlassWhite
import com.galrono.voice.ui.theme.MutedText
import com.galrono.voice.ui.theme.NeonCyan
import com.galrono.voice.utils.SubscriptionPlans
import java.util.Calendar
import java.util.TimeZone

/**
 * Rounded translucent panel whose children stack vertically, because the content lambda runs
 * inside a Column.
 */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    padding: Dp = 20.dp,
    cornerRadius: Dp = 24.dp,
    content: @Composable ColumnScope.() -> Unit
) {
    // The clip comes first so the background and border follow the rounded corners. Padding comes
    // last, so it insets the content inside the border rather than adding space outside it.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(cornerRadius))
            .background(GlassWhite)
            .border(1.dp, Brush.verticalGradient(listOf(Color.White.copy(0.12f), Color.White.copy(0.04f))), RoundedCornerShape(cornerRadius))
            .padding(padding)
    ) {
        Column(content = content)
    }
}

/**
 * Top bar with a circular logo and a single-line title. When onBack is non-null, the circle
 * becomes clickable and shows a back arrow instead of the mic icon.
 */
@Composable
fun PremiumHeader(modifier: Modifier = Modifier, title: String = "GalroNo AI", subtitle: String? = null, onBack: (() -> Unit)? = null) {
    // The outer padding comes before the clip, so the bar sits 20dp in from the screen sides. The
    // border gradient fades from BorderWhite at the top to transparent.
    Box(modifier = modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp).clip(RoundedCornerShape(24.dp)).background(GlassWhite).border(1.dp, Brush.verticalGradient(listOf(BorderWhite, Color.Transparent)), RoundedCornerShape(24.dp))) {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Logo box, doubles as back button when onBack is set
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .clip(CircleShape)
                    .background(NeonCyan.copy(0.15f))
                    .border(1.dp, NeonCyan.copy(0.5f), CircleShape)
                    .then(if (onBack != null) Modifier.clickable { onBack() } else Modifier),
                contentAlignment = Alignment.Center
            ) {
                // A blurred disc behind the icon gives it a soft glow. Box stacks its children in
                // order, so the Icon that follows is drawn on top of it.
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .blur(12.dp)
                        .background(NeonCyan.copy(0.2f), CircleShape)
                )
                Icon(
                    if (onBack != null) Icons.AutoMirrored.Rounded.ArrowBack else Icons.Rounded.Mic, 
                    null, 
                    Modifier.size(22.dp), 
                    tint = NeonCyan
                )
            }
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives this column the width left after the logo, so a long title is cut
            // with an ellipsis on one line instead of pushing past the bar.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Center) {
                // The subtitle is shown, uppercased, above the title only when it is non-null.
                if (subtitle != null) Text(subtitle.uppercase(), color = NeonCyan, fontSize = 8.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp, style = MaterialTheme.typography.labelSmall)
                Text(title, color = Color.White, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Black, letterSpacing = 0.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/**
 * Bottom navigation bar with two icon groups on either side of a floating mic button. Which icons
 * appear depends on userRole and the two enable flags. Each icon calls onNavigate with its route
 * string.
 */
@Composable
fun BottomNavBar(
    modifier: Modifier = Modifier,
    activeIcon: ImageVector = Icons.Rounded.Mic,
    onNavigate: (String) -> Unit = {},
    userRole: String? = "admin",
    isStaffEnabled: Boolean = false,
    isVoiceEnabled: Boolean = true
) {
    // A role of exactly "staff" turns history and voice on no matter what the flags say. Any other
    // role, including null, follows the flags. Example with the defaults ("admin", staff flag
    // false, voice flag true): history is hidden; invoice, the mic, dashboard and settings are
    // shown.
    val isStaff = userRole == "staff"
    val showHistory = isStaffEnabled || isStaff
    val showVoice = isVoiceEnabled || isStaff
    
    // The bar is 84dp tall with a 42dp corner radius, so both ends are full semicircles.
    Box(
        modifier = modifier
            .padding(horizontal = 16.dp)
            .fillMaxWidth()
            .height(84.dp)
            // The glow goes before the clip, which would otherwise cut it away.
            .shadow(20.dp, RoundedCornerShape(42.dp), spotColor = NeonCyan.copy(alpha = 0.5f), ambientColor = NeonCyan.copy(alpha = 0.5f))
            .clip(RoundedCornerShape(42.dp))
            .background(Color(0xE6131313))
            .border(
                1.dp, 
                Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.15f), Color.Transparent)), 
                RoundedCornerShape(42.dp)
            )
    ) {
        // Nav Icons (Cluster around center)
        Row(modifier = Modifier.fillMaxWidth().fillMaxHeight(), verticalAlignment = Alignment.CenterVertically) {
            // Left Group: History & Invoice
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (showHistory) {
                    NavBarIcon(Icons.Rounded.History, activeIcon == Icons.Rounded.History) { onNavigate("attendance") }
                }
                // The invoice icon uses the same gate as the mic button, so both appear or
                // disappear together.
                if (showVoice) {
                    NavBarIcon(Icons.AutoMirrored.Rounded.ReceiptLong, activeIcon == Icons.AutoMirrored.Rounded.ReceiptLong) { onNavigate("invoice") }
                }
            }

            // Role-Based Center Space for FAB
            if (showVoice) {
                // The 80dp gap keeps both icon groups clear of the 72dp mic button, which is
                // centered over this row. When voice is hidden there is no gap, and the two groups
                // meet in the middle.
                Spacer(Modifier.width(80.dp))
            }

            // Right Group: Reports & Settings
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The dashboard icon is hidden for staff. The settings icon below it has no
                // condition and is always shown.
                if (!isStaff) {
                    NavBarIcon(Icons.Rounded.AutoGraph, activeIcon == Icons.Rounded.AutoGraph) { onNavigate("dashboard") }
                }
                NavBarIcon(Icons.Rounded.Settings, activeIcon == Icons.Rounded.Settings) { onNavigate("settings") }
            }
        }
        
        // Center Voice Button - Only if visible
        if (showVoice) {
            // These animations are created only while the voice button is shown. Each time the
            // button reappears they start again from their initial values.
            val infiniteTransition = rememberInfiniteTransition(label = "MicGlow")
            // The mic button grows to 1.15 when the mic is the active icon and rests at 1.05
            // otherwise. animateFloatAsState eases between the two when activeIcon changes.
            val scaleAnim by animateFloatAsState(if (activeIcon == Icons.Rounded.Mic) 1.15f else 1.05f, label = "MicScale")
            // glowPulse moves from 0.6 to 1.0 over 1200ms and back, repeating forever. Multiplied
            // by 0.4 below, it makes the inner white glow's alpha swing between 0.24 and 0.4.
            val glowPulse by infiniteTransition.animateFloat(
                initialValue = 0.6f,
                targetValue = 1.0f,
                animationSpec = infiniteRepeatable(
                    animation = tween(1200, easing = FastOutSlowInEasing),
                    repeatMode = RepeatMode.Reverse
                ),
                label = "GlowAlpha"
            )

            // As the later child of the outer Box, aligned to Center, this button draws over the
            // icon row. A tap goes to "live_billing" only when the mic is not already the active
            // icon, so tapping it on that screen does nothing.
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .scale(scaleAnim)
                    .align(Alignment.Center)
                    .clip(CircleShape)
                    .background(NeonCyan)
                    .shadow(15.dp, CircleShape, spotColor = NeonCyan, ambientColor = NeonCyan)
                    .clickable { if (activeIcon != Icons.Rounded.Mic) onNavigate("live_billing") },
                contentAlignment = Alignment.Center
            ) {
                // Pulsing glow
                Box(modifier = Modifier.size(60.dp).blur(20.dp).background(Color.White.copy(alpha = 0.4f * glowPulse), CircleShape))
                Icon(Icons.Rounded.Mic, null, Modifier.size(34.dp), tint = DeepBlack)
            }
        }
    }
}

/**
 * Fixed 56dp slot for one icon. When active, the icon is scaled to 1.2 and sits on a faint cyan
 * ring.
 */
@Composable
fun NavBarIcon(icon: ImageVector, isActive: Boolean = false, enabled: Boolean = true, onClick: () -> Unit = {}) {
    val scale by animateFloatAsState(if (isActive) 1.2f else 1.0f)
    
    Box(
        modifier = Modifier.size(56.dp),
        contentAlignment = Alignment.Center
    ) {
        if (isActive) {
            // The ring is drawn before the IconButton, so it appears behind the icon.
            Box(modifier = Modifier.size(44.dp).clip(CircleShape).background(NeonCyan.copy(0.1f)).border(0.5.dp, NeonCyan.copy(0.3f), CircleShape))
        }
        IconButton(onClick = onClick, modifier = Modifier.scale(scale), enabled = enabled) { 
            Icon(
                icon, 
                null, 
                Modifier.size(26.dp), 
                tint = when {
                    // Active is checked first, so an icon that is both active and disabled is
                    // still tinted cyan.
                    isActive -> NeonCyan
                    !enabled -> Color.Gray.copy(alpha = 0.2f)
                    else -> Color.Gray.copy(alpha = 0.5f)
                }
            ) 
        }
    }
}

/**
 * Selectable card for one plan. When selected, it gets a cyan tint and a cyan border. Because
 * clickable comes before padding, the whole card, padding included, responds to taps.
 */
@Composable
fun SeatOption(title: String, price: String, subtitle: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(if (selected) NeonCyan.copy(0.1f) else Color.White.copy(0.05f)).border(1.dp, if (selected) NeonCyan else Color.Transparent, RoundedCornerShape(20.dp)).clickable { onClick() }.padding(16.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // Title and subtitle stack on the left. SpaceBetween pushes the price to the far right
            // edge.
            Column { Text(title, color = Color.White, fontWeight = FontWeight.Bold); Text(subtitle, color = MutedText, fontSize = 12.sp) }
            Text(price, color = NeonCyan, fontWeight = FontWeight.Black)
        }
    }
}

/** The seat plans of SubscriptionPlans: one seat, or unlimited for any count above one. */
@Composable
fun SeatChoice(selectedSeats: Int, onSelect: (Int) -> Unit) {
    // Any count of one or less, including zero or negatives, marks this option as selected, and
    // any count above one marks the other. So for every Int, exactly one of the two options is
    // highlighted.
    SeatOption(
        title = "Solo Terminal",
        price = "₹${SubscriptionPlans.ONE_SEAT.pricePerSeat}/mo",
        subtitle = "1 seat · one billing counter",
        selected = selectedSeats <= 1,
        onClick = { onSelect(SubscriptionPlans.ONE_SEAT.maxSeats) }
    )
    // After a tap, this option shows as selected only if UNLIMITED.maxSeats is above one, because
    // selection is judged by selectedSeats > 1 and not by matching the plan.
    SeatOption(
        title = "Unlimited Business",
        price = "₹${SubscriptionPlans.UNLIMITED.pricePerSeat}/mo",
        subtitle = "Unlimited staff seats",
        selected = selectedSeats > 1,
        onClick = { onSelect(SubscriptionPlans.UNLIMITED.maxSeats) }
    )
}

/**
 * Small grey monospace label used to title a group of settings rows.
 */
@Composable
fun SettingsSectionHeader(text: String) {
    Text(
        text = text,
        color = Color.Gray,
        style = MaterialTheme.typography.labelSmall,
        fontSize = 10.sp,
        fontFamily = FontFamily.Monospace,
        letterSpacing = 1.sp
    )
}

/**
 * Settings row with an icon, a title and a subtitle, plus an optional trailing control or chevron.
 */
@Composable
fun SettingsCard(
    icon: ImageVector,
    title: String,
    subtitle: String,
    showArrow: Boolean = false,
    onClick: (() -> Unit)? = null,
    trailingContent: @Composable (() -> Unit)? = null
) {
    // The row becomes clickable, with its ripple, only when onClick is given. Otherwise the
    // Modifier chain goes on unchanged.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(GlassWhite.copy(0.05f))
            .border(0.5.dp, BorderWhite.copy(0.1f), RoundedCornerShape(24.dp))
            .then(if (onClick != null) Modifier.clickable { onClick() } else Modifier)
            .padding(16.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // weight(1f) lets the left group take only the space that remains, so the trailing
            // control or chevron keeps its full width.
            Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier.size(36.dp).clip(CircleShape).background(NeonCyan.copy(0.1f)),
                    contentAlignment = Alignment.Center
                ) { Icon(icon, null, Modifier.size(20.dp), tint = NeonCyan) }
                Spacer(Modifier.width(16.dp))
                Column {
                    Text(title, color = Color.White, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold)
                    Text(subtitle, color = Color.Gray, style = MaterialTheme.typography.labelSmall)
                }
            }
            // trailingContent takes precedence. The chevron only shows when there is no trailing
            // content and showArrow is true.
            if (trailingContent != null) {
                trailingContent()
            } else if (showArrow) {
                Icon(Icons.Rounded.ChevronRight, null, Modifier.size(18.dp), tint = Color.Gray)
            }
        }
    }
}


/**
 * The buttons only call onConfirm or onDismiss. The dialog neither closes itself nor reads the
 * selection, so the caller must hide it and read the start and end from state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DateRangePickerDialog(
    state: DateRangePickerState,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    // Setting usePlatformDefaultWidth to false removes the platform's width cap, so the modifier
    // can size the dialog to 95% of the width and 85% of the height.
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text("Apply Selection", color = NeonCyan, fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel", color = Color.Gray)
            }
        },
        properties = DialogProperties(usePlatformDefaultWidth = false),
        modifier = Modifier.fillMaxWidth(0.95f).fillMaxHeight(0.85f)
    ) {
        // The headline reads the selected start and end millis straight from state, so it updates
        // as the user picks, using the default date formatter.
        DateRangePicker(
            state = state,
            modifier = Modifier.weight(1f), // Ensure picker expands to fill the Dialog
            title = {
                Text("Select Date Range", modifier = Modifier.padding(16.dp))
            },
            headline = {
                DateRangePickerDefaults.DateRangePickerHeadline(
                    selectedStartDateMillis = state.selectedStartDateMillis,
                    selectedEndDateMillis = state.selectedEndDateMillis,
                    displayMode = state.displayMode,
                    dateFormatter = DatePickerDefaults.dateFormatter(),
                    modifier = Modifier.padding(16.dp)
                )
            },
            colors = DatePickerDefaults.colors(
                containerColor = Color(0xFF0F0F0F),
                titleContentColor = NeonCyan,
                headlineContentColor = Color.White,
                dayContentColor = Color.White,
                disabledDayContentColor = Color.Gray.copy(alpha = 0.3f),
                selectedDayContentColor = DeepBlack,
                selectedDayContainerColor = NeonCyan,
                todayContentColor = NeonCyan,
                todayDateBorderColor = NeonCyan
            )
        )
    }
}

/**
 * The picker gives each picked day as midnight UTC. This gives the local start of the first picked
 * day and the local end of the last, as millis, in the device's zone.
 */
fun pickedDaysToLocalRange(startUtcMillis: Long, endUtcMillis: Long): Pair<Long, Long> {
    // One UTC calendar is reused by both calls to localStartOf. It is only used to read the year,
    // month and day of the picked UTC instant.
    val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
    fun localStartOf(utcMillis: Long): Long {
        utc.timeInMillis = utcMillis
        // clear() resets every field, time of day included, so setting year, month and day gives
        // midnight of that date in the device's default zone.
        return Calendar.getInstance().apply { clear(); set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH)) }.timeInMillis
    }
    // Kotlin's infix "to" binds more loosely than "-", so the minus one applies only to the end
    // value. The end is found by taking the local midnight of the day after the last picked day
    // and stepping back 1ms. Example in UTC+5:30 with the same day D picked twice: start = D 00:00
    // local (D-1 18:30 UTC), end = D 23:59:59.999 local. Adding a whole day in millis is exact
    // here because UTC has no DST shifts.
    return localStartOf(startUtcMillis) to localStartOf(endUtcMillis + 86_400_000L) - 1
}

/**
 * Full-screen dark backdrop: a faint grid of dots with sparse diagonal strokes, plus two large
 * blurred glows partly pushed off screen.
 */
@Composable
fun CinematicBackground() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(DeepBlack)
    ) {
        // Technical Grid & Particles
        Canvas(modifier = Modifier.fillMaxSize()) {
            // The canvas is split into 20 columns and 30 rows. The inclusive loops below therefore
            // place 21 × 31 = 651 dots, including ones on the right and bottom edges.
            val gridWidth = size.width / 20f
            val gridHeight = size.height / 30f
            
            for (x in 0..20) {
                for (y in 0..30) {
                    // Small grid particles
                    drawCircle(
                        color = NeonCyan.copy(alpha = 0.08f),
                        radius = 1.dp.toPx(),
                        center = Offset(x * gridWidth, y * gridHeight)
                    )
                    
                    // Connecting lines (Very subtle)
                    if (x < 20 && y < 30 && (x + y) % 7 == 0) {
                        // x < 20 and y < 30 keep each stroke's end point, one cell down and to the
                        // right, within the canvas. (x + y) % 7 == 0 picks a sparse diagonal
                        // pattern, for example (0,0), (3,4) and (7,0).
                        drawLine(
                            color = NeonCyan.copy(alpha = 0.04f),
                            start = Offset(x * gridWidth, y * gridHeight),
                            end = Offset((x + 1) * gridWidth, (y + 1) * gridHeight),
                            strokeWidth = 0.5.dp.toPx()
                        )
                    }
                }
            }
        }
        
        // Nebula Glows
        Box(
            modifier = Modifier
                .size(600.dp)
                .offset(x = (-250).dp, y = (-150).dp)
                .blur(120.dp)
                .background(ElectricBlue.copy(alpha = 0.12f), CircleShape)
        )
        
        // This glow is aligned to the bottom-end corner and then offset a further 150dp right and
        // down, so only its inner part shows. The first glow is pushed out past the top-start
        // corner in the same way.
        Box(
            modifier = Modifier
                .size(450.dp)
                .align(Alignment.BottomEnd)
                .offset(x = 150.dp, y = 150.dp)
                .blur(90.dp)
                .background(NeonCyan.copy(alpha = 0.08f), CircleShape)
        )
    }
}
