/*
 * Turns one bill into a receipt PDF (thermal roll width or A4), a WhatsApp-formatted text message
 * or a print job, and turns a list of saved bills into a PDF or CSV sales report. The invoice and
 * report builders follow one pattern: a PdfDocument page, a few Paint objects whose typeface, size
 * and alignment are set before the blocks that use them, and a running yPos that each drawn block
 * advances. printReceipt calls generateInvoicePdf without the public copy and passes the resulting
 * file to the print service. The open and share helpers expose a written file through a
 * FileProvider URI. Every file goes to the app-specific Documents folder under a name built from
 * its inputs, so exporting the same name again overwrites the earlier file.
 */
package com.galrono.voice.utils

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.os.Build
import android.os.Environment
import android.print.PrintAttributes
import android.print.PrintManager
import android.util.Base64
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import com.galrono.voice.models.AppUser
import com.galrono.voice.models.BillItem
import com.galrono.voice.models.FinalBill
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds no state besides the log tag. Every method builds its own document, paints and layout
 * variables, so calls do not affect one another.
 */
object ExportUtils {

    private const val TAG = "ExportUtils"

    /**
     * invoiceFileName: if provided, the file is saved under this name with a .pdf extension.
     */
    fun generateInvoicePdf(
        context: Context,
        items: List<BillItem>,
        total: String,
        storeProfile: AppUser? = null,
        isThermal: Boolean = false,
        customerName: String = "Guest",
        invoiceId: String = "BS-${System.currentTimeMillis().toString().takeLast(6)}",
        shouldSaveToGallery: Boolean = true,
        invoiceFileName: String? = null,
        billedBy: String? = null,
        qrBitmap: Bitmap? = null,
        subtotal: String? = null,
        gstRate: Float = 0f,
        isGstEnabled: Boolean = false
    ): File? {
        // Draws the receipt from top to bottom, on one page in thermal mode or on as many A4 pages
        // as the item rows need. It then writes the document to the app-specific Documents folder,
        // and also to the shared Documents/GalroNo folder when asked. It returns the app-specific
        // file, or null if writing that file fails. The default invoiceId is BS- followed by the
        // last six digits of the current time in milliseconds.
        Log.d(TAG, "Generating ${if (isThermal) "Thermal" else "A4"} PDF for ${items.size} items")
        // A PdfDocument holds one open page at a time and must be closed. Both return paths below
        // close it.
        val pdfDocument = PdfDocument()
        // bitmapPaint is used only for the QR image, titlePaint for the store name and grand
        // total, paint for all other text, and linePaint for the horizontal rules.
        val bitmapPaint = Paint()
        val titlePaint = Paint()
        val paint = Paint()
        val linePaint = Paint()

        // Page size: Thermal (226 wide, height grows with the item count) or A4 (595x842)
        val pageWidth = if (isThermal) 226 else 595
        // The thermal height is fixed before anything is drawn: 550pt plus 35pt per item, so 3
        // items give 655pt. The thermal branch never starts a second page, so all of its content
        // must fit this height. A4 uses 842, which is also the reference for the page-break test
        // in the A4 item loop.
        val initialHeight = if (isThermal) 550 + (items.size * 35) else 842

        // Page numbers start at 1. Later A4 pages take their numbers from pageNum.
        var pageInfo = PdfDocument.PageInfo.Builder(pageWidth, initialHeight, 1).create()
        var currentPage = pdfDocument.startPage(pageInfo)
        var canvas = currentPage.canvas
        // yPos is the baseline of the next line in points from the page top. Each block draws at
        // yPos and then adds its own step.
        var yPos = 30f
        // Uses the device locale and the current time, so generating the same bill again prints a
        // new timestamp.
        val dateStr = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date())

        // lineSpacing is only the gap that drawDashedLine leaves below each rule.
        val lineSpacing = if (isThermal) 15f else 20f
        
        // This local function reads canvas and yPos as the enclosing vars, so after the A4 loop
        // switches canvas to a new page, rules land on that new page. It draws a straight 1pt
        // black line from x 10 to pageWidth-10 (thermal) or from 50 to 545 (A4). No dash effect is
        // set, so the line is solid. It then moves yPos down by lineSpacing.
        fun drawDashedLine(p: Paint) {
            p.style = Paint.Style.STROKE
            p.strokeWidth = 1f
            p.color = Color.BLACK
            canvas.drawLine(if (isThermal) 10f else 50f, yPos, if (isThermal) pageWidth - 10f else 545f, yPos, p)
            yPos += lineSpacing
        }

        if (isThermal) {
            // Only a null name falls back to the default here. An empty name stays empty, unlike
            // the A4 branch, which treats empty as missing.
            val bName = storeProfile?.businessName?.uppercase() ?: "GALRONO AI"
            val monoBold = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            val monoNormal = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL)
            
            // 1. Store Name (Centered, Bold, Large)
            titlePaint.typeface = monoBold
            titlePaint.textSize = 14f
            titlePaint.textAlign = Paint.Align.CENTER
            // With CENTER alignment the x value is the middle of the text, here 113 for the 226pt
            // page.
            canvas.drawText(bName, (pageWidth / 2).toFloat(), yPos, titlePaint)
            yPos += 18f

