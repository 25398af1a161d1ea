package app.login

internal class StartAutoLoginAction(private val loginView: LoginFragment) :
    kotlin.jvm.functions.Function1<ArrayList<*>, Unit> {
    /**
     * The list argument is ignored, so any invocation starts auto login.
     */
    override fun invoke(it: ArrayList<*>) {
        loginView.startAutoLogin()
    }
}
