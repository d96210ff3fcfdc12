/*
 * Part of the host stand-in: Robolectric 4.18.1's WallpaperManager shadow names this class of
 * Android 16, which the Android 15 (SDK 35) framework it runs here lacks, so WallpaperManager
 * could not load. This empty class of that name lets it load; nothing uses it.
 */
package android.app.wallpaper;

/**
 * Empty, unlike Android 16's class of this name, which has members describing a wallpaper.
 */
public final class WallpaperDescription {
}
