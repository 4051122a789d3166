/*
 * Lets the user choose a rectangle on a picked image, crops the image to it and uploads the result
 * as a PNG through the auth view model. dragCropRect does the geometry in image pixels, and the
 * screen also keeps the crop rectangle in image pixels. The screen converts between image space
 * and screen space with the Fit scale and origin, which it derives from the measured container
 * size. Drag deltas arrive in screen pixels and are divided by scale before reaching dragCropRect;
 * the canvas multiplies by scale to draw. Setting croppedBitmap ends editing: the overlay and
 * Reset/Confirm give way to a spinner and then Re-crop.
 */
package com.galrono.voice.ui.screens.common

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.galrono.voice.components.PremiumHeader
import com.galrono.voice.ui.theme.DeepBlack
import com.galrono.voice.ui.theme.NeonCyan
import com.galrono.voice.viewmodels.AuthViewModel
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.launch

/** The part of the crop rectangle a drag holds: the whole rectangle or one corner. */
internal enum class CropHandle { Move, TopLeft, TopRight, BottomLeft, BottomRight }

/**
 * Moves or resizes the crop rectangle (image pixels) by a drag of (dx, dy) image pixels. The result
 * stays inside the image, and a resized side is never shorter than minSize.
 */
internal fun dragCropRect(rect: Rect, handle: CropHandle, dx: Float, dy: Float, imageWidth: Float, imageHeight: Float, minSize: Float): Rect {
    // A move keeps the size and clamps only the top-left, so the whole rectangle stays inside the
    // image. Example: image width 1000, rect width 400 at left 500, dx = 300 gives 800, which is
    // clamped to 600, so right = 1000.
    if (handle == CropHandle.Move) {
        val left = (rect.left + dx).coerceIn(0f, imageWidth - rect.width)
        val top = (rect.top + dy).coerceIn(0f, imageHeight - rect.height)
        return Rect(left, top, left + rect.width, top + rect.height)
    }
    // A corner moves exactly two sides: the left handles move the left side and the others the
    // right side, and the top handles move the top side and the others the bottom side. The
    // opposite sides stay fixed.
    val movesLeft = handle == CropHandle.TopLeft || handle == CropHandle.BottomLeft
    val movesTop = handle == CropHandle.TopLeft || handle == CropHandle.TopRight
    // Example: minSize 50, rect (100, 100, 400, 400), TopLeft with dx = 320 and dy = -200. Left
    // 420 is clamped to 350, so the width stays 50. Top -100 is clamped to 0, and right and bottom
    // stay at 400.
    return Rect(
        left = if (movesLeft) (rect.left + dx).coerceIn(0f, rect.right - minSize) else rect.left,
        top = if (movesTop) (rect.top + dy).coerceIn(0f, rect.bottom - minSize) else rect.top,
        right = if (movesLeft) rect.right else (rect.right + dx).coerceIn(rect.left + minSize, imageWidth),
        bottom = if (movesTop) rect.bottom else (rect.bottom + dy).coerceIn(rect.top + minSize, imageHeight)
    )
}

/**
 * Shows the picked image with a crop rectangle: drag inside it to move it, drag a corner to resize
 * it. Confirm crops the image, uploads it as PNG as the receipt QR code (the profile's qrCodeUrl)
 * and goes back; a failed upload shows a toast and offers a re-crop.
 */
