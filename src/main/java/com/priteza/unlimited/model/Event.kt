/*
 * Data holder for one user event, ordered by its date so that events can be sorted.
 */
package com.priteza.unlimited.model

class Event : Comparable<Event> {
    var id: String = ""
    var userId: String = ""
    var type: String = ""
    var description: String = ""
    var timeofday: String = ""
    var imageUrl: String = ""
    var date: Long? = null

    constructor()

    constructor(
        userId: String,
        type: String,
        description: String,
        date: Long?,
        timeofday: String,
        imageUrl: String,
    ) {
        this.userId = userId
        this.type = type
        this.description = description
        this.date = date
        this.timeofday = timeofday
        this.imageUrl = imageUrl
    }

    /**
     * Sorts by ascending date, so 100 comes before 200. A null date on either side throws
     * NullPointerException.
     */
    override fun compareTo(event: Event): Int {
        val myDate = date!!
        val hisDate = event.date!!
        return if (myDate < hisDate) -1 else if (myDate == hisDate) 0 else 1
    }
}
