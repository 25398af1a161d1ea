// State of the groupware stand-in (see GwStandIn): languages, companies/departments, users,
// branding images and colours, holidays and the live sessions. Tests change it to set up a case.
package stubs.gw

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.UUID
import javax.imageio.ImageIO

class GwDept(
    val cmpId: String,
    val cmpName: String,
    val deptId: String,
    val deptName: String,
    var fidoAuthYN: Boolean = false,
    var userAuthYN: Boolean = false,
    var bioCertRegRequiredYN: Boolean = false,
    var meCertRequiredYN: Boolean = false,
)

class GwUser(
    val id: String,
    var password: String,
    val empId: String,
    val empName: String,
    val depts: MutableList<GwDept>,
) {
    /** Not a groupware user: the login answers "02". */
    var groupwareUser = true
    /** "03" or "04" when the password has expired; null otherwise. */
    var expiredCode: String? = null
    var secuCertRequired = false
    var ipBlocked = false
    var messengerUse = false
    var autoLoginAllowed = true
}

class GwSession(val id: String, val accessToken: String, val user: GwUser, val deptId: String) {
    var secondAuthDone = false
}

class GwBrandImage(val useCode: String, val fileName: String, val data: ByteArray)

class GwState(private val server: GwStandIn) {
    val languages = mutableListOf("ko" to "한국어", "en" to "English")
    val users = LinkedHashMap<String, GwUser>()
    val sessions = LinkedHashMap<String, GwSession>()
    /** certifyToken -> user, handed out with an expired-password answer for "change later". */
    val certifyTokens = LinkedHashMap<String, Pair<GwUser, String>>()
    /** Branding per company id. */
    val images = LinkedHashMap<String, MutableList<GwBrandImage>>()
    val colors = LinkedHashMap<String, MutableMap<String, String>>()
    /** Holidays per company id, as yyyyMMdd. */
    val holidays = LinkedHashMap<String, MutableSet<String>>()
    var homePath = "/ekp/moblmain/home"
    var postPath = "/ekp/moblmain/post"
    var sharePath = "/ekp/moblmain/share"
    var gwVer = "7.1.2"

    init {
        val head = GwDept("C01", "Honors Credit", "D100", "Sales")
        val lab = GwDept("C01", "Honors Credit", "D200", "Research")
        val sub = GwDept("C02", "Honors Finance", "D300", "Audit")
        addUser(GwUser("kim", "pass1234", "E1001", "Kim Minsu", mutableListOf(head, lab)))
        addUser(GwUser("lee", "secret99", "E2002", "Lee Jiwon", mutableListOf(sub)))
        addBranding("C01", Color(0x1E, 0x5A, 0xA8), "#1E5AA8", "#FFFFFF")
        addBranding("C02", Color(0x2E, 0x8B, 0x57), "#2E8B57", "#F5F5F5")
    }

    fun addUser(user: GwUser) {
        users[user.id] = user
    }

    fun addBranding(cmpId: String, logoColor: Color, introBg: String, loginBg: String) {
        images[cmpId] = mutableListOf(
            GwBrandImage("INTRO_CENTER_LOGO", "${cmpId}_intro_center_logo.png", solidPng(logoColor, 120, 120)),
            GwBrandImage("INTRO_BOTTOM_COPYRIGHT", "${cmpId}_intro_bottom_copyright.png", solidPng(logoColor.darker(), 200, 24)),
            GwBrandImage("LOGIN_LOGO", "${cmpId}_login_logo.png", solidPng(logoColor.brighter(), 160, 48)),
        )
        colors[cmpId] = linkedMapOf("INTRO_BG_COLOR" to introBg, "LOGIN_BG_COLOR" to loginBg)
    }

    fun findImage(fileName: String): GwBrandImage? =
        images.values.flatten().firstOrNull { it.fileName == fileName }

    fun newSession(user: GwUser, deptId: String): GwSession {
        val session = GwSession(UUID.randomUUID().toString().replace("-", ""), UUID.randomUUID().toString(), user, deptId)
        sessions[session.id] = session
        return session
    }

    /** The session named by the request's JSESSIONID cookie, if still live. */
    fun sessionOf(request: GwRequest): GwSession? = request.cookies["JSESSIONID"]?.let { sessions[it] }

    fun imageUrl(image: GwBrandImage) = "http://${server.domain}/stub/images/${image.fileName}"

    companion object {
        fun sha256Hex(text: String): String = hex(MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)))

        /** SHA-1 of the first 2048 bytes, as the app compares its cached images. */
        fun headSha1Hex(data: ByteArray): String =
            hex(MessageDigest.getInstance("SHA-1").digest(data.copyOfRange(0, minOf(2048, data.size))))

        fun hex(bytes: ByteArray) = bytes.joinToString("") { String.format("%02x", it.toInt() and 255) }

        fun solidPng(color: Color, width: Int, height: Int): ByteArray {
            val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
            val g = image.createGraphics()
            g.color = color
            g.fillRect(0, 0, width, height)
            g.dispose()
            val out = ByteArrayOutputStream()
            ImageIO.write(image, "png", out)
            return out.toByteArray()
        }
    }
}