@Composable
fun ImageCropPreviewScreen(
    capturedUri: Uri?,
    onNavigateBack: () -> Unit,
    authViewModel: AuthViewModel
) {
    // Used both to open the picked URI and to show the failure toast.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The touch radius around each corner, in screen pixels. It is wider than the 8.dp dot drawn
    // there, so corners are easy to grab.
    val handleRadius = with(LocalDensity.current) { 32.dp.toPx() }

    // Decoded once per URI; a missing or unreadable image gives null.
    val bitmap = remember(capturedUri) {
        capturedUri?.let { uri ->
            try {
                // use closes the stream after decoding, whether or not decoding succeeds.
                context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) { null }
        }
    }
    // With no bitmap both sizes are 0, so fullRect is empty and minSize is 0. The overlay is then
    // not drawn and both editing buttons are disabled.
    val imageWidth = bitmap?.width?.toFloat() ?: 0f
    val imageHeight = bitmap?.height?.toFloat() ?: 0f
    val fullRect = Rect(0f, 0f, imageWidth, imageHeight)
    // A tenth of the shorter side, e.g. 80 px for a 1200x800 image, so a resize cannot collapse
    // the rectangle.
    val minSize = minOf(imageWidth, imageHeight) / 10f

    // Keyed on the bitmap, so a new image starts with the crop covering all of it.
    var cropRect by remember(bitmap) { mutableStateOf(fullRect) }
    // Non-null once Confirm is pressed; it decides whether the screen shows the editor or the
    // result.
    var croppedBitmap by remember { mutableStateOf<Bitmap?>(null) }
    var isUploading by remember { mutableStateOf(false) }
    // Measured by onSizeChanged on the image box, inside its padding. It is IntSize.Zero before
    // the first layout, and scale then falls back to 1.
    var containerSize by remember { mutableStateOf(IntSize.Zero) }

    // The image is drawn with ContentScale.Fit, so it is scaled by the smaller ratio and centred.
    val scale = if (bitmap == null || containerSize == IntSize.Zero) 1f
        else minOf(containerSize.width / imageWidth, containerSize.height / imageHeight)
    // Example: container 1000x800 and image 2000x1000 give scale min(0.5, 0.8) = 0.5, a drawn size
    // of 1000x500, and origin (0, 150).
    val origin = Offset((containerSize.width - imageWidth * scale) / 2f, (containerSize.height - imageHeight * scale) / 2f)

    Box(modifier = Modifier.fillMaxSize().background(DeepBlack)) {
        Column(modifier = Modifier.fillMaxSize()) {
            PremiumHeader(
                modifier = Modifier.statusBarsPadding(),
                title = "Crop QR Code",
                subtitle = "Receipt QR",
                onBack = onNavigateBack
            )

            // The Image and the Canvas both fill this box, so they share the coordinates that
            // containerSize, scale and origin describe.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(20.dp)
                    .onSizeChanged { containerSize = it },
                contentAlignment = Alignment.Center
            ) {
                // After Confirm the cropped bitmap takes the image's place. Its scale differs, but
                // the overlay is hidden then.
                val shown = croppedBitmap ?: bitmap
                if (shown == null) {
                    Text("Could not load the image", color = Color.Gray)
                } else {
                    Image(
                        bitmap = shown.asImageBitmap(),
                        contentDescription = "QR Image",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit
                    )
                }
                // The overlay exists only while there is an image and no crop has been confirmed.
                if (bitmap != null && croppedBitmap == null) {
                    Canvas(
                        modifier = Modifier
                            .fillMaxSize()
                            .pointerInput(bitmap, containerSize) {
                                // pointerInput restarts when the bitmap or containerSize changes,
                                // so the scale and origin its lambdas capture stay current.
                                // cropRect is state and is read afresh at each event. handle is
                                // what the current drag holds, and null means the drag moves
                                // nothing.
                                var handle: CropHandle? = null
                                // Corners are tested first, in list order, against handleRadius in
                                // screen pixels. Only when no corner is near does a touch inside
                                // the rectangle (converted to image pixels) become a move.
                                // Example: scale 0.5 and origin (0, 150) put image corner (100,
                                // 100) at screen (50, 200), so a touch at (70, 210), about 22 px
                                // away, grabs it.
                                detectDragGestures(
                                    onDragStart = { start ->
                                        val r = cropRect
                                        val corners = listOf(
                                            CropHandle.TopLeft to r.topLeft, CropHandle.TopRight to r.topRight,
                                            CropHandle.BottomLeft to r.bottomLeft, CropHandle.BottomRight to r.bottomRight
                                        )
                                        handle = corners.firstOrNull { (_, p) -> (origin + p * scale - start).getDistance() <= handleRadius }?.first
                                            ?: if (r.contains((start - origin) / scale)) CropHandle.Move else null
                                    },
                                    onDragEnd = { handle = null },
                                    onDrag = { change, dragAmount ->
                                        handle?.let {
                                            // The event is consumed only while something is held;
                                            // other drags pass on.
                                            change.consume()
                                            // Screen deltas are divided by scale to give image
                                            // pixels, e.g. a 10 px drag at scale 0.5 moves 20
                                            // image pixels.
                                            cropRect = dragCropRect(cropRect, it, dragAmount.x / scale, dragAmount.y / scale, imageWidth, imageHeight, minSize)
                                        }
                                    }
                                )
                            }
                    ) {
                        // The crop rectangle mapped back to screen pixels.
                        val r = Rect(origin + cropRect.topLeft * scale, origin + cropRect.bottomRight * scale)
                        val shade = Color.Black.copy(alpha = 0.6f)
                        // Shades the image outside the crop rectangle.
                        val imageRect = Rect(origin, Size(imageWidth * scale, imageHeight * scale))
                        // The four shade bands don't overlap: full-width bands above and below the
                        // crop, and bands left and right of it only at its height.
                        drawRect(shade, imageRect.topLeft, Size(imageRect.width, r.top - imageRect.top))
                        drawRect(shade, Offset(imageRect.left, r.bottom), Size(imageRect.width, imageRect.bottom - r.bottom))
                        drawRect(shade, Offset(imageRect.left, r.top), Size(r.left - imageRect.left, r.height))
                        drawRect(shade, Offset(r.right, r.top), Size(imageRect.right - r.right, r.height))
                        // The outline and corner dots are drawn after the shade, so they stay
                        // bright.
                        drawRect(NeonCyan, r.topLeft, r.size, style = Stroke(width = 2.dp.toPx()))
                        listOf(r.topLeft, r.topRight, r.bottomLeft, r.bottomRight).forEach {
                            drawCircle(NeonCyan, radius = 8.dp.toPx(), center = it)
                        }
                    }
                }
                // Drawn last in the box, so the spinner sits over the image.
                if (isUploading) {
                    CircularProgressIndicator(color = NeonCyan)
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 24.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Before a confirm, Reset and Confirm are shown. After a confirm, only Re-crop is
                // shown, and only once the upload is no longer running. During the upload no
                // buttons are shown.
                if (croppedBitmap == null) {
                    OutlinedButton(
                        onClick = { cropRect = fullRect },
                        enabled = bitmap != null,
                        modifier = Modifier.weight(1f).height(50.dp),
                        shape = RoundedCornerShape(12.dp),
                        content = ImageCropPreviewScreenSingletons.resetLabel
                    )
                    // createBitmap takes whole pixels, so each edge is truncated and the width and
                    // height come from the truncated edges. Example: left 10.7 and right 110.2
                    // give x 10 and width 100. Because dragCropRect keeps every edge within the
                    // image size, the area stays inside the source.
                    Button(
                        onClick = {
                            val source = bitmap ?: return@Button
                            val left = cropRect.left.toInt()
                            val top = cropRect.top.toInt()
                            val cropped = Bitmap.createBitmap(source, left, top, cropRect.right.toInt() - left, cropRect.bottom.toInt() - top)
                            croppedBitmap = cropped
                            isUploading = true
                            scope.launch {
                                // On success the screen goes back. Any exception shows a toast and
                                // leaves croppedBitmap set, so Re-crop appears. In both cases,
                                // finally clears isUploading.
                                try {
                                    // PNG is lossless, so the quality value of 100 has no effect
                                    // on the output.
                                    val bytes = ByteArrayOutputStream().use { out ->
                                        cropped.compress(Bitmap.CompressFormat.PNG, 100, out)
                                        out.toByteArray()
                                    }
                                    // Uploads through storage and sets the profile's qrCodeUrl.
                                    authViewModel.uploadQRImage(bytes)
                                    // Navigation back waits for uploadQRImage to return.
                                    onNavigateBack()
                                } catch (e: Exception) {
                                    Toast.makeText(context, "Upload failed: ${e.message}", Toast.LENGTH_SHORT).show()
                                } finally {
                                    isUploading = false
                                }
                            }
                        },
                        enabled = bitmap != null,
                        colors = ButtonDefaults.buttonColors(containerColor = NeonCyan),
                        modifier = Modifier.weight(1f).height(50.dp),
                        shape = RoundedCornerShape(12.dp),
                        content = ImageCropPreviewScreenSingletons.confirmCropLabel
                    )
                } else if (!isUploading) {
                    // Re-crop only clears croppedBitmap. cropRect is kept, so editing resumes from
                    // the last rectangle.
                    OutlinedButton(
                        onClick = { croppedBitmap = null },
                        modifier = Modifier.weight(1f).height(50.dp),
                        shape = RoundedCornerShape(12.dp),
                        content = ImageCropPreviewScreenSingletons.reCropLabel
                    )
                }
            }
        }
    }
}
