/*
 * A mutable holder that pairs a menu label with a drawable resource id.
 */
package com.priteza.unlimited.tools

class WaverMenuItem {
    var title: String = ""
    var image: Int = 0
}
