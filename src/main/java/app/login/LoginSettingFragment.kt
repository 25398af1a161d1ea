/*
 * Shows and edits the login server settings: gateway domain, plain or SSL connection with its
 * port, display language, and a link to app management. onCreateView binds the views and
 * onActivityReady then fills them from NAProperties and attaches the text watchers, so that order
 * is required. Editing the domain or switching the port radios asks GatewayApi for the language
 * list at the URL from buildServerUrl, and responseListener sets languageReady from the outcome.
 * The save tab is allowed only when languageReady is set and the domain is a URL. Confirming runs
 * saveLoginSettings, which writes the working fields to NAProperties, clears the stored login and
 * logs out.
 */
package app.login

import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.honorscredit.groupware.R
import com.cyvotec.gwoneui.components.CEditText
import com.cyvotec.gwoneui.components.NANavigationBar
import com.cyvotec.gwoneui.datastore.DispStatus
import com.cyvotec.gwoneui.datastore.NADataStore
import com.cyvotec.gwoneui.datastore.NALanguage
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.datastore.NATransition
import app.api.BaseResponseListener
import app.api.GatewayApi
import app.api.ResponseInfo2
import app.menu.LanguageSelectDialog
import app.menu.ResultListener
import app.navigation.BaseViewFragment
import app.navigation.TabSelectListener
import app.navigation.TabTitleSpec
import app.message.BundleFactory
import app.settings.AppManageSettingView
import app.util3.DisplayUtil
import app.util3.CommonUtil
import app.util3.FileLogger
import app.util3.SessionManager
import app.webview2.ActionRunnable

/**
 * Listens to the navigation bar (onTabSelected), the row and radio clicks (onClick) and the
 * language dialog's result (onResult).
 */
class LoginSettingFragment : BaseViewFragment(), TabSelectListener, View.OnClickListener, ResultListener {
  /**
   * All lateinit views are bound in onCreateView; reading one before that throws.
   */
  private lateinit var navigationBar: NANavigationBar
  private lateinit var addressTextView: TextView
  private lateinit var addressEdit: CEditText
  private lateinit var generalPortTextView: TextView
  private lateinit var securePortTextView: TextView
  private lateinit var securePortSubTextView: TextView
  private lateinit var generalPortRadio: Button
  private lateinit var securePortRadio: Button
  private lateinit var securePortEdit: EditText
  private lateinit var languageRoot: LinearLayout
  private lateinit var languageTextView: TextView
  private lateinit var languageText: TextView
  private lateinit var languageIcon: ImageView
  private lateinit var managementRoot: LinearLayout
  private lateinit var managementTextView: TextView
  private lateinit var managementSubText: TextView

  /**
   * Gates saving: set after a language list loads, or at start when the stored state is already
   * complete; cleared whenever the domain or protocol changes.
   */
  private var languageReady = false
  /**
   * Working copies of the settings; they reach NAProperties only in saveLoginSettings.
   */
  private var domain: String = ""
  /**
   * Chosen language code; saveLoginSettings falls back to the language at index 0 when it is empty
   * or unknown.
   */
  private var languageCode = ""
  private var sslEnabled = false
  private var sslPort: String = ""

  /**
   * One listener serves every language-list request, from both the domain watcher and the port
   * radios.
   */
  val responseListener: BaseResponseListener =
      object : BaseResponseListener() {
        override fun onFailure(responseInfo: ResponseInfo2) {
          onLanguageListError()
        }

        override fun onSuccess(responseInfo: ResponseInfo2) {
          onLanguageListSuccess()
        }
      }

  private var domainWatcher: TextWatcher =
      object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(charSequence: CharSequence?, start: Int,
            before: Int, count: Int) {
          FileLogger.writeLog(31, "onTextChanged $charSequence")
          val s = charSequence?.toString()
          // An empty field forgets the domain and blanks the language text, which also stops
          // onClick from opening the language dialog.
          if (s.isNullOrEmpty()) {
            domain = ""
            onLanguageListError()
            return
          }
          // Unchanged text does not refetch; the literal "my.na" is never taken as the domain,
          // which then keeps its previous value.
          if (domain != s && s != "my.na") {
            domain = s
            languageReady = false
            // A text that is not a URL stays with languageReady false, so the save tab shows the
            // input error.
            if (CommonUtil.isUrl(s)) {
              // buildServerUrl reads the domain just assigned together with the current SSL flag
              // and port.
              GatewayApi.requestLanguageList(domain, buildServerUrl(), responseListener)
            }
          }
        }

