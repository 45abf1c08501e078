package com.priteza.unlimited.swim

import com.priteza.unlimited.model.Post

/**
 * One cell of the swim grid: a tagged photo post (type "post"), or an `explore` item of type
 * "post", "video" (id is the video id) or "link".
 */
class Swim {
    var id: String = ""
    var imageurl: String = ""
    var link: String = ""
    var type: String = ""
    var post: Post? = null
}