            // Address, Phone & GSTIN (Center Aligned)
            paint.typeface = monoNormal
            paint.textSize = 8f
            paint.textAlign = Paint.Align.CENTER
            val addr = storeProfile?.address
            if (!addr.isNullOrEmpty()) {
                // Addresses longer than 35 characters are cut to 33 plus "..", so a 40-character
                // address prints as 35 characters. Shorter ones print whole.
                val shortAddr = if (addr.length > 35) addr.substring(0, 33) + ".." else addr
                canvas.drawText(shortAddr, (pageWidth / 2).toFloat(), yPos, paint)
                yPos += 10f
            }
            
            val mobile = storeProfile?.mobile
            if (!mobile.isNullOrEmpty()) {
                canvas.drawText("Phone: $mobile", (pageWidth / 2).toFloat(), yPos, paint)
                yPos += 10f
            }
            
            val gst = storeProfile?.gstNumber
            if (!gst.isNullOrEmpty()) {
                canvas.drawText("GSTIN: $gst", (pageWidth / 2).toFloat(), yPos, paint)
                yPos += 10f
            }
            
            yPos += 5f
            drawDashedLine(linePaint)

            // 3. Invoice Details (Left Adjusted)
            paint.textAlign = Paint.Align.LEFT
            // The labels are padded so the colons line up in the monospace font.
            canvas.drawText("Inv No  : ${invoiceId}", 10f, yPos, paint)
            yPos += 10f
            canvas.drawText("Date    : $dateStr", 10f, yPos, paint)
            yPos += 10f
            canvas.drawText("Cust    : $customerName", 10f, yPos, paint)
            yPos += 10f
            // After the isNullOrEmpty check, Kotlin smart-casts billedBy to non-null, so
            // uppercase() needs no assertion.
            if (!billedBy.isNullOrEmpty()) {
                canvas.drawText("Billed By : ${billedBy.uppercase()}", 10f, yPos, paint)
                yPos += 10f
            }
            yPos += 5f
            drawDashedLine(linePaint)

            // 4. Table Header (Bold for visibility)
            paint.typeface = monoBold
            paint.textAlign = Paint.Align.LEFT
            canvas.drawText("ITEM", 10f, yPos, paint)
            // With RIGHT alignment, the x values 125, 170 and 216 are the right edges of the QTY,
            // PRICE and TOTAL columns, which the item rows below reuse.
            paint.textAlign = Paint.Align.RIGHT
            canvas.drawText("QTY", 125f, yPos, paint)
            canvas.drawText("PRICE", 170f, yPos, paint)
            canvas.drawText("TOTAL", 216f, yPos, paint)
            yPos += 10f
            yPos += 5f
            drawDashedLine(linePaint)

            // 5. Table Content
            paint.typeface = monoNormal
            // Each row is 12pt tall. A name longer than 15 characters shows its first 13
            // characters plus "..", so a 20-character name prints as 15 characters. The name is
            // always lowercased.
            items.forEach { item ->
                val displayName = if (item.name.length > 15) item.name.substring(0, 13).lowercase() + ".." else item.name.lowercase()
                
                paint.textAlign = Paint.Align.LEFT
                canvas.drawText(displayName, 10f, yPos, paint)
                
                paint.textAlign = Paint.Align.RIGHT
                // On thermal receipts the quantity is printed as given, without the unit.
                canvas.drawText(item.qty, 125f, yPos, paint)
                // unitPrice and totalPrice are strings. They are parsed and printed with two
                // decimals in US format, so "45" shows as 45.00. A value that does not parse, such
                // as one containing a comma, prints as 0.00.
                canvas.drawText(String.format(Locale.US, "%.2f", item.unitPrice.toDoubleOrNull() ?: 0.0), 170f, yPos, paint)
                canvas.drawText(String.format(Locale.US, "%.2f", item.totalPrice.toDoubleOrNull() ?: 0.0), 216f, yPos, paint)
                yPos += 12f
            }
            yPos += 5f
            drawDashedLine(linePaint)

            // 6. GST Breakdown & Total
            yPos += 5f
            // The GST lines appear only when GST is enabled and a subtotal is given. Otherwise
            // only a 10pt gap comes before the grand total. The total passed in is printed as
            // given and is never recomputed from these lines.
            if (isGstEnabled && subtotal != null) {
                paint.textAlign = Paint.Align.LEFT
                paint.typeface = monoNormal
                paint.textSize = 8f
                canvas.drawText("Subtotal", 10f, yPos, paint)
                paint.textAlign = Paint.Align.RIGHT
                canvas.drawText("₹${subtotal}", 216f, yPos, paint)
                yPos += 10f

                // The rate is split evenly into CGST and SGST on the subtotal. Example: gstRate 18
                // and subtotal "1,000.00" give halfRate 9.0 and sub 1000.0. Each line then reads
                // "CGST (9.0%)" or "SGST (9.0%)" with ₹90.00. Commas are stripped before parsing,
                // and a subtotal that still does not parse gives 0.00 tax.
                val halfRate = gstRate / 2.0
                val sub = subtotal.replace(",", "").toDoubleOrNull() ?: 0.0
                val taxVal = sub * (halfRate / 100)
                val taxFmt = String.format(Locale.US, "%.2f", taxVal)

                paint.textAlign = Paint.Align.LEFT
                canvas.drawText("CGST (${String.format(Locale.US, "%.1f", halfRate)}%)", 10f, yPos, paint)
                paint.textAlign = Paint.Align.RIGHT
                canvas.drawText("₹$taxFmt", 216f, yPos, paint)
                yPos += 10f

                paint.textAlign = Paint.Align.LEFT
                canvas.drawText("SGST (${String.format(Locale.US, "%.1f", halfRate)}%)", 10f, yPos, paint)
                paint.textAlign = Paint.Align.RIGHT
                canvas.drawText("₹$taxFmt", 216f, yPos, paint)
                yPos += 10f
                yPos += 5f
                drawDashedLine(linePaint)
                yPos += 10f
            } else {
                yPos += 10f
            }

