/*
 * Data holder for one brush, with empty or false defaults.
 */
package com.priteza.unlimited.model

class Brush {
    var id: String = ""
    var title: String = ""
    var imageurl: String = ""
    var isPremium: Boolean = false
}
