/*
 * Shows a full error page over a web view, with retry, logout and confirm buttons whose text and
 * visibility depend on the error status in the arguments. onCreateView binds the views, and
 * onActivityReady fills them in and sets this fragment as the click listener. onClick reloads the
 * webView, opens the logout dialog, or reports the failure to the web view's delegate. Back
 * presses are swallowed while retrying stays true, and only the retry button clears it.
 */
package app.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.navigation.BaseViewFragment
import app.util3.FileLogger
import app.webview.NAWebKitFragment
import com.honorscredit.groupware.R
import com.cyvotec.gwoneui.datastore.ErrorPageStatus

class ErrorPageFragment : BaseViewFragment(), View.OnClickListener {
    private lateinit var iconView: ImageView
    private lateinit var titleView: TextView
    var webView: NAWebKitFragment? = null
    private lateinit var retryButton: Button
    private lateinit var logoutButton: Button
    private lateinit var confirmButton: Button
    /**
     * Read on first use. A missing argument falls back to server_error, but a name that is not an
     * ErrorPageStatus constant makes valueOf throw.
     */
    private val errorStatus by lazy {
        var status = arguments?.getString("errorStatus")
        if(status == null) status = ErrorPageStatus.server_error.name
        ErrorPageStatus.valueOf(status) }
    private var retrying = true  //엡이 리로드 되기전까지는 false 설정하지 않는다.

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.content_error_page, container, false)
        iconView = view.findViewById(R.id.error_page_icon)
        titleView = view.findViewById(R.id.error_page_title)
        retryButton = view.findViewById(R.id.error_page_retry)
        logoutButton = view.findViewById(R.id.error_page_exit)
        confirmButton = view.findViewById(R.id.error_page_confirm)
        return view
    }

    //하위 view가 아직 null 아닌 시점
    override fun onActivityReady() {
        blockTouch()
        FileLogger.writeLog(31, "errorStatus = $errorStatus")
        // Network and server errors offer retry and logout only, other_error offers confirm only,
        // and any other status leaves all three buttons as the layout defines them.
        when (errorStatus) {
            ErrorPageStatus.net_disconnect_error -> {
                titleView.setText(getStringOrEmpty(R.string.network_error))
                iconView.setImageResource(R.drawable.icon_error1)
                confirmButton.visibility = View.GONE
            }
            ErrorPageStatus.server_error -> {
                titleView.setText(getStringOrEmpty(R.string.error_default_server_message))
                iconView.setImageResource(R.drawable.icon_error2)
                confirmButton.visibility = View.GONE
            }
            ErrorPageStatus.other_error -> {
                titleView.setText(getStringOrEmpty(R.string.webpage_error))
                iconView.setImageResource(R.drawable.icon_error2)
                retryButton.visibility = View.GONE
                logoutButton.visibility = View.GONE
            }
            else -> {}
        }
        // Listeners are set only here, so the buttons do nothing before onActivityReady runs.
        retryButton.setOnClickListener(this)
        logoutButton.setOnClickListener(this)
        confirmButton.setOnClickListener(this)
    }

    /**
     * retrying starts true, so back does nothing until retry is tapped; logout and confirm never
     * clear it.
     */
    override fun onBackPressed() {
        if (retrying)
            return  //엡이 리로드 되기전까지 false 설정하지 않는다.
        super.onBackPressed()
    }

    override fun onClick(view: View?) {
        if (view == retryButton) {
            // This must be cleared before onBackPressed, otherwise the override returns early and
            // the page stays open.
            retrying = false
            webView?.reloadFirstRequest()
            onBackPressed()
        }
        else if (view == logoutButton) {
            MainViewManager.showLogoutDialog()
        }
        else if (view == confirmButton) {
            // Nothing happens when webView or its delegate is null.
            val webKitViewDelegate = webView?.webKitViewDelegate
            if(webKitViewDelegate != null){
                webKitViewDelegate.onLoadFailed(webView)
            }
        }
    }
}
