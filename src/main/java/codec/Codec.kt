package codec

import java.nio.charset.Charset

/** Encodes a sample's text in the character encoding that its format names. */
object Codec {
    /** Fails as [Charset.forName] does for a name that it does not know. */
    @JvmStatic
    fun encode(data: String, format: String): ByteArray = data.toByteArray(Charset.forName(format))
}
