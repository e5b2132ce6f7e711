package com.selmerex.signal.ui.screen

/**
 * Same index rule as ItemKeyAt; a null content type passes through unchanged.
 */
class ItemContentTypeAt(val contentType: (OutlineRow) -> Any?, val items: List<OutlineRow>) : Function1<@kotlin.ParameterName(name = "index") Int, Any?> {
    override fun invoke(p1: kotlin.Int): Any? = contentType(items[p1])
}
