/*
 * Turns a per-row content-type lookup into an index-based lookup over items.
 */
package com.selmerex.signal.ui.screen

class ItemContentTypeAt(val contentType: (OutlineRow) -> Any?, val items: List<OutlineRow>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
