/*
 * Plain data holder for one battle between a sender profile and a receiver profile. Being
 * Serializable, a whole Battle can travel in an Intent extra or a Bundle. Strings and lists start
 * empty, and likes, threshold and both flags start at zero or false.
 */
package com.priteza.unlimited.model

import java.io.Serializable

class Battle : Serializable {
    var id: String = ""
    var receiverProfile: String = ""
    var senderProfile: String = ""
    var receiverPhotoUrl: String = ""
    var senderPhotoUrl: String = ""
    var senderCoverUrl: String = ""
    var receiverCoverUrl: String = ""
    var receiverName: String = ""
    var senderName: String = ""
    var senderToken: String = ""
    var receiverToken: String = ""
    var type: String = ""
    var votes: ArrayList<String> = ArrayList()
    var voters: ArrayList<String> = ArrayList()
    var senderVotes: ArrayList<String> = ArrayList()
    var receiverVotes: ArrayList<String> = ArrayList()
    var likes: Int = 0
    var isAccepted: Boolean = false
    var isActive: Boolean = false
    var threshold: Long = 0
}
