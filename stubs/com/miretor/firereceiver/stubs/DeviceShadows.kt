// Stand-in for the TV's PDF renderer and media player (Robolectric shadows).
package com.miretor.firereceiver.stubs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.media.MediaPlayer
import android.net.Uri
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.FileInputStream

/*
 * Stand-ins for the TV's renderer and player, registered in robolectric.properties. PdfRenderer
 * has no working form under Robolectric on SDK 35: this one counts the PDF's pages and paints a
 * plain page. The player is Robolectric's, which also keeps the request headers here.
 */

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject private lateinit var real: PdfRenderer
    private var pages = 0

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        // The descriptor stays open: its owner closes it.
        val text = String(FileInputStream(input.fileDescriptor).readBytes(), Charsets.ISO_8859_1)
        pages = Regex("/Type\\s*/Page(?![a-z])").findAll(text).count()
    }

    @Implementation protected fun getPageCount(): Int = pages

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(
        PdfRenderer.Page::class.java,
        ClassParameter.from(PdfRenderer::class.java, real), ClassParameter.from(Int::class.javaPrimitiveType, index))

    @Implementation protected fun close() {}
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfPage {
    @Implementation protected fun __constructor__(renderer: PdfRenderer, index: Int) {}
    @Implementation protected fun getWidth(): Int = 612
    @Implementation protected fun getHeight(): Int = 792

    @Implementation
    protected fun render(destination: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) {
        Canvas(destination).drawColor(Color.LTGRAY)
    }

    @Implementation protected fun close() {}
}

@Implements(MediaPlayer::class)
class ShadowStreamingPlayer : ShadowMediaPlayer() {
    companion object {
        /** The player that was given a data source last. */
        @JvmStatic var last: ShadowStreamingPlayer? = null
    }

    var headers: Map<String, String>? = null

    @Implementation
    override fun setDataSource(context: Context, uri: Uri, headers: Map<String, String>?) {
        this.headers = headers
        last = this
        super.setDataSource(context, uri, headers)
    }
}
