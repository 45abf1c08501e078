/*
 * Declares an empty open class named functions, with no members.
 */
package com.priteza.unlimited.cloud

open class functions