        override fun afterTextChanged(editable: Editable?) {}
      }

  private var sslPortWatcher: TextWatcher =
      object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(charSequence: CharSequence?, start: Int,
            before: Int, count: Int) {
          FileLogger.writeLog(31, "onTextChanged")
          var port = charSequence.toString()
          // An empty field counts as port 443, which buildServerUrl leaves out of the URL; the
          // field itself stays empty.
          if (charSequence.isNullOrEmpty()) {
            port = "443"
          } else if (port.toInt() > 65535) {
            val originPort = NAProperties.shared.sslPort
            securePortEdit.setText(originPort)
            securePortEdit.setSelection(originPort.length)
            return
          }
          // Changing the port alone does not request the language list again.
          sslPort = port
        }

        override fun afterTextChanged(editable: Editable?) {}
      }


  override fun onActivityReady() {
    blockTouch()

    val padding_8dp = DisplayUtil.dpToPx(parantVC, 8)
    val padding_22dp = DisplayUtil.dpToPx(parantVC, 22)

    val activity = parantVC
    val textSize = DisplayUtil.TextSizeHolder()
    val displayMetrics = DisplayMetrics()
    activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
    Log.d("DisplayUtil", "metrics.density : " + displayMetrics.density)
    Log.d("DisplayUtil", "metrics.densityDpi : " + displayMetrics.densityDpi)
    Log.d("DisplayUtil", "metrics.widthPixels : " + displayMetrics.widthPixels)
    Log.d("DisplayUtil", "metrics.heightPixels : " + displayMetrics.heightPixels)
    Log.d("DisplayUtil", "metrics.xdpi : " + displayMetrics.xdpi)
    Log.d("DisplayUtil", "metrics.ydpi : " + displayMetrics.ydpi)

    // Each density looks the size up twice; only the first lookup is used
    var dimension = activity.resources.getDimension(R.dimen.txtsize_14dp)
    activity.resources.getDimension(R.dimen.txtsize_14dp)

    // Picks the text size by screen density, keeping the 14dp value for low and other densities;
    // for example densityDpi 320 (XHIGH) uses txtsize_16dp.
    when (displayMetrics.densityDpi) {
      DisplayMetrics.DENSITY_LOW -> {
        Log.d("DisplayUtil", "DisplayMetrics.DENSITY_LOW : " + displayMetrics.densityDpi)
      }
      DisplayMetrics.DENSITY_MEDIUM -> {
        Log.d("DisplayUtil", "DisplayMetrics.DENSITY_MEDIUM : " + displayMetrics.densityDpi)
        dimension = activity.resources.getDimension(R.dimen.txtsize_20dp)
        activity.resources.getDimension(R.dimen.txtsize_20dp)
      }
      DisplayMetrics.DENSITY_HIGH -> {
        Log.d("DisplayUtil", "DisplayMetrics.DENSITY_HIGH : " + displayMetrics.densityDpi)
        dimension = activity.resources.getDimension(R.dimen.txtsize_14dp)
        activity.resources.getDimension(R.dimen.txtsize_14dp)
      }
      DisplayMetrics.DENSITY_XHIGH -> {
        Log.d("DisplayUtil", "DisplayMetrics.DENSITY_HIGH : " + displayMetrics.densityDpi)
        dimension = activity.resources.getDimension(R.dimen.txtsize_16dp)
        activity.resources.getDimension(R.dimen.txtsize_16dp)
      }
      DisplayMetrics.DENSITY_TV -> {
        Log.d("DisplayUtil", "DisplayMetrics.DENSITY_TV : " + displayMetrics.densityDpi)
        dimension = activity.resources.getDimension(R.dimen.txtsize_18dp)
        activity.resources.getDimension(R.dimen.txtsize_18dp)
      }
      DisplayMetrics.DENSITY_XXHIGH -> {
        Log.d("DisplayUtil", "DisplayMetrics.DENSITY_XXHIGH : " + displayMetrics.densityDpi)
        dimension = activity.resources.getDimension(R.dimen.txtsize_18dp)
        activity.resources.getDimension(R.dimen.txtsize_18dp)
      }
      else -> {
      }
    }
    textSize.textSize = dimension

    addressEdit.setPadding(padding_8dp, 0, padding_22dp, 0)
    // getDimension returns pixels, so the size is applied in PX units to avoid scaling it a second
    // time.
    addressEdit.getEditText().setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.textSize)
    // Host names are typed with an email-address keyboard and no suggestions.
    addressEdit.getEditText().setInputType(
        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS or
            InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)

    securePortEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.textSize)
    navigationBar.setTitle(getStringOrEmpty(R.string.login_setting_title))
    navigationBar.leftIconProvider = TabTitleSpec(iconRes = R.drawable.icon_back)
    // The right item is tab index 1 (save) and the back icon is index 0, as handled in
    // onTabSelected.
    navigationBar.rightIconProvider = TabTitleSpec()
    navigationBar.navigationListener = this
    navigationBar.setRightTextVisibility(View.VISIBLE)
    navigationBar.invalidate()

    addressTextView.setText(R.string.login_setting_address_title)
    generalPortTextView.setText(R.string.login_setting_general_port_title)
    securePortTextView.setText(R.string.login_setting_security_port_title)
    languageTextView.setText(R.string.login_setting_languege_title)
    securePortSubTextView.setText(R.string.login_setting_security_port_subtitle)
    securePortSubTextView.visibility = View.VISIBLE

    managementTextView.setText(R.string.app_manage_setting_title)
    managementSubText.setText("")

    // Same radio and port-field states that onClick sets for each protocol.
    if (NAProperties.shared.sslSupport) {
      generalPortRadio.isSelected = false
      securePortRadio.isSelected = true
      securePortSubTextView.visibility = View.VISIBLE
      securePortEdit.visibility = View.VISIBLE
      sslEnabled = true
    } else {
      generalPortRadio.isSelected = true
      securePortRadio.isSelected = false
      securePortSubTextView.visibility = View.GONE
      securePortEdit.visibility = View.GONE
      sslEnabled = false
    }

    // These setText calls come before the watchers are attached, so they start no request, and the
    // fields are copied here by hand.
    securePortEdit.setText(NAProperties.shared.sslPort)
    sslPort = NAProperties.shared.sslPort
    languageText.setText(NAProperties.shared.currLanguage.name)
    languageCode = NAProperties.shared.currLanguage.code

    languageRoot.setOnClickListener(this)
    generalPortRadio.setOnClickListener(this)
    securePortRadio.setOnClickListener(this)
    languageText.setOnClickListener(this)
    managementRoot.setOnClickListener(this)
    managementTextView.setOnClickListener(this)

    addressEdit.setText(NAProperties.shared.gwDomain)
    domain = NAProperties.shared.gwDomain
    addressEdit.getEditText().addTextChangedListener(domainWatcher)
    securePortEdit.addTextChangedListener(sslPortWatcher)

    // Saving is allowed right away only if the stored domain is a URL, a language list is cached
    // and a current language code is set; otherwise the user must change the domain or protocol
    // first.
    val list = NADataStore.shared.languageList
    if (CommonUtil.isUrl(domain) && list.isNotEmpty()
        && NAProperties.shared.currLanguage.code.isNotEmpty()) {
      languageReady = true
    }
  }

  /**
   * Blanking the text also disables the language dialog, since onClick opens it only for non-empty
   * text.
   */
  fun onLanguageListError() {
    languageReady = false
    FileLogger.writeLog(31, "errorLanguageList()")
    languageText.setText("")
  }

  fun buildServerUrl(): String {
    val protocol = if (sslEnabled) "https" else "http"
    val portSuffix = if (sslEnabled && sslPort.isNotEmpty() && "443" != sslPort) ":${sslPort}" else ""
    return "${protocol}://${domain}${portSuffix}"
  }

  /**
   * Looks up the stored current language, not the languageCode field, and falls back to index 0;
   * if neither exists, showLanguage returns and the text is left as it was.
   */
  fun onLanguageListSuccess() {
    FileLogger.writeLog(31, "successLanguageList()")
    languageReady = true
    val languageCode = NAProperties.shared.currLanguage.code
    val language = NADataStore.shared.findLangauge(languageCode)
    if (language != null) {
      showLanguage(language)
    } else {
      showLanguage(NADataStore.shared.findLangauge(0))
    }
  }

  fun showLanguage(language: NALanguage?) {
    if (language == null) {
      return
    }
    languageText.text = language.name
  }

  /**
   * Request code 5 carries the dialog's chosen language; `as?` gives null for any other data,
   * which is then ignored.
   */
  override fun onResult(requestCode: Int, data: Any?) {
    if (requestCode == 5) {
      var language = data as? NALanguage
      if (language != null) {
        languageCode = language.code
        showLanguage(language)
      }
    }
  }

  override fun onTabSelected(selectedIndex: Int) {
    FileLogger.writeLog(31, "didSelectNavigationBarItem selectedIndex = $selectedIndex")
    when (selectedIndex) {
      0 -> {
        hideKeyboard()
        onBackPressed()
      }
      1 -> {
        // The confirmation's action, ActionRunnable(this), leads to saveLoginSettings on OK; the
        // error alert has no action.
        if (languageReady && CommonUtil.isUrl(domain)) {
          parantVC.showAlert(
              getStringOrEmpty(R.string.Information),
              getStringOrEmpty(R.string.login_info_setting_save_info),
              ActionRunnable(this),
              false
          )
        } else {
          parantVC.showAlert(
              getStringOrEmpty(R.string.Information),
              getStringOrEmpty(R.string.login_info_setting_save_input_error),
              null as Runnable?,
              false
          )
        }
      }

      else -> {
      }
    }
  }

  override fun onClick(view: View) {
    FileLogger.writeLog(31, "onClick")
    // The request below takes this text as its first argument, while the URL comes from the domain
    // field that the watcher maintains.
    val inputDomain = addressEdit.getText().toString()
    FileLogger.writeLog(31, "inputDomain = $inputDomain")
    // Switching protocol changes the server URL, so the language list is fetched again when the
    // field holds a URL.
    if (view == generalPortRadio) {
      sslEnabled = false
      generalPortRadio.isSelected = true
      securePortRadio.isSelected = false
      securePortSubTextView.visibility = View.GONE
      securePortEdit.visibility = View.GONE
      if (inputDomain.isNotEmpty() && CommonUtil.isUrl(inputDomain)) {
        languageReady = false
        GatewayApi.requestLanguageList(inputDomain, buildServerUrl(), responseListener)
      }
    } else if (view == securePortRadio) {
      sslEnabled = true
      generalPortRadio.isSelected = false
      securePortRadio.isSelected = true
      securePortSubTextView.visibility = View.VISIBLE
      securePortEdit.visibility = View.VISIBLE
      if (inputDomain.isNotEmpty() && CommonUtil.isUrl(inputDomain)) {
        languageReady = false
        GatewayApi.requestLanguageList(inputDomain, buildServerUrl(), responseListener)
      }
    } else if (view == languageRoot || view == languageIcon || view == languageText) {
      // Text is present only after a list loaded or from the stored language, so the dialog opens
      // only then.
      if (languageText.getText().isNotEmpty()) {
        LanguageSelectDialog(context, this)
      }
    } else if (view == managementRoot || view == managementTextView) {
      // Uses the same viewTag, status and transition argument keys that newInstance uses.
      val bundle = BundleFactory.createBundle("viewTag", "NAAppManageSettingView")
      bundle.putString("status", DispStatus.mainTab_Settings_AppManage.name)
      bundle.putString("transition", NATransition.leftToRight.name)
      val fragment = AppManageSettingView().also {
        it.arguments = bundle
      }
      addChildFragment(fragment)
    }
  }

  /**
   * The included rows reuse the same child ids, so each lookup is scoped to its include root,
   * which rootView is reassigned to.
   */
  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
      savedInstanceState: Bundle?): View {
    val view: View = inflater.inflate(R.layout.content_login_setting, container, false)

    navigationBar = view.findViewById(R.id.login_setting_navigation_bar)
    var rootView = view.findViewById<View>(R.id.login_setting_address_include)
    addressTextView = rootView.findViewById(R.id.item_setting_title)
    addressEdit = rootView.findViewById(R.id.item_setting_edittext)
    rootView = view.findViewById<View>(R.id.login_setting_connect_include)
    generalPortTextView = rootView.findViewById(R.id.item_setting_title)
    generalPortRadio = rootView.findViewById(R.id.btn_radio)
    rootView = view.findViewById<View>(R.id.login_setting_port_include)
    securePortTextView = rootView.findViewById(R.id.item_setting_title)
    securePortSubTextView = rootView.findViewById(R.id.item_setting_sub_value)
    securePortRadio = rootView.findViewById(R.id.btn_radio)
    securePortEdit = rootView.findViewById(R.id.edittext)
    languageRoot = view.findViewById(R.id.login_setting_languege_root)
    rootView = view.findViewById<View>(R.id.login_setting_languege_include)
    languageTextView = rootView.findViewById(R.id.item_setting_title)
    languageText = rootView.findViewById(R.id.item_setting_value)
    languageIcon = rootView.findViewById(R.id.item_setting_navi)
    managementRoot = view.findViewById(R.id.login_setting_management_root)
    rootView = view.findViewById<View>(R.id.login_setting_management_include)
    managementTextView = rootView.findViewById(R.id.item_setting_title)
    managementSubText = rootView.findViewById(R.id.item_setting_value)
    return view
  }

  /**
   * The OK of the save question (webview2.ActionRunnable kind 3).
   */
  fun saveLoginSettings() {
    // Store the new server settings, clear the saved login and log out
    FileLogger.writeLog(31, "기존 도메인 = ${NAProperties.shared.gwDomain}")
    FileLogger.writeLog(31, "신규 도메인 = ${domain}")
    // A value of -1 is left alone; any other value is reset to 0.
    if (NAProperties.shared.fidoSelectInit != -1) {
      NAProperties.shared.fidoSelectInit = 0
    }

    // Credentials and auto-login are cleared and persisted before the new domain, port and SSL
    // flag are written.
    NAProperties.shared.password = ""
    NAProperties.shared.gwLoginMethod = ""
    NAProperties.shared.autoLogin = false
    NAProperties.shared.autoLoginFido = false
    NAProperties.shared.saveLoginInfo()
    NAProperties.shared.gwDomain = domain
    NAProperties.shared.sslPort = sslPort
    NAProperties.shared.sslSupport = sslEnabled

    var currLangauge: NALanguage? = null

    // An empty or unknown code falls back to index 0 and then to a default NALanguage, so a
    // language is always set.
    if (languageCode.isEmpty()) {
      currLangauge = NADataStore.shared.findLangauge(0) ?: NALanguage()
    } else {
      currLangauge = NADataStore.shared.findLangauge(languageCode)
      if (currLangauge == null) {
        currLangauge = NADataStore.shared.findLangauge(0)
        if (currLangauge == null) {
          currLangauge = NALanguage()
        }
      }
    }
    if (currLangauge != null) {
      NAProperties.shared.currLanguage = currLangauge
    }

    // Logging out leaves the saved settings to take effect at the next login.
    SessionManager.logout(true)
  }

  companion object {
    @JvmStatic
    fun saveLoginSettings(fragment: LoginSettingFragment) = fragment.saveLoginSettings()

    /**
     * The arguments carry the view tag, the loginSetting status and the transition name.
     */
    fun newInstance(transition: NATransition): LoginSettingFragment {
      val bundle = Bundle().apply {
        putString("viewTag", "NALoginSettingView")
        putString("status", DispStatus.loginSetting.name)
        putString("transition", transition.name)
      }

      return LoginSettingFragment().apply {
        arguments = bundle
      }
    }
  }
}
