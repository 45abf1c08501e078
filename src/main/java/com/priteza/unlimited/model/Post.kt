/*
 * A plain serializable holder for one post, filled field by field by readers such as
 * FavFragment.toPost. Most strings default to empty and type defaults to "photo". Sorting looks
 * only at rawDate, so two posts with equal rawDate compare as 0 even when every other field
 * differs.
 */
package com.priteza.unlimited.model

import java.io.Serializable

/**
 * A post of the "post" collection. Posts are ordered by rawDate, oldest first.
 */
class Post : Serializable, Comparable<Post> {
    var id: String = ""
    var profile: String = ""
    var profileImageUrl: String? = ""
    var imageUrl: String = ""
    var caption: String? = ""
    var firstName: String? = ""
    var lastName: String? = ""
    var userName: String? = ""
    var receiverToken: String = ""
    var type: String? = "photo"
    var tag: String = ""
    var date: String = ""
    var rawDate: Int = 0
    var likes: Int = 0
    var rating: Double = 0.0
    var ratings: ArrayList<Number> = ArrayList()

    override fun compareTo(other: Post): Int = rawDate.compareTo(other.rawDate)
}
