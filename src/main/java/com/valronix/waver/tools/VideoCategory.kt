/*
 * Plain holder for a video category's title, image URL and playlist.
 */
package com.valronix.waver.tools

class VideoCategory {
	var title: String = ""
	var imageurl: String = ""
	var playlist: String = ""
}
