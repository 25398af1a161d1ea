/*
 * Feeds `ResultXmlParser.parseResult` an upload reply and a null reply. For the full reply, it
 * checks that the result, message, app version and update flag are copied into a `ResponseInfo2`
 * and that `true` is returned.
 */
package app.util3

import app.api.ResponseInfo2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResultXmlParserTest {
    @Test
    fun readsTheUploadReplyFields() {
        val info = ResponseInfo2()
        val xml = "<response><result>00</result><resultMsg>ok</resultMsg><appVer>2.1</appVer><updateYn>Y</updateYn></response>"
        assertTrue(ResultXmlParser.parseResult(xml, info))
        assertEquals("00", info.resultCode)
        assertEquals("ok", info.resultMsg)
        assertEquals("2.1", info.appVer)
        assertEquals("Y", info.updateYn)
    }

    @Test
    fun missingReplyFails() {
        // A null reply returns `false`.
        assertFalse(ResultXmlParser.parseResult(null, ResponseInfo2()))
    }
}
