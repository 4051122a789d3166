/*
 * Passes a finished PDF to Android printing. The framework calls onLayout first and then onWrite.
 * Layout reports only the file's name and a document content type, with no page count. Write
 * streams the file's bytes unchanged into the destination descriptor and reports all pages as
 * written.
 */
package com.galrono.voice.utils

import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * Hands an already generated PDF (from ExportUtils.generateInvoicePdf) to the print framework as
 * is: the layout is never redone, the file is copied to the printer's destination.
 */
class MyPrintAdapter(private val context: Context, private val file: File) : PrintDocumentAdapter() {

    override fun onLayout(
        oldAttributes: PrintAttributes?,
        newAttributes: PrintAttributes?,
        cancellationSignal: CancellationSignal?,
        callback: LayoutResultCallback,
        extras: Bundle?
    ) {
        // A cancel requested before layout ends the call with no document info.
        if (cancellationSignal?.isCanceled == true) {
            callback.onLayoutCancelled()
            return
        }
        val info = PrintDocumentInfo.Builder(file.name)
            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
            .build()
        // The changed flag is true whenever the attributes differ, including the first call, where
        // the old attributes are null. The framework then asks for a fresh write.
        callback.onLayoutFinished(info, oldAttributes != newAttributes)
    }

    override fun onWrite(
        pages: Array<out PageRange>?,
        destination: ParcelFileDescriptor,
        cancellationSignal: CancellationSignal?,
        callback: WriteResultCallback
    ) {
        try {
            // The requested page ranges are ignored and the whole file is copied. Both streams are
            // closed by use, even if the copy throws.
            FileInputStream(file).use { input ->
                FileOutputStream(destination.fileDescriptor).use { output -> input.copyTo(output) }
            }
            // Cancellation is checked only after the full copy, so a cancel during the copy still
            // writes everything before reporting it.
            if (cancellationSignal?.isCanceled == true) {
                callback.onWriteCancelled()
            } else {
                callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
            }
        } catch (e: Exception) {
            Log.e("MyPrintAdapter", "Print write failed", e)
            // Any exception, such as a missing file or an I/O error, is reported with its message,
            // which may be null.
            callback.onWriteFailed(e.message)
        }
    }
}
