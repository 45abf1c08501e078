/*
 * Mutable record for one notification; every field defaults to empty and the adapter uses type,
 * senderName, message, senderPhotoUrl and date.
 */
package com.priteza.unlimited.model

class Notification {
    var id: String = ""
    var receiverId: String = ""
    var senderId: String = ""
    var senderName: String = ""
    var message: String = ""
    var postId: String = ""
    var type: String = ""
    var senderPhotoUrl: String = ""
    var receiverToken: String = ""
    var mediaUrl: String = ""
    var date: String = ""
}
