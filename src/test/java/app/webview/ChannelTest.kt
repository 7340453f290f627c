/*
 * Tests how Dispatcher answers channel messages and new-instance replies. A shared
 * InstanceRegistry holds what each handler registers, and every reply the ReplyCallback receives
 * is recorded in order. JUnit builds a new instance for each test, so each test starts with an
 * empty registry and reply list.
 */
package app.webview

import android.webkit.WebStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import replies.ReplyCallback

@RunWith(RobolectricTestRunner::class)
class ChannelTest {
    private val registry = InstanceRegistry()
    private val replies = ArrayList<Any?>()
    private val reply = object : ReplyCallback {
        override fun reply(reply: Any?) { replies.add(reply) }
    }

    @Test
    fun kind3RegistersWebStorageAndRefusesAnIdentifierInUse() {
        val api = WebResourceApi(ApiRegistrar(registry))
        Dispatcher(3, api).handle(listOf(7L), reply)
        assertTrue(registry.getInstance(7) is WebStorage)
        // A success reply is a one-element list holding null.
        assertEquals(listOf(listOf(null)), replies)
        // Reusing identifier 7 makes the require in InstanceRegistry.addInstance fail, and the
        // test expects that failure to come back as a reply rather than be thrown.
        Dispatcher(3, api).handle(listOf(7L), reply)
        assertEquals(2, replies.size)
        // An error reply is a three-element list: the exception's simple class name, its toString,
        // and text that starts with its cause and stack trace.
        val error = replies[1] as List<*>
        assertEquals("IllegalArgumentException", error[0])
        assertEquals("java.lang.IllegalArgumentException: An instance with identifier 7 is already registered.", error[1])
        assertTrue((error[2] as String).startsWith("Cause: null, Stacktrace: java.lang.IllegalArgumentException"))
    }

    @Test
    fun otherKindsRegisterANewCallback() {
        val api = WebViewApi(ApiRegistrar(registry))
        Dispatcher(6, api).handle(listOf(8L), reply)
        assertSame(api, (registry.getInstance(8) as WebStorageCallback).api)
        assertEquals(listOf(listOf(null)), replies)
    }

    @Test
    fun newInstanceReplyFailsTheCallbackOnAnErrorOrNoList() {
        val results = ArrayList<Result<Unit>>()
        val holder = ChannelHolder { results.add(it) }
        Dispatcher(2, holder).handleNewInstanceReply(listOf("code", "message", null))
        Dispatcher(2, holder).handleNewInstanceReply(listOf("one"))
        Dispatcher(2, holder).handleNewInstanceReply(emptyList<Any>())
        Dispatcher(2, holder).handleNewInstanceReply("no list")
        // From these four replies the test expects exactly two callback results, the first being
        // the three-element error list turned into a PigeonException.
        assertEquals(2, results.size)
        val error = results[0].exceptionOrNull() as PigeonException
        assertEquals(listOf("code", "message", null), listOf(error.code, error.errorMessage, error.details))
        val channelError = results[1].exceptionOrNull() as PigeonException
        assertEquals("channel-error", channelError.code)
        // The channel-error message names the WebStorage type.
        assertTrue(channelError.errorMessage!!.contains(".WebStorage."))
    }
}
