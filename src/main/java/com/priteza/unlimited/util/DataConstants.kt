/*
 * Holds shared constants in a companion object, so callers read them as DataConstants.NAME without
 * creating an instance: a free limit of 100 plus table names and column keys.
 */
package com.priteza.unlimited.util

open class DataConstants {
    companion object {
        const val FREE_LOG_LIMIT = 100
        const val TABLE_EXPLORE = "explore"
        const val TABLE_POSTS = "post"
        const val TABLE_BATTLES = "battle"
        const val TABLE_BRUSHES = "brushes"
        const val TABLE_WAVERS = "wavers"
        const val TABLE_REWARDS = "rewards"
        const val TABLE_EVENTS = "events"
        /**
         * The KEY_ values sit alongside the table names and are plain strings with no table
         * attached.
         */
        const val KEY_DATE = "date"
        const val KEY_TIMEOFDAY = "timeofday"
        const val KEY_DESCRIPTION = "description"
        const val KEY_TYPE = "type"
        const val KEY_USERID = "userid"
        const val TABLE_NOTIFICATIONS = "notifications"
        const val TABLE_PROMO_CODE = "promocode"
        const val TABLE_VIDEO_CATEGORIES = "videocategories"
        const val TABLE_FEATURED_POSTS = "featuredPosts"
    }


}
