package app.settings

/**
 * Posted by the authenticator settings screen: mode 0 deregisters the chosen authenticator
 * (Yes on a registered one), 1 reloads the list, 2 registers it (Yes on an unregistered one),
 * 3 is No on that question and clears the pending flag so the list can reload again.
 */
class ModeRunnable(private val owner: FidoSettingFragment, private val mode: Int) : Runnable {

    override fun run() {
        when (mode) {
            0 -> FidoSettingFragment.requestDeRegister(owner)
            1 -> FidoSettingFragment.requestGetAuthenticator(owner)
            2 -> FidoSettingFragment.requestRegisterAuth(owner)
            3 -> owner.requestInProgress = false
        }
    }
}
