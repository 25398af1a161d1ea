/*
 * Web page for changing an expired password. Back presses are ignored, the page URL carries the
 * current language, user id and company id, and closing the window removes this fragment from
 * MainViewManager.parantVC by its viewTag.
 */
package app.login

import app.util3.FileLogger
import app.webview.NAWebKitFragment
import com.cyvotec.gwoneui.components.NAViewController
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.NADataStore
import com.cyvotec.gwoneui.datastore.NAProperties

class PasswordExpFragment : NAWebKitFragment() {

    override fun onBackPressed() {
    }

    override fun initWebView() {
        super.initWebView()
        val langCd = NAProperties.shared.currLanguage.code
        val userId = NAProperties.shared.userId
        val deptId = NAProperties.shared.deptId
        // Stays empty when the department lookup fails or the department has no cmpId, and the URL
        // then ends with cmpId=.
        var cmpId = ""
        val department = NADataStore.findDepartment(deptId)
        if (department != null && department.cmpId != null) {
            cmpId = department.cmpId
        }
        var url = ConstDefine.getDomain() + "/ekp/moblview/openapi/IF_HAPP_010_changePassword?langCd=" + langCd + "&userId=" + userId +
                "&cmpId="+cmpId
        FileLogger.writeLog(31, "url = " + url)
        showProgress = false
        loadUrl(url)
    }

    override fun onWindowClose() {
        val viewController: NAViewController = MainViewManager.parantVC
        viewController.removeFragment(viewTag)
    }
}
