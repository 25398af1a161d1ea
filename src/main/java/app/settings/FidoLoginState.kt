package app.settings

import com.cyvotec.naonpasslib.fido.FidoLoginInfo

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
}
