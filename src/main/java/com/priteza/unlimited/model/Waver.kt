/*
 * A mutable holder for one user, with every field defaulted so the no-argument constructor yields
 * a usable empty object. The secondary constructor sets only id, username and pattern. Ratings,
 * counts, averages and points keep their zero or empty defaults until they are assigned.
 */
package com.priteza.unlimited.model

/**
 * A user of the "wavers" collection. username holds the document's "userName" field.
 */
class Waver() {
    var id: String? = null
    var username: String? = ""
    var firstName: String? = null
    var lastName: String? = null
    var name: String? = null
    var imageUrl: String? = ""
    var pattern: String? = null
    var instagram: String? = null
    var accountType: String? = null
    var battleRecord: String? = ""
    var ratings: ArrayList<Number> = ArrayList()
    var numberOfRatings: Int = 0
    var rateTotal: Double = 0.0
    var rateAverage: Double = 0.0
    var points: Long = 0

    constructor(id: String?, username: String?, pattern: String?) : this() {
        this.id = id
        this.username = username
        this.pattern = pattern
    }
}