            // 7. Summary (Centered, Highlighted)
            titlePaint.textAlign = Paint.Align.CENTER
            titlePaint.textSize = 15f
            titlePaint.typeface = monoBold
            canvas.drawText("GRAND TOTAL : ₹$total", (pageWidth / 2).toFloat(), yPos, titlePaint)
            yPos += 18f

            // 8. Footer (Centered)
            yPos += 5f
            drawDashedLine(linePaint)
            yPos += 15f
            
            // 8.1 QR code: the given bitmap, or one decoded from the store's data-URI
            var qrImage = qrBitmap ?: run {
                // Only a data:image URI is decoded, using the text after "base64,". Any other
                // string yields no QR. Decoding errors are caught and give null, so a bad QR value
                // never stops the PDF from being built.
                val qrUrl = storeProfile?.qrCodeUrl
                if (!qrUrl.isNullOrEmpty()) {
                    try {
                        if (qrUrl.startsWith("data:image")) {
                            val bytes = Base64.decode(qrUrl.substringAfter("base64,"), Base64.DEFAULT)
                            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                        } else null
                    } catch(e: Exception) { null }
                } else null
            }
            // A HARDWARE bitmap cannot be drawn into a software canvas such as the PdfDocument
            // page, so it is copied to ARGB_8888 first. The config check runs only on API 26 and
            // later, where that config exists.
            if (qrImage != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && qrImage.config == Bitmap.Config.HARDWARE) {
                qrImage = qrImage.copy(Bitmap.Config.ARGB_8888, false)
            }
            if (qrImage != null && !qrImage.isRecycled) {
                // The QR is drawn into a fixed 75pt square centred on the page. For the 226pt
                // width its left edge is at (226-75)/2 = 75.5.
                val size = 75f
                val left = (pageWidth - size) / 2f
                val rect = RectF(left, yPos, left + size, yPos + size)
                canvas.drawBitmap(qrImage, null, rect, bitmapPaint)
                yPos += size + 15f
            } else {
                // Without a QR image, only a 5pt gap is left before the thank-you lines.
                yPos += 5f
            }
            
