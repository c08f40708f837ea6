/*
 * An LRU cache of bitmaps keyed by string, holding at most 40 entries.
 */
package com.tv365.xvt.app

import android.graphics.Bitmap
import android.util.LruCache

class ChannelLogoCache : LruCache<String, Bitmap>(40)
