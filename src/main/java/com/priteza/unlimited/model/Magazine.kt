/*
 * Plain holder for a magazine entry with a mutable, initially empty description.
 */
package com.priteza.unlimited.model

class Magazine(
        var id: String, var name: String, var author: String, var downloadUrl: String,
        var imageUrl: String, var group: Int
) {
    var description: String = ""
}
