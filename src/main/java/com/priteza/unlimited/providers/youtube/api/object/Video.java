package com.priteza.unlimited.providers.youtube.api.object;

/**
 * A video of a ReturnItem list. ReturnItem uses it as a type only.
 */
public class Video {
}
