/* Stand-in for the Matisse media picker (not served here): how a picker draws its thumbnails. */
package com.zhihu.matisse.engine;

/**
 * Empty here, while Matisse's interface declares the thumbnail and image loading methods an engine
 * implements.
 */
public interface ImageEngine {
}
