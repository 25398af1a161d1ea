/*
 * Copies four fields from an XML response into a ResponseInfo2 by pull-parsing it. Each start tag
 * records its name at its depth, and text at depth 2 is stored according to the depth-2 tag name.
 * Returns true once the document ends, and false after any exception, keeping any fields already
 * set.
 */
package app.util3

import app.api.ResponseInfo2
import java.io.StringReader
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

object ResultXmlParser {

    fun parseResult(response: String?, resInfo:ResponseInfo2): Boolean {
        try {
            val factory = XmlPullParserFactory.newInstance()
            factory.isNamespaceAware = true
            val xpp = factory.newPullParser()

            xpp.setInput( StringReader( response ) )
            var eventType = xpp.eventType

            // tag name per depth
            val tags = arrayOfNulls<String>(10)

            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {

                    XmlPullParser.START_TAG -> {
                        tags.set(xpp.depth, xpp.name)
                    }

                    XmlPullParser.TEXT -> {
                        // Depth 2 means text directly inside a child of the root. Deeper text,
                        // whitespace between children and unlisted tag names are ignored.
                        if (xpp.depth == 2) {
                            val xx : String? = xpp.text
                            if (tags[2] == "result") {
                                resInfo.resultCode = xx?: ""
                            } else if (tags[2] == "resultMsg") {
                                resInfo.resultMsg = xx?: ""
                            } else if (tags[2] == "appVer") {
                                resInfo.appVer = xx?: ""
                            } else if (tags[2] == "updateYn") {
                                resInfo.updateYn = xx?: ""
                            }
                        }
                    }

                    XmlPullParser.END_TAG -> {
                        xpp.depth
                    }

                }
                eventType = xpp.next()
            }

            return true
        }catch (e: Exception ) {
            e.printStackTrace()
        }
        return false
    }

}
