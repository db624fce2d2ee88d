/*
 * Returns the URI's string form up to, but not including, the first '?', or the whole string if
 * there is none.
 */
package com.mirelor.tv.player.ui.helpers.use_case

import android.net.Uri
import javax.inject.Inject

class GetUriWithoutParams @Inject constructor() {

    operator fun invoke(uri: Uri): String {
        var result = ""

        for (char in uri.toString()) {
            if (char == '?') break

            result += char
        }

        return result
    }
}
