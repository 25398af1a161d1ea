/*
 * Routes a dialog button press to one of several actions, chosen by which object the listener was
 * built with. Each constructor stores its argument in target and fixes an integer type, and
 * onClick switches on that type and casts target back to the matching class. The actions include
 * logout, a language or department change followed by re-login, opening a messenger app, clearing
 * caches, and delegating to static handlers on the target's class. The overload is chosen at
 * compile time, so type follows the declared type of the constructor argument.
 */
package app.util3

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import app.api.GatewayApi
import app.menu.AffiliateSelectDialog
import app.menu.DepartmentSelectDialog
import app.plugin.PhoneActionHandler
import app.settings.AppManageSettingView
import app.tab.MainTabFragment
import app.util.CommonUtils
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.NADataStore
import com.cyvotec.gwoneui.datastore.NADepartment
import com.cyvotec.gwoneui.datastore.NALanguage
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.setting.NACaldavCarddavSyncSettingView
import java.io.File

class DialogActionListener : DialogInterface.OnClickListener {
    /**
     * Held as Any; onClick casts it back to the class that matches type, and the constructors keep
     * that pairing.
     */
    val target: Any
    /**
     * Codes 0 to 8, one per constructor; the numbering does not follow constructor order
     * (AppManageSettingView is 6, the sync view 7).
     */
    val type: Int

    constructor(target: Activity) {
        this.type = 0
        this.target = target
    }

    constructor(target: NALanguage) {
        this.type = 1
        this.target = target
    }

    constructor(target: NADepartment) {
        this.type = 4
        this.target = target
    }

    constructor(target: MainTabFragment) {
        this.type = 5
        this.target = target
    }

    constructor(target: NACaldavCarddavSyncSettingView) {
        this.type = 7
        this.target = target
    }

    constructor(target: AppManageSettingView) {
        this.type = 6
        this.target = target
    }

    constructor(target: PhoneActionHandler) {
        this.type = 8
        this.target = target
    }

    constructor(target: AffiliateSelectDialog) {
        this.type = 2
        this.target = target
    }

    constructor(target: DepartmentSelectDialog) {
        this.type = 3
        this.target = target
    }


    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        when(type) {
            // Sends a logout for the gateway domain with a null callback, then removes the local
            // session with flag true, which is later passed to LoginFragment.newInstance.
            0 ->  {
                val controller = this.target as Activity

                NAProperties.shared

                val authUrl = NAProperties.gwDomain
                GatewayApi.requestLogout(authUrl, null)

                SessionManager.removeSession(controller, true)
            }
            // The new language is set and every login flag is cleared before saving, so
            // logout(false) returns to the login screen while keeping the stored user id and
            // password.
            1 ->  {
                val language = this.target as NALanguage
                NAProperties.currLanguage = language
                NAProperties.login = false
                NAProperties.autoLogin = false
                NAProperties.autoLoginFido = false
                NAProperties.saveLoginInfo()
                SessionManager.logout(false)
            }
            // Types 2 and 3 only dismiss the dialog.
            2 ->  {
                dialogInterface.dismiss()
            }
            3 ->  {
                dialogInterface.dismiss()
            }
            4 ->  {
                val department = this.target as NADepartment
                val departmentList = NADataStore.departmentList
                // Copies ids and authentication flags from the first stored department with the
                // same deptId; if none matches, the properties stay as they were but the re-login
                // below still happens.
                for (item in departmentList) {
                    if (department.deptId == item.deptId) {
                        FileLogger.writeLog(
                                31,
                                "새로 설정된 부서 ID = " + item.deptId
                        )
                        NAProperties.deptId = item.deptId
                        NAProperties.cmpId = item.cmpId
                        NAProperties.empId = item.empId
                        NAProperties.fidoAuthYN = item.fidoAuthYN
                        NAProperties.userAuthYN = item.fidoUserAuthYN
                        NAProperties.bioCertRegRequiredYN = item.bioCertRegRequiredYN
                        NAProperties.meCertRequiredYN = item.meCertRequiredYN
                        break
                    }
                }
                NAProperties.login = false
                NAProperties.autoLogin = false
                NAProperties.autoLoginFido = false
                NAProperties.saveLoginInfo()
                SessionManager.logout(false)
            }
            5 -> {
                val fragment = this.target as MainTabFragment

                val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(ConstDefine.URL_SCHEME_NAONTALK + "://")
                )
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // If nothing handles the messenger URL scheme, falls back to openApp, which
                // launches that package or opens its store page.
                if (intent!!.resolveActivity(fragment.viewController.getPackageManager()) != null)
                    fragment.viewController.startActivity(intent)
                 else
                    AppLauncher.openApp(fragment.viewController, "com.cyvotec.gwwebmsgr")
            }
            6 -> {
                val settingView = this.target as AppManageSettingView
                FileLogger.writeLog(
                        31,
                        "ConstDefine.downloadRoot = " + ConstDefine.downloadRoot
                )
                FileLogger.writeLog(
                        31,
                        "ConstDefine.imageCacheDirectory = " + ConstDefine.imageCacheDirectory
                )
                FileLogger.writeLog(
                        31,
                        "ConstDefine.mobileImagePath = " + ConstDefine.mobileImagePath
                )
                // Deletes the app cache directory itself, then empties each configured directory
                // only when its path string is non-empty.
                settingView.viewController.getCacheDir().deleteRecursively()
                if (ConstDefine.downloadRoot.length > 0) {
                    CommonUtils.clearDirectory(
                            "cashe",
                            File(ConstDefine.downloadRoot)
                    )
                }
                if (ConstDefine.imageCacheDirectory.length > 0) {
                    CommonUtils.clearDirectory(
                            "cashe",
                            File(ConstDefine.imageCacheDirectory)
                    )
                }
                if (ConstDefine.mobileImagePath.length > 0) {
                    CommonUtils.clearDirectory(
                            "cashe",
                            File(ConstDefine.mobileImagePath)
                    )
                }
                // Clears every WebView cookie; the empty callback ignores the result.
                CookieManager.getInstance().removeAllCookies { }
            }
            // Any other code, which the constructors limit to 8, goes to PhoneActionHandler.
            7 -> NACaldavCarddavSyncSettingView.onDeleteConfirmed(target as NACaldavCarddavSyncSettingView, dialogInterface, i)
            else -> PhoneActionHandler.onDialogButtonClick(target as PhoneActionHandler, dialogInterface, i)
        }
    }
}
