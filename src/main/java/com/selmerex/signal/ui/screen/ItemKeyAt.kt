package com.selmerex.signal.ui.screen

/**
 * Index must lie within items, or items[index] throws IndexOutOfBoundsException.
 */
class ItemKeyAt(val key: (OutlineRow) -> Any, val items: List<OutlineRow>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
