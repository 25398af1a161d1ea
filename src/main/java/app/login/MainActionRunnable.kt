/*
 * Runs one main-screen action chosen by the integer runnableType given at construction, so the
 * same class can serve as different alert button callbacks. Types 0, 2 and 14 choose between
 * personal authentication and FIDO registration. Type 3 shows a cancel alert wired with runnables
 * of types 8 and 9. Types 1 and 4 to 9 forward to static handlers on NAMainViewController. Types
 * 10 to 13 report a result through fidoCompletion, and any other value reports
 * regRequriedCancelAndKeepLogin.
 */
package app.login

import com.cyvotec.gwoneui.datastore.NAProperties
import app.util3.FileLogger

class MainActionRunnable(val mainController: com.cyvotec.gwoneui.main.NAMainViewController, val runnableType: Int) : Runnable {
    override fun run() {
        when (runnableType) {
            0 -> {
                val requiredUserAuth = NAProperties.shared.meCertRequiredYN

                // When authentication is required but userAuthYN is false, the email registration
                // alert gets a type 6 runnable as its callback. When authentication is already
                // done, the personal auth view opens. When it is not required, FIDO registration
                // starts with an empty argument.
                if (requiredUserAuth) {
                    if (!NAProperties.shared.userAuthYN)
                        mainController.showEmailRegAlert(MainActionRunnable(mainController, 6))
                    else
                        mainController.showBioPersonalAuthView()
                } else
                    mainController.processFidoRegister("")
            }

            1 -> com.cyvotec.gwoneui.main.NAMainViewController.onRegRequiredCancelClicked(mainController)
            2 -> {
                FileLogger.writeLog(31, "UILogin requestEmailAuth()")

                val userAuthYN = NAProperties.shared.userAuthYN
                val requiredUserAuth = NAProperties.shared.meCertRequiredYN

                // Makes the same decision as type 0, but logs first and hands the email alert a
                // type 7 runnable instead.
                if (requiredUserAuth) {
                    if (!userAuthYN)
                        mainController.showEmailRegAlert(MainActionRunnable(mainController, 7))
                    else
                        mainController.showBioPersonalAuthView()
                } else
                    mainController.processFidoRegister("")
            }
            3 -> mainController.showFidoInitCancelAlert(
                MainActionRunnable(
                    mainController,
                    8
                ), MainActionRunnable(mainController, 9)
            )

            4 -> com.cyvotec.gwoneui.main.NAMainViewController.onCancelPopupOkClicked(mainController)
            5 -> com.cyvotec.gwoneui.main.NAMainViewController.onCancelPopupNoAction(mainController)
            6 -> com.cyvotec.gwoneui.main.NAMainViewController.onEmailRegLaterCancelled(mainController)
            7 -> com.cyvotec.gwoneui.main.NAMainViewController.onEmailRegLaterClicked(mainController)
            8 -> com.cyvotec.gwoneui.main.NAMainViewController.onCancelPopupOkConfirmed(mainController)
            9 -> com.cyvotec.gwoneui.main.NAMainViewController.onCancelPopupCancelClicked(mainController)
            10 -> {
                // fidoSelectInit is set to 0 before the callback is invoked, so code run by the
                // callback already reads 0.
                NAProperties.shared.fidoSelectInit = 0
                // With a null fidoCompletion the call is skipped and no result is reported.
                mainController.fidoCompletion?.invoke(com.cyvotec.gwoneui.datastore.FidoCallbackResult.cancelPopupOkBtnAndGotoMain, null)
            }

            11 -> mainController.fidoCompletion?.invoke(com.cyvotec.gwoneui.datastore.FidoCallbackResult.cancelPopupCancelBtnAndGotoMain, null)
            12 -> {
                NAProperties.shared.fidoSelectInit = 0
                mainController.fidoCompletion?.invoke(com.cyvotec.gwoneui.datastore.FidoCallbackResult.cancelPopupOkBtnAndGotoMain, null)
            }

            13 -> {
                mainController.fidoCompletion?.invoke(com.cyvotec.gwoneui.datastore.FidoCallbackResult.cancelPopupCancelBtnAndGotoMain, null)
            }

            // Unlike types 0 and 2, this skips the userAuthYN check and opens the personal auth
            // view whenever authentication is required.
            14 -> {
                val requiredUserAuth = NAProperties.shared.meCertRequiredYN

                if (requiredUserAuth) {
                    mainController.showBioPersonalAuthView()
                } else
                    mainController.processFidoRegister("")
            }

            else -> mainController.fidoCompletion
                ?.invoke(com.cyvotec.gwoneui.datastore.FidoCallbackResult.regRequriedCancelAndKeepLogin, null)
        }
    }
}
