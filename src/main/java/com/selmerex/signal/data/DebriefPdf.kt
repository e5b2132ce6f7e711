package com.selmerex.signal.data

import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import com.selmerex.signal.domain.DebriefDoc
import com.selmerex.signal.domain.GpsSample
import com.selmerex.signal.domain.SitPathPlot
import java.io.File

/**
 * Prints a [DebriefDoc] as an A4 PDF: the title and the path map on the first page, the sections
 * flowing over as many pages as they need, then one page per place with its own map.
 */
object DebriefPdf {
    private const val PAGE_W = 595
    private const val PAGE_H = 842
    private const val MARGIN = 40f
    private const val LINE = 14f

    /**
     * Writes [doc] to [file]. [tiles] lie under the path map and [extraTiles] under each place's
     * map, in the order of [DebriefDoc.places] (missing ones draw the bare trace). [onProgress]
     * gets 0..1 after every page.
     */
    fun write(
        doc: DebriefDoc,
        file: File,
        tiles: List<PathTiles.Tile>,
        extraTiles: List<List<PathTiles.Tile>>,
        onProgress: (Float) -> Unit,
    ) {
        val pdf = PdfDocument()
        val title = Paint().apply { textSize = 18f; isFakeBoldText = true; color = Color.BLACK }
        val head = Paint().apply { textSize = 12f; isFakeBoldText = true; color = Color.BLACK }
        val alertHead = Paint(head).apply { color = Color.rgb(0xB0, 0x20, 0x20) }
        val body = Paint().apply { textSize = 10f; color = Color.BLACK }
        var number = 0
        // Pages are counted up front only roughly (text pages vary), so progress is capped below 1
        // until the file is written.
        val expected = 2 + doc.places.size
        try {
            var page = pdf.startPage(PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, ++number).create())
            var canvas = page.canvas
            var y = MARGIN + 18f
            canvas.drawText(doc.title, MARGIN, y, title)
            y += LINE + 4
            canvas.drawText(doc.subtitle, MARGIN, y, body)
            y += 10f
            val plot = RectF(MARGIN, y, PAGE_W - MARGIN, y + 300f)
            drawPathMap(canvas, plot, doc.path, doc.dots, tiles)
            y = plot.bottom + 24f
            for (s in doc.sections) {
                val lines = s.body.split('\n').flatMap { wrap(it, body, PAGE_W - 2 * MARGIN) }
                if (y + 2 * LINE > PAGE_H - MARGIN) {
                    pdf.finishPage(page)
                    onProgress((number.toFloat() / expected).coerceAtMost(0.95f))
                    page = pdf.startPage(PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, ++number).create())
                    canvas = page.canvas
                    y = MARGIN + 12f
                }
                canvas.drawText("${s.number}. ${s.title}", MARGIN, y, if (s.alert) alertHead else head)
                y += LINE + 2
                for (line in lines) {
                    if (y > PAGE_H - MARGIN) {
                        pdf.finishPage(page)
                        onProgress((number.toFloat() / expected).coerceAtMost(0.95f))
                        page = pdf.startPage(PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, ++number).create())
                        canvas = page.canvas
                        y = MARGIN + 12f
                    }
                    canvas.drawText(line, MARGIN, y, body)
                    y += LINE
                }
                y += 8f
            }
            pdf.finishPage(page)
            onProgress((number.toFloat() / expected).coerceAtMost(0.95f))
            doc.places.forEachIndexed { i, place ->
                page = pdf.startPage(PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, ++number).create())
                canvas = page.canvas
                canvas.drawText(place.label, MARGIN, MARGIN + 12f, head)
                val area = RectF(MARGIN, MARGIN + 24f, PAGE_W - MARGIN, MARGIN + 24f + (PAGE_W - 2 * MARGIN))
                val frame = SitPathPlot.Frame.of(place.samples)
                val near = doc.dots.filter { frame.x(it.lon) in 0f..1f && frame.y(it.lat) in 0f..1f }
                drawPathMap(canvas, area, place.samples, near, extraTiles.getOrElse(i) { emptyList() })
                pdf.finishPage(page)
                onProgress((number.toFloat() / expected).coerceAtMost(0.95f))
            }
            file.outputStream().use { pdf.writeTo(it) }
            onProgress(1f)
        } finally {
            pdf.close()
        }
    }

    /** x (0 west .. 1 east) of the map's frame to a page x inside [plot]. */
    fun pageX(plot: RectF, x: Float): Float = plot.left + x * plot.width()

    /** y (0 south .. 1 north) of the map's frame to a page y inside [plot]; page y grows downward. */
    fun pageY(plot: RectF, y: Float): Float = plot.bottom - y * plot.height()

    /** The operator path as a line over the [tiles], the radios as dots (attention ones in red). */
    private fun drawPathMap(
        canvas: Canvas,
        area: RectF,
        path: List<GpsSample>,
        dots: List<SitPathPlot.Dot>,
        tiles: List<PathTiles.Tile>,
    ) {
        val frame = SitPathPlot.Frame.of(path, dots)
        val border = Paint().apply { style = Paint.Style.STROKE; color = Color.GRAY; strokeWidth = 1f }
        canvas.save()
        canvas.clipRect(area)
        canvas.drawColor(Color.rgb(0xF4, 0xF4, 0xF0))
        // The frame is square, so the map is the largest square centred in the area: 515 × 300
        // gives a 300 × 300 map with 107.5 on each side.
        val side = minOf(area.width(), area.height())
        val plot = RectF(area.centerX() - side / 2, area.centerY() - side / 2, area.centerX() + side / 2, area.centerY() + side / 2)
        // Tiles: each placed by its edges; the map frame is the bound mapper pair.
        val tx = DebriefPdfTileX(plot)
        val ty = DebriefPdfTileY(plot)
        for (t in tiles) {
            val bmp = BitmapFactory.decodeByteArray(t.png, 0, t.png.size) ?: continue
            canvas.drawBitmap(
                bmp, null,
                RectF(tx(frame.x(t.west)), ty(frame.y(t.north)), tx(frame.x(t.east)), ty(frame.y(t.south))), null,
            )
        }
        val px = DebriefPdfTraceX(plot)
        val py = DebriefPdfTraceY(plot)
        if (path.size > 1) {
            val line = Path()
            path.forEachIndexed { i, p ->
                if (i == 0) line.moveTo(px(frame.x(p.lon)), py(frame.y(p.lat))) else line.lineTo(px(frame.x(p.lon)), py(frame.y(p.lat)))
            }
            canvas.drawPath(line, Paint().apply { style = Paint.Style.STROKE; color = Color.rgb(0x20, 0x50, 0xC0); strokeWidth = 2f })
        }
        val dx = DebriefPdfDotX(plot)
        val dy = DebriefPdfDotY(plot)
        val label = Paint().apply { textSize = 7f; color = Color.DKGRAY }
        // Dots come highest attention first; drawn in reverse so those end on top.
        for (d in dots.asReversed()) {
            val fill = Paint().apply { color = if (d.extraAttention > 0) Color.rgb(0xC0, 0x20, 0x20) else Color.DKGRAY }
            canvas.drawCircle(dx(frame.x(d.lon)), dy(frame.y(d.lat)), 3f, fill)
            canvas.drawText(d.label, dx(frame.x(d.lon)) + 4f, dy(frame.y(d.lat)) + 2f, label)
        }
        canvas.restore()
        canvas.drawRect(area, border)
    }

    /** [text] broken into lines that fit [width] at [paint]'s size, at spaces where it can. */
    private fun wrap(text: String, paint: Paint, width: Float): List<String> {
        if (text.isEmpty()) return listOf("")
        val out = mutableListOf<String>()
        var rest = text
        while (rest.isNotEmpty()) {
            var n = paint.breakText(rest, true, width, null).coerceAtLeast(1)
            if (n < rest.length) rest.lastIndexOf(' ', n).takeIf { it > 0 }?.let { n = it }
            out += rest.substring(0, n).trimEnd()
            rest = rest.substring(n).trimStart()
        }
        return out
    }
}