            paint.textAlign = Paint.Align.CENTER
            paint.textSize = 9f
            canvas.drawText("Thank you for shopping!", (pageWidth / 2).toFloat(), yPos, paint)
            yPos += 11f
            canvas.drawText("Visit Again!", (pageWidth / 2).toFloat(), yPos, paint)
            yPos += 16f
            canvas.drawText("--- Powered by GalroNo AI ---", (pageWidth / 2).toFloat(), yPos, paint)
            yPos += 12f
            drawDashedLine(linePaint)
            
        } else {
            // The non-null assertion relies on the isNullOrEmpty check in the same expression. An
            // empty name falls back to "MY STORE".
            val bName = if (storeProfile?.businessName.isNullOrEmpty()) "MY STORE" else storeProfile!!.businessName
            
            // BIG BOLD BUSINESS NAME
            titlePaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            titlePaint.textSize = 24f
            titlePaint.color = Color.BLACK
            titlePaint.textAlign = Paint.Align.LEFT
            // The baseline sits 20pt below yPos so the 24pt glyphs, which rise above their
            // baseline, stay clear of the 30pt top offset.
            canvas.drawText(bName.uppercase(), 50f, yPos + 20f, titlePaint)
            yPos += 50f
            
            // Address, Mobile, GST
            paint.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL)
            paint.textSize = 11f
            paint.color = Color.BLACK
            
            val adr = storeProfile?.address
            if (!adr.isNullOrEmpty()) {
                // Unlike the thermal layout, A4 prints the full address without truncation.
                canvas.drawText(adr, 50f, yPos, paint)
                yPos += 16f
            }
            
            val mob = storeProfile?.mobile
            if (!mob.isNullOrEmpty()) {
                canvas.drawText("Phone: $mob", 50f, yPos, paint)
                yPos += 16f
            }
            
            val gst = storeProfile?.gstNumber
            if (!gst.isNullOrEmpty()) {
                canvas.drawText("GSTIN: $gst", 50f, yPos, paint)
                yPos += 16f
            }
            
            yPos += 10f
            canvas.drawText("Date: $dateStr", 50f, yPos, paint)
            yPos += 16f
            canvas.drawText("Invoice No: ${invoiceId}", 50f, yPos, paint)
            yPos += 16f
            canvas.drawText("Customer: $customerName", 50f, yPos, paint)
            // The 16pt step comes before this line is drawn, unlike the lines above, so the
            // following 30pt gap is measured from whichever line was drawn last.
            if (!billedBy.isNullOrEmpty()) {
                yPos += 16f
                canvas.drawText("Billed By: ${billedBy.uppercase()}", 50f, yPos, paint)
            }
            yPos += 30f
            
            drawDashedLine(linePaint)
            
            // Items Header
            paint.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            paint.textSize = 12f
            paint.color = Color.BLACK
            // paint keeps its default LEFT alignment in this branch, so 50, 320, 420 and 500 are
            // the left edges of the columns.
            canvas.drawText("ITEM DESCRIPTION", 50f, yPos, paint)
            canvas.drawText("QTY", 320f, yPos, paint)
            canvas.drawText("RATE", 420f, yPos, paint)
            canvas.drawText("TOTAL", 500f, yPos, paint)
            yPos += 15f
            drawDashedLine(linePaint)
            
            // Items List
            var pageNum = 1
            items.forEachIndexed { index, item ->
                // The last row also needs room below it for the totals, GST lines, QR and footer
                // (about 290pt), so it moves to a new page with them when they would not fit.
                if (yPos > initialHeight - (if (index == items.lastIndex) 310 else 150)) {
                    // The current page must be finished before startPage is called, because
                    // PdfDocument allows only one open page at a time.
                    pdfDocument.finishPage(currentPage)
                    pageNum++
                    pageInfo = PdfDocument.PageInfo.Builder(pageWidth, initialHeight, pageNum).create()
                    currentPage = pdfDocument.startPage(pageInfo)
                    canvas = currentPage.canvas
                    yPos = 60f
                    drawDashedLine(linePaint)
                }

                // The typeface and size are reset on every row because the header above left paint
                // set to bold 12pt.
                paint.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL)
                paint.textSize = 11f
                // Names longer than 25 characters show their first 23 characters plus "..".
                val name = if (item.name.length > 25) item.name.substring(0, 23) + ".." else item.name
                canvas.drawText(name, 50f, yPos, paint)
                
                // A non-empty unit is appended to the quantity, so qty "2" with unit "kg" prints
                // "2 kg".
                val qtyStr = if (item.unit.isNotEmpty()) "${item.qty} ${item.unit}" else item.qty
                canvas.drawText(qtyStr, 320f, yPos, paint)
                // A4 prints the price strings as they are, while the thermal layout reformats them
                // to two decimals.
                canvas.drawText("₹${item.unitPrice}", 420f, yPos, paint)
                canvas.drawText("₹${item.totalPrice}", 500f, yPos, paint)
                yPos += 25f
            }
            drawDashedLine(linePaint)
            yPos += 20f
            
            // Uses the same CGST/SGST split as the thermal layout, with labels at x 320 and
            // amounts at x 500.
            if (isGstEnabled && subtotal != null) {
                paint.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL)
                paint.textSize = 12f
                canvas.drawText("SUBTOTAL:", 320f, yPos, paint)
                canvas.drawText("₹$subtotal", 500f, yPos, paint)
                yPos += 20f

                // Example: gstRate 5 gives hRate 2.5, and a subtotal of "200" gives 5.00 on each
                // of the CGST (2.5%) and SGST (2.5%) lines.
                val hRate = gstRate / 2.0
                val subVal = subtotal.replace(",", "").toDoubleOrNull() ?: 0.0
                val taxCalc = subVal * (hRate / 100)
                val taxStr = String.format(Locale.US, "%.2f", taxCalc)
                
                canvas.drawText("CGST (${String.format(Locale.US, "%.1f", hRate)}%):", 320f, yPos, paint)
                canvas.drawText("₹$taxStr", 500f, yPos, paint)
                yPos += 20f
                canvas.drawText("SGST (${String.format(Locale.US, "%.1f", hRate)}%):", 320f, yPos, paint)
                canvas.drawText("₹$taxStr", 500f, yPos, paint)
                yPos += 20f
                drawDashedLine(linePaint)
                yPos += 20f
            }

            // GRAND TOTAL
            titlePaint.textSize = 20f
            canvas.drawText("GRAND TOTAL:", 280f, yPos, titlePaint)
            canvas.drawText("₹$total", 480f, yPos, titlePaint)
            yPos += 40f
            
            // QR code at footer
            var qrImage = qrBitmap ?: run {
                val qrUrl = storeProfile?.qrCodeUrl
                if (!qrUrl.isNullOrEmpty() && qrUrl.startsWith("data:image")) {
                    try {
                        val bytes = Base64.decode(qrUrl.substringAfter("base64,"), Base64.DEFAULT)
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    } catch(e: Exception) { null }
                } else null
            }
            if (qrImage != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && qrImage.config == Bitmap.Config.HARDWARE) {
                qrImage = qrImage.copy(Bitmap.Config.ARGB_8888, false)
            }
            if (qrImage != null && !qrImage.isRecycled) {
                // Scale to fit an 80x80 box, keeping the aspect ratio
                val maxSize = 80f
                val w = qrImage.width.toFloat()
                val h = qrImage.height.toFloat()
                // The image is scaled to fit an 80pt box and centred in it. A 200x100 image gives
                // ratio min(0.4, 0.8) = 0.4 and is drawn at 80x40, with left 60 and top
                // yPos+10+20. Smaller images are scaled up, so 40x40 becomes 80x80.
                val ratio = Math.min(maxSize / w, maxSize / h)
                val width = w * ratio
                val height = h * ratio
                
                val left = 60f + (maxSize - width) / 2
                val top = yPos + 10f + (maxSize - height) / 2
                val rect = RectF(left, top, left + width, top + height)
                canvas.drawBitmap(qrImage, null, rect, bitmapPaint)
            }
            // yPos moves by 120 whether or not a QR was drawn, so the footer line always sits in
            // the same place.
            yPos += 120f
            paint.textAlign = Paint.Align.CENTER
            // The footer is centred at pageWidth / 2. This uses integer division, so the x value
            // is 297.
            canvas.drawText("Powered by GalroNo AI", (pageWidth / 2).toFloat(), yPos, paint)
        }

        // Only the page still open is finished here. The A4 loop finishes any earlier pages before
        // starting new ones.
        pdfDocument.finishPage(currentPage)
        
        // Use the given file name if provided, or fall back to customer + invoice ID
        val fileNameFinal = when {
            // A given invoiceFileName is used exactly as passed, with .pdf appended and no
            // characters replaced.
            !invoiceFileName.isNullOrEmpty() -> {
                "$invoiceFileName.pdf"
            }
            else -> {
                // Otherwise the name is built from the customer (blank becomes Guest) and the
                // invoice ID, with every non-alphanumeric character replaced by an underscore. For
                // example, "Walk in" and "BS-123456" give "Walk_in_BS_123456.pdf".
                val cleanCustomer = customerName.ifBlank { "Guest" }.replace(Regex("[^a-zA-Z0-9]"), "_")
                val cleanInvoiceNo = invoiceId.replace(Regex("[^a-zA-Z0-9]"), "_")
                "${cleanCustomer}_${cleanInvoiceNo}.pdf"
            }
        }
        
        // The public copy in Documents/GalroNo is written only on Android Q and later. A failure
        // here is logged and does not stop the app-specific file below from being written. The
        // document stays open, so writeTo can run again for that second file.
        if (shouldSaveToGallery && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                val resolver = context.contentResolver
                val contentValues = android.content.ContentValues().apply {
                    put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, fileNameFinal)
                    put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "application/pdf")
                    // RELATIVE_PATH puts the file under Documents/GalroNo in shared storage. This
                    // column exists only from Android Q, which is why the block checks the
                    // version.
                    put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS + "/GalroNo")
                }
                // If insert returns null, or openOutputStream returns null below, nothing is
                // written and nothing is logged.
                val uri = resolver.insert(android.provider.MediaStore.Files.getContentUri("external"), contentValues)
                uri?.let {
                    resolver.openOutputStream(it)?.use { stream ->
                        pdfDocument.writeTo(stream)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to save to MediaStore", e)
            }
        }
        
        // getExternalFilesDir is app-specific storage, which needs no storage permission. An
        // existing file with the same name is replaced.
        val file = File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), fileNameFinal)
        // The document is closed on both the success and the failure path. A null return is what
        // printReceipt reports as a file that could not be created.
        return try {
            FileOutputStream(file).use { pdfDocument.writeTo(it) }
            pdfDocument.close()
            file
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save cache file", e)
            pdfDocument.close()
            null
        }
    }

    fun shareToWhatsApp(
        context: Context,
        items: List<BillItem>,
        total: String,
        storeProfile: AppUser? = null,
        customerName: String = "",
        customerPhone: String = "",
        invoiceId: String? = null,
        invoiceFileName: String? = null,
        billedBy: String? = null,
        subtotal: String? = null,
        gstRate: Float = 0f,
        isGstEnabled: Boolean = false
    ) {
        // Builds a plain-text receipt using WhatsApp's *bold* and _italic_ markers and sends it as
        // text, with no file attached. Only a null business name falls back to the default; an
        // empty one is kept.
        val shopName = storeProfile?.businessName ?: "GALRONO RETAIL"
        val dateStr = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date())
        
        val message = StringBuilder().apply {
            append("*⚡ $shopName ⚡*\n")
            val adr = storeProfile?.address
            if (!adr.isNullOrEmpty()) {
                append("$adr\n")
            }
            append("----------------------------\n")
            append("📅 Date: $dateStr\n")
            // The invoice label uses invoiceFileName first, then invoiceId. If both are null it
            // uses BS- plus the last four digits of the current time, which differs from the six
            // digits used for the PDF's default ID.
            append("🧾 Inv: ${invoiceFileName ?: invoiceId ?: "BS-" + System.currentTimeMillis().toString().takeLast(4)}\n")
            // Customer name and phone default to empty, and empty values leave their lines out.
            if (customerName.isNotEmpty()) append("👤 Cust: $customerName\n")
            if (customerPhone.isNotEmpty()) append("📞 Ph: $customerPhone\n")
            if (!billedBy.isNullOrEmpty()) append("👨\u200D💼 Billed By: $billedBy\n")
            append("\n")
            
            items.forEach { item ->
                append("📦 *${item.name}*\n")
                val qtyStr = if (item.unit.isNotEmpty()) "${item.qty} ${item.unit}" else item.qty
                // Example: qty "2", unit "kg", unitPrice "50" and totalPrice "100" give "2 kg x
                // ₹50 = *₹100*".
                append("   $qtyStr x ₹${item.unitPrice} = *₹${item.totalPrice}*\n")
            }
            
            append("\n----------------------------\n")
            // Uses the same even CGST/SGST split of the subtotal as the PDF layouts, with the same
            // comma stripping.
            if (isGstEnabled && subtotal != null) {
                append("💰 Subtotal: ₹$subtotal\n")
                val halfRate = gstRate / 2.0
                val sub = subtotal.replace(",", "").toDoubleOrNull() ?: 0.0
                val taxVal = sub * (halfRate / 100)
                val taxFmt = String.format(Locale.US, "%.2f", taxVal)
                
                append("📊 CGST (${String.format(Locale.US, "%.1f", halfRate)}%): ₹$taxFmt\n")
                append("📊 SGST (${String.format(Locale.US, "%.1f", halfRate)}%): ₹$taxFmt\n")
            }
            append("💰 *GRAND TOTAL: ₹$total*\n")
            append("----------------------------\n")
            append("\nThank you for shopping! 🎙\uFE0F\n")
            append("_Powered by GalroNo AI_")
        }.toString()
        
        // setPackage limits the send to WhatsApp. No phone number is set on the intent, so the
        // user picks the chat. The customer phone appears only inside the message text.
        val whatsappIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, message)
            setPackage("com.whatsapp")
        }
        
        try {
            // startActivity throws when no activity matches, for example when WhatsApp is not
            // installed. The catch then offers a chooser of any app that accepts plain text.
            context.startActivity(whatsappIntent)
        } catch (e: Exception) {
            Log.w(TAG, "WhatsApp not found, falling back to chooser")
            val backupIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, message)
            }
            context.startActivity(Intent.createChooser(backupIntent, "Share Invoice"))
        }
    }

    fun printReceipt(
        context: Context,
        items: List<BillItem>,
        total: String,
        storeProfile: AppUser? = null,
        customerName: String = "",
        customerPhone: String = "",
        isThermal: Boolean = false,
        invoiceId: String? = null,
        invoiceFileName: String? = null,
        billedBy: String? = null,
        qrBitmap: Bitmap? = null,
        subtotal: String? = null,
        gstRate: Float = 0f,
        isGstEnabled: Boolean = false
    ) {
        // Everything runs inside one try block. Any exception is logged and shown as a long toast,
        // and no print job starts.
        try {
            // A missing print service stops the method before any PDF is written.
            val printManager = context.getSystemService(Context.PRINT_SERVICE) as? PrintManager
            if (printManager == null) {
                Toast.makeText(context, "Print service not available", Toast.LENGTH_SHORT).show()
                return
            }

            // The same timestamp feeds both the job name and the fallback invoice ID, so they
            // match.
            val now = System.currentTimeMillis()
            val jobName = "GalroNo_Print_$now"
            
            // With shouldSaveToGallery false, only the app-specific file is written. Its name
            // follows the same rule as any invoice, so it replaces an earlier file that has the
            // same name.
            val file = generateInvoicePdf(
                context = context,
                items = items,
                total = total,
                storeProfile = storeProfile,
                isThermal = isThermal,
                customerName = customerName,
                invoiceId = invoiceId ?: "BS-${now.toString().takeLast(6)}",
                shouldSaveToGallery = false,
                invoiceFileName = invoiceFileName,
                billedBy = billedBy,
                qrBitmap = qrBitmap,
                subtotal = subtotal,
                gstRate = gstRate,
                isGstEnabled = isGstEnabled
            )

            // A null result means generateInvoicePdf failed to write the file. The exists check
            // confirms the file is on disk before it is handed to printing.
            if (file != null && file.exists()) {
                // Only the colour mode is fixed to monochrome. All other print attributes are left
                // to the print dialog.
                val attributes = PrintAttributes.Builder()
                    .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
                    .build()

                // MyPrintAdapter is given the context and the generated file, and the print
                // framework runs it under jobName.
                printManager.print(jobName, MyPrintAdapter(context, file), attributes)
            } else {
                Toast.makeText(context, "Could not create receipt file", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Print error: ${e.message}", e)
            Toast.makeText(context, "Printing failed: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
        }
    }

    // ─── Summary Level Reporting ─────────────────────────────────────────────────

    fun generateSalesReportPdf(
        context: Context,
        startDate: String,
        endDate: String,
        bills: List<FinalBill>,
        storeProfile: AppUser? = null
    ): File? {
        // Builds an A4 report with a header, a summary box, per-item totals and a transaction log.
        // createNewPage starts a new page whenever yPos nears the bottom. Returns the written
        // file, or null if writing fails.
        val pdfDocument = PdfDocument()
        val paint = Paint()
        val titlePaint = Paint()
        val boldPaint = Paint()
        val linePaint = Paint()
        
        val pageWidth = 595
        val pageHeight = 842
        var currentPageNum = 1
        var pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, currentPageNum).create()
        var page = pdfDocument.startPage(pageInfo)
        var canvas = page.canvas
        
        // Top margin
        var yPos = 50f
        val margin = 40f
        val rowHeight = 20f
        val sectionSpacing = 30f

        // Draws a solid 0.5pt light-grey line from x 40 to 555 at yPos, then moves yPos down one
        // 20pt row.
        fun drawDashedLine(p: Paint) {
            p.style = Paint.Style.STROKE
            p.strokeWidth = 0.5f
            p.color = Color.LTGRAY
            canvas.drawLine(margin, yPos, pageWidth - margin, yPos, p)
            yPos += rowHeight
        }

        // Helper to create new page
        fun createNewPage() {
            // Finishes the current page before starting the next, as PdfDocument requires. Because
            // it reassigns the enclosing page, canvas and yPos, all drawing code after a call
            // lands on the new page from y 50. Section and table headings are not drawn again.
            pdfDocument.finishPage(page)
            currentPageNum++
            pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, currentPageNum).create()
            page = pdfDocument.startPage(pageInfo)
            canvas = page.canvas
            yPos = 50f
        }

        // 1. DOCUMENT HEADER
        titlePaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        titlePaint.textSize = 22f
        titlePaint.color = Color.BLACK
        canvas.drawText("SALES PERFORMANCE REPORT", margin, yPos, titlePaint)
        yPos += 35f
        
        paint.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL)
        paint.textSize = 12f
        paint.color = Color.DKGRAY
        // Only a null business name falls back to the default; an empty one prints as "Store: ".
        val businessName = storeProfile?.businessName ?: "GalroNo AI"
        canvas.drawText("Store: ${businessName.uppercase()}", margin, yPos, paint)
        yPos += 18f
        // The start and end values are printed exactly as passed.
        canvas.drawText("Period: $startDate to $endDate", margin, yPos, paint)
        yPos += 18f
        val dateStr = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date())
        canvas.drawText("Generated on: $dateStr", margin, yPos, paint)
        yPos += sectionSpacing

        // 2. EXECUTIVE SUMMARY (KPI Block)
        val totalRevenue = bills.sumOf { it.grandTotal }
        val totalCount = bills.size
        // The average is guarded against no bills, which give 0.0. Three bills totalling 300.0
        // give 100.0, shown as ₹100.0.
        val avgSale = if (totalCount > 0) totalRevenue / totalCount else 0.0
        
        // paint is switched to a light-grey fill to draw the 80pt rounded box. Its colour is set
        // back to black before the next section's text, and its style stays FILL.
        paint.color = Color.parseColor("#F5F5F5")
        paint.style = Paint.Style.FILL
        canvas.drawRoundRect(margin, yPos, pageWidth - margin, yPos + 80f, 12f, 12f, paint)
        
        boldPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        boldPaint.textSize = 14f
        boldPaint.color = Color.BLACK
        
        canvas.drawText("Total Revenue", margin + 20f, yPos + 30f, boldPaint)
        canvas.drawText("Total Transactions", margin + 180f, yPos + 30f, boldPaint)
        canvas.drawText("Avg Bill Value", margin + 380f, yPos + 30f, boldPaint)
        
        boldPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        boldPaint.textSize = 18f
        // Revenue is rounded to whole rupees and the average to one decimal.
        canvas.drawText("₹${String.format(Locale.US, "%.0f", totalRevenue)}", margin + 20f, yPos + 60f, boldPaint)
        canvas.drawText("$totalCount", margin + 180f, yPos + 60f, boldPaint)
        canvas.drawText("₹${String.format(Locale.US, "%.1f", avgSale)}", margin + 380f, yPos + 60f, boldPaint)
        
        // 120pt covers the 80pt box plus a 40pt gap.
        yPos += 120f

        // 3. ITEMIZED BREAKDOWN
        paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        paint.textSize = 14f
        paint.color = Color.BLACK
        canvas.drawText("ITEM WISE SALES SUMMARY", margin, yPos, paint)
        yPos += 25f
        
        // Table Header
        paint.textSize = 11f
        canvas.drawText("ITEM NAME", margin, yPos, paint)
        canvas.drawText("QUANTITY", margin + 310f, yPos, paint)
        canvas.drawText("REVENUE", margin + 440f, yPos, paint)
        yPos += 10f
        drawDashedLine(linePaint)
        
        // Item name -> (total quantity, total revenue)
        val itemSales = mutableMapOf<String, Pair<Double, Double>>()
        // Totals are keyed by the exact item name, so different spellings stay separate. A
        // quantity that does not parse counts as 1.0. Commas are stripped from totalPrice, and a
        // value that still does not parse adds 0. Two bills each with "Tea" at qty "2" and total
        // "20" give (4.0, 40.0). mutableMapOf keeps insertion order, so rows appear in the order
        // items were first seen.
        bills.forEach { bill ->
            bill.items.forEach { item ->
                val q = item.qty.toDoubleOrNull() ?: 1.0
                val p = item.totalPrice.replace(",", "").toDoubleOrNull() ?: 0.0
                val curr = itemSales[item.name] ?: Pair(0.0, 0.0)
                itemSales[item.name] = Pair(curr.first + q, curr.second + p)
            }
        }
        
        boldPaint.textSize = 10f
        itemSales.forEach { (name, data) ->
            if (yPos > pageHeight - 60f) {
                createNewPage()
            }
            // Names longer than 40 characters show their first 37 characters plus "..".
            val displayName = if (name.length > 40) name.take(37) + ".." else name
            canvas.drawText(displayName, margin, yPos, boldPaint)
            canvas.drawText(String.format(Locale.US, "%.1f", data.first), margin + 310f, yPos, boldPaint)
            canvas.drawText("₹${String.format(Locale.US, "%.0f", data.second)}", margin + 440f, yPos, boldPaint)
            yPos += rowHeight
        }

        yPos += 30f
        
        // 4. TRANSACTION LOG
        if (yPos > pageHeight - 100f) createNewPage()
        
        // If yPos had passed 742, the line above moved the log to a new page so its heading does
        // not sit alone at the bottom.
        paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        paint.textSize = 14f
        canvas.drawText("TRANSACTION LOG", margin, yPos, paint)
        yPos += 25f
        
        // Log Header
        paint.textSize = 11f
        canvas.drawText("DATE", margin, yPos, paint)
        canvas.drawText("INVOICE ID", margin + 80f, yPos, paint)
        canvas.drawText("CUSTOMER", margin + 180f, yPos, paint)
        canvas.drawText("ITEMS", margin + 380f, yPos, paint)
        canvas.drawText("AMOUNT", margin + 460f, yPos, paint)
        yPos += 10f
        drawDashedLine(linePaint)
        
        // Dates use a two-digit year in the device locale.
        val sdf = SimpleDateFormat("dd/MM/yy", Locale.getDefault())
        boldPaint.textSize = 10f
        boldPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        
        // Bills are listed newest first. sortedByDescending returns a new list and leaves bills
        // unchanged.
        bills.sortedByDescending { it.timestamp }.forEach { bill ->
            if (yPos > pageHeight - 60f) {
                createNewPage()
            }

            canvas.drawText(sdf.format(bill.timestamp.toDate()), margin, yPos, boldPaint)
            canvas.drawText(bill.billId, margin + 80f, yPos, boldPaint)
            
            // Customer names longer than 20 characters show 18 characters plus "..". An empty name
            // prints as Guest.
            val custName = if (bill.customerName.length > 20) bill.customerName.take(18) + ".." else bill.customerName
            canvas.drawText(custName.ifEmpty { "Guest" }, margin + 180f, yPos, boldPaint)
            // This column is the number of item lines in the bill, not the sum of their
            // quantities.
            canvas.drawText("${bill.items.size}", margin + 380f, yPos, boldPaint)
            canvas.drawText("₹${String.format(Locale.US, "%.0f", bill.grandTotal)}", margin + 460f, yPos, boldPaint)
            yPos += rowHeight
        }

        pdfDocument.finishPage(page)
        
        // Hyphens are removed from both dates. The CSV export uses the same base name, so the two
        // files sit side by side, and a report over the same range replaces the earlier one.
        val safeFileName = "Sales_Report_${startDate.replace("-", "")}_${endDate.replace("-", "")}.pdf"
        val file = File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), safeFileName)
        
        // The document is closed on both paths. A failure returns null without logging, unlike the
        // invoice writer.
        return try {
            FileOutputStream(file).use { pdfDocument.writeTo(it) }
            pdfDocument.close()
            file
        } catch (e: Exception) {
            pdfDocument.close()
            null
        }
    }

    fun generateSalesReportCsv(
        context: Context,
        startDate: String,
        endDate: String,
        bills: List<FinalBill>
    ): File? {
        // Uses the same naming rule as the PDF report, but with a .csv extension.
        val safeFileName = "Sales_Report_${startDate.replace("-", "")}_${endDate.replace("-", "")}.csv"
        val file = File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), safeFileName)
        
        try {
            // Writes UTF-8 through an 8 KB buffer, so non-ASCII names are kept.
            val out = PrintWriter(BufferedWriter(OutputStreamWriter(FileOutputStream(file), Charsets.UTF_8), 8192))
            
            // Header Row
            out.println("Date,Invoice ID,Customer,Item Name,Quantity,Unit Price,Total Price,Payment Method,Grand Total")
            
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
            // Writes one row per bill item, so a bill with no items produces no rows. The grand
            // total goes only on a bill's first row, so summing that column counts each bill once.
            bills.forEach { bill ->
                bill.items.forEachIndexed { index, item ->
                    val dateStr = sdf.format(bill.timestamp.toDate())
                    val invoiceId = bill.billId
                    // Only the customer and item names have commas replaced by spaces. The other
                    // fields are written as they are.
                    val custName = bill.customerName.ifEmpty { "Guest" }.replace(",", " ")
                    val itemName = item.name.replace(",", " ")
                    val qty = item.qty
                    val unitPrice = item.unitPrice
                    val totalItemPrice = item.totalPrice
                    val payMethod = bill.paymentMethod
                    val grandTotal = if (index == 0) bill.grandTotal.toString() else "" // Put total only on first item row
                    
                    out.println("$dateStr,$invoiceId,$custName,$itemName,$qty,$unitPrice,$totalItemPrice,$payMethod,$grandTotal")
                }
            }
            // flush and close run only on success. PrintWriter keeps write errors to itself, so
            // checkError reports a full disk or failed write as no file.
            out.flush()
            // checkError also flushes, and it returns true if any earlier print or println failed.
            val failed = out.checkError()
            out.close()
            return if (failed) null else file
        } catch (e: Exception) {
            Log.e(TAG, "CSV Generation failed", e)
            return null
        }
    }

    /**
     * Opens any file in a viewer chosen by the system, granting it read access through a content
     * URI. The authority must match a FileProvider declared for the app, or getUriForFile throws.
     * Either that or a missing viewer is logged and shown as a toast.
     */
    fun openFile(context: Context, file: File, mimeType: String) {
        try {
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mimeType)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "No app found to open $mimeType", e)
            Toast.makeText(context, "No app found to open this file", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Works the same way as openFile with the type fixed to application/pdf, but a failure is only
     * logged and the user sees nothing.
     */
    fun openPdf(context: Context, file: File) {
        try {
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/pdf")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "No PDF viewer", e)
        }
    }

    /**
     * Sends the PDF as an EXTRA_STREAM through a chooser, with read permission granted on the
     * content URI. Any failure is only logged.
     */
    private fun sharePdf(context: Context, file: File) {
        try {
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "application/pdf"
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(Intent.createChooser(intent, "Share Receipt PDF"))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to share PDF", e)
        }
    }
}
