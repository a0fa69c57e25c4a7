package com.calneno.util

import android.content.Context
import java.io.File

/**
 * deleteFiles returns false if something is left; a missing directory counts as removed.
 */
object FileUtil {
    /**
     * Removes the downloaded profiles: cacheDir/resources and what it holds.
     */
    fun deleteFiles(context: Context) = File(context.cacheDir, "resources").deleteRecursively()
}
