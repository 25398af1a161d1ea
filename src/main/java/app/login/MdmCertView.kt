package app.login

import app.webview.NAWebKitFragment
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.NAProperties
import java.util.Random

class MdmCertView : NAWebKitFragment() {

    override fun onBackPressed2() {
        /* Not Implemented. */
    }

    override fun initWebView2() {
        super.initWebView2()

        val domain = ConstDefine.getDomain("")
        NAProperties.getShared()
        val userId = NAProperties.getUserId()
        NAProperties.getShared()
        val deptId = NAProperties.getDeptId()
        NAProperties.getShared()
        // The random ran value makes the URL differ on every load, even for the same user,
        // department and language.
        val uri =
            String.format(
                "%s/ekp/moblview/momdm/mdmMeCert?userId=%s&deptId=%s&lang=%s&appCode=%s&ran=%d",
                domain,
                userId,
                deptId,
                NAProperties.getCurrLanguage().getCode(),
                "GWMOBL",
                Random().nextLong())
        setShowProgress(false)
        loadUrl(uri)
    }
}
