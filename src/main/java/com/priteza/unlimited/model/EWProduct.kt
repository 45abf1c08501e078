/*
 * Data holder for one product entry, with every field defaulting to empty.
 */
package com.priteza.unlimited.model

class EWProduct {
    var id: String = ""
    var imageurl: String = ""
    var weburl: String = ""
    var category: String = ""
    var name: String = ""
    var description: String = ""
}
