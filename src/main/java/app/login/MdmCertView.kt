/*
 * Web fragment that loads a certificate page for the signed-in user. Its URL is built from the
 * domain, the user and department ids, the current language code, a fixed app code and a random
 * number. The back button is ignored.
 */
package app.login

import app.webview.NAWebKitFragment
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.NAProperties
import java.util.Random

class MdmCertView : NAWebKitFragment() {

    override fun onBackPressed() {
        /* Not Implemented. */
    }

    override fun initWebView() {
        super.initWebView()

        val domain = ConstDefine.getDomain("")
        NAProperties.shared
        val userId = NAProperties.userId
        NAProperties.shared
        val deptId = NAProperties.deptId
        NAProperties.shared
        // ran gets a fresh random long on each load, which may be negative, so each request URL
        // differs.
        val uri =
            String.format(
                "%s/ekp/moblview/momdm/mdmMeCert?userId=%s&deptId=%s&lang=%s&appCode=%s&ran=%d",
                domain,
                userId,
                deptId,
                NAProperties.currLanguage.code,
                "GWMOBL",
                Random().nextLong())
        showProgress = false
        loadUrl(uri)
    }
}
