/*
 * Callback on a string list that ignores the list and starts auto login on loginView.
 */
package app.login

internal class StartAutoLoginAction(private val loginView: LoginFragment) :
    (ArrayList<String>) -> Unit {
    override fun invoke(it: ArrayList<String>) {
        loginView.startAutoLogin()
    }
}
