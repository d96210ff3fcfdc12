/* Stand-in for the Matisse media picker (not served here): thumbnails drawn with Glide. */
package com.zhihu.matisse.engine.impl;

import com.zhihu.matisse.engine.ImageEngine;

/**
 * Loads nothing here, unlike Matisse's, which loads thumbnails through Glide.
 */
public class GlideEngine implements ImageEngine {
}
