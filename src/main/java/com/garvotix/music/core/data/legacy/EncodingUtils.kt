/*
 * Computes MD5 digests of a string's bytes (Kotlin's toByteArray uses UTF-8). The digest is
 * returned either as lowercase hex or as unpadded URL-safe Base64.
 */
package com.garvotix.music.core.data.legacy

import android.util.Base64
import java.security.MessageDigest

object EncodingUtils {
    fun md5Hex(src: String): String {
        return bytesToHex(md5(src.toByteArray()))
    }

    fun imageResizerKey(src: String): String {
        // The 16-byte digest encodes to 24 Base64 characters ending in "==". Swapping + and / and
        // dropping = leaves 22 URL-safe characters.
        return Base64.encodeToString(md5(src.toByteArray()), Base64.NO_WRAP)
                .replace('+', '-')
                .replace('/', '_')
                .replace("=", "")
    }

    private fun md5(src: ByteArray): ByteArray {
        return MessageDigest.getInstance("MD5").digest(src)
    }

    private fun bytesToHex(bytes: ByteArray): String {
        val hexChars = CharArray(bytes.size * 2)
        for (j in bytes.indices) {
            // Masking with 0xFF turns negative bytes into 0..255 so the nibble indexes stay valid;
            // for example, byte -1 gives 255 and then "ff".
            val v = bytes[j].toInt() and 0xFF
            hexChars[j * 2] = HEX_ARRAY[v ushr 4]
            hexChars[j * 2 + 1] = HEX_ARRAY[v and 0x0F]
        }
        return String(hexChars)
    }

    private val HEX_ARRAY = "0123456789abcdef".toCharArray()
}
