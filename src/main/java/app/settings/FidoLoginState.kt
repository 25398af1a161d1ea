package app.settings

import com.cyvotec.naonpasslib.fido.FidoLoginInfo

/** The login method popup, the sync settings and the upload menu know these rows by this name. */
typealias FidoLoginState = SecondAuthState

/**
 * Holds the values of a Fido login.
 */
class SecondAuthState {
	/**
	 * All fields start at zero, empty, null or false until a caller sets them.
	 */
	var statusCode: Int = 0
	var resultCode: Int = 0
    var fidoType: Int = 0
	var message: String = ""
	var userId: String? = null
	var token: String? = null
	var timeout: Int = 0
	var loginInfo: FidoLoginInfo? = null
	var loggedIn: Boolean = false
	// The settings adapter and the sync settings read the same flag under this name.
	var isLoggedIn: Boolean
		get() = loggedIn
		@JvmName("setIsLoggedIn") set(value) { loggedIn = value }
}
