/*
 * Mutable record for a reward; points defaults to zero, text fields empty.
 */
package com.priteza.unlimited.model

class Reward {
    var points: Long = 0
    var id: String = ""
    var imageurl: String = ""
    var name: String = ""
    var description: String = ""
}
