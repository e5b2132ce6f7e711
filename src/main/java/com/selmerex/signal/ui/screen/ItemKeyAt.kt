package com.selmerex.signal.ui.screen

/**
 * Index must lie within items, or items[p1] throws IndexOutOfBoundsException.
 */
class ItemKeyAt(val key: (OutlineRow) -> Any, val items: List<OutlineRow>) : Function1<@kotlin.ParameterName(name = "index") Int, Any> {
    override fun invoke(p1: kotlin.Int): Any = key(items[p1])
}
