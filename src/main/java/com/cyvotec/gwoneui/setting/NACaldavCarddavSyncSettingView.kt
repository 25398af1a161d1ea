/*
 * Provides a settings screen for signing in to a CalDAV/CardDAV server, showing the signed-in
 * account, starting a manual contacts sync and deleting the account. onCreateView must run first
 * because it binds every lateinit view. onActivityReady then sets up the fields, registers the
 * sync broadcast receiver and checks runtime permissions, and only after that calls
 * updateLoginState, which shows either login mode or account mode. On login, existing accounts are
 * removed, LoginProgressTask signs in off the main thread, and saveAccount creates the system
 * account. Companion fields hold the current account and any pending removal, and they are shared
 * by every instance.
 */
package com.cyvotec.gwoneui.setting

import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.AccountManagerFuture
import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import com.honorscredit.groupware.R
import com.cyvotec.gwoneui.components.CEditText
import com.cyvotec.gwoneui.components.NANavigationBar
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.DispStatus
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.datastore.NATransition
import app.menu.ThemedAlertBuilder
import app.login.MainViewManager
import app.message.BundleFactory
import app.navigation.BaseViewFragment
import app.navigation.TabSelectListener
import app.navigation.TabTitleSpec
import app.settings.CaldavSyncTask
import app.menu.DismissClickListener as DialogCancelListener
import app.settings.SyncSettingsFragment
import app.store.SettingsStore
import app.caldav.CaldavClient
import app.caldav.SyncPreferences
import androidx.core.content.ContextCompat as ResourceUtils2
import contacts.CalendarDatabase
import app.util3.AppLauncher
import app.util3.DialogActionListener
import app.util3.DisplayUtil
import app.util3.FileLogger
import app.util3.SessionManager

class NACaldavCarddavSyncSettingView : BaseViewFragment(), TabSelectListener,
        View.OnClickListener {

    /**
     * True while a sync or sign-in status is being shown. The receiver and updateLoginState set
     * it, and the sync button checks it so that a second manual sync is not requested.
     */
    private var mIsSynchronizing = false
    /**
     * One receiver is registered for five actions. START actions show the status panel with a
     * matching message. END actions hide it. A CardDAV END also forces a calendar sync, and the
     * auth-error action hides the panel and may show a toast.
     */
    private val mBroadCastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action
            if (action != null) {
                when (action) {
                    "com.cyvotec.naongw.broadcast.CALDAV_START_SYNC" -> {
                        FileLogger.writeLog(31, ">>>> CaldavStartSync")
                        view!!.findViewById<TextView>(R.id.txt_status).setText(getStringOrEmpty(R.string.davserver_syncing_schedule))
                        mIsSynchronizing = true
                        mainRoot.visibility = View.VISIBLE
                    }
                    "com.cyvotec.naongw.broadcast.CALDAV_END_SYNC" -> {
                        FileLogger.writeLog(31, ">>>> CaldavEndSync")
                        mIsSynchronizing = false
                        mainRoot.visibility = View.GONE
                    }
                    "com.cyvotec.naongw.broadcast.CARDDAV_START_SYNC" -> {
                        FileLogger.writeLog(31, ">>>> CarddavStartSync")
                        view!!.findViewById<TextView>(R.id.txt_status)
                            .setText(getStringOrEmpty(R.string.davserver_syncing_contacts))
                        mIsSynchronizing = true
                        mainRoot.visibility = View.VISIBLE
                    }
                    "com.cyvotec.naongw.broadcast.CARDDAV_END_SYNC" -> {
                        FileLogger.writeLog(31, ">>>> CarddavEndSync")
                        mainRoot.visibility = View.GONE
                        mIsSynchronizing = false
                        // Looks for the system account of this app's account type whose name
                        // equals the email stored in SyncPreferences. If there is no stored email
                        // or no matching name, it returns before any calendar sync is requested.
                        val appContext = viewController.applicationContext
                        // check accounts
                        val TAGSyncAdapterManager = "SyncAdapterManager"
                        Log.d(TAGSyncAdapterManager, "explicit caldav sync")
                        val accountType = appContext.getString(R.string.davserver_account_type)
                        val mEmail = SyncPreferences.getInstance(appContext).getEmail()
                        var account: Account? = null
                        if (mEmail != null) {
                            val accountManager = appContext.getSystemService(Context.ACCOUNT_SERVICE) as AccountManager
                            val accounts = accountManager.getAccountsByType(accountType)
                            for (acct in accounts) {
                                val name = acct.name
                                FileLogger.writeLog(31, "account.name : $name")
                                FileLogger.writeLog(31, "email : $mEmail")
                                if (name == mEmail) {
                                    println("Account exists")
                                    account = acct
                                    break
                                }
                            }
                        }
                        if (account == null) return
                        // force an immediate calendar sync
                        val bundle = Bundle(2)
                        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_IGNORE_SETTINGS, true)
                        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_IGNORE_BACKOFF, true)
                        ContentResolver.requestSync(account, "com.android.calendar", bundle)
                    }
                    "com.cyvotec.naongw.broadcast.SYNC_AUTH_ERROR" -> {
                        FileLogger.writeLog(31, ">>>> SYNC_AUTH_ERROR")
                        mIsSynchronizing = false
                        mainRoot.visibility = View.GONE

                        val context = viewController.applicationContext
                        // The error toast is shown only when the app is in the foreground. The
                        // panel is hidden in either case.
                        val isBackgrounded = AppLauncher.isAppInBackground(context)
                        if (isBackgrounded) return
                        Toast.makeText(viewController, R.string.davserver_sync_error_content, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    /**
     * Every lateinit view below is assigned in onCreateView. Reading one before that call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var navigationBar: NANavigationBar
    lateinit var syncButton: Button
    lateinit var deleteButton: Button
    lateinit var loginButton: Button
    lateinit var mainRoot: LinearLayout
    private lateinit var addressTitleView: TextView
    private lateinit var addressEdit: CEditText
    private lateinit var idTitleView: TextView
    private lateinit var idEdit: CEditText
    private lateinit var passwordTitleView: TextView
    private lateinit var passwordEdit: CEditText
    private lateinit var loginIdRoot: View
    private lateinit var loginIdTextView: TextView
    private lateinit var loginIdEdit: EditText

    /**
     * Runs after the view exists. It configures the navigation bar and the three input rows,
     * chooses the protocol, registers the receiver, and then either requests permissions or goes
     * straight on to afterRequiredPermissionAllowed.
     */
    override fun onActivityReady() {
        blockTouch()
        navigationBar.setTitle(getStringOrEmpty(R.string.davserver_sync_contacts_schedule))
        navigationBar.leftIconProvider = TabTitleSpec(iconRes = R.drawable.icon_back)
        navigationBar.rightIconProvider = TabTitleSpec(iconRes = R.drawable.btn_top_setting_on)
        navigationBar.setRightButtonVisibility(View.GONE)
        navigationBar.navigationListener = this
        navigationBar.invalidate()

        val leftPadding = DisplayUtil.dpToPx(viewController, 8)
        val rightPadding = DisplayUtil.dpToPx(viewController, 22)
        val sizeSet = DisplayUtil.getTextSizes(viewController)
        FileLogger.writeLog(31, "leftPadding = $leftPadding")
        FileLogger.writeLog(31, "rightPadding = $rightPadding")
        FileLogger.writeLog(31, "textfieldsize = ${sizeSet.primarySize}")

        addressEdit.setSingleLine(true)
        addressEdit.isSaveEnabled = false
        addressEdit.setInnerPadding(leftPadding, 0, rightPadding, 0)
        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the size from getTextSizes is applied as raw
        // pixels and not scaled again.
        addressEdit.editText.setTextSize(0, sizeSet.primarySize)
        addressTitleView.text = getStringOrEmpty(R.string.Login_Domain)

        idEdit.setSingleLine(true)
        idEdit.isSaveEnabled = false
        idEdit.setInnerPadding(leftPadding, 0, rightPadding, 0)
        idEdit.editText.setTextSize(0, sizeSet.primarySize)
        idTitleView.text = getStringOrEmpty(R.string.Login_ID)

        passwordEdit.setSingleLine(true)
        passwordEdit.setPasswordMode()
        passwordEdit.isSaveEnabled = false
        passwordEdit.setInnerPadding(leftPadding, 0, rightPadding, 0)
        passwordEdit.editText.setTextSize(0, sizeSet.primarySize)
        passwordTitleView.text = getStringOrEmpty(R.string.Login_Password)

        loginIdRoot.setBackgroundColor(parentResources.getColor(R.color.WHITE))
        loginIdTextView.text = getStringOrEmpty(R.string.davserver_account)
        loginIdEdit.setSingleLine(true)
        // The account row only displays the signed-in name, so its field is disabled.
        loginIdEdit.isEnabled = false

        NAProperties.shared

        // Later sign-in reads this value. For example, with sslSupport false, LoginProgressTask
        // receives "http" as its first argument.
        SettingsStore.protocol = if (NAProperties.sslSupport) "https" else "http"

        mainRoot.visibility = View.GONE
        loginButton.setOnClickListener(this)
        syncButton.setOnClickListener(this)
        deleteButton.setOnClickListener(this)

        // All five filters share one receiver instance, so the single unregisterReceiver call in
        // onDestroy removes every one of these registrations.
        viewController.registerReceiver(mBroadCastReceiver, IntentFilter("com.cyvotec.naongw.broadcast.CALDAV_START_SYNC"))
        viewController.registerReceiver(mBroadCastReceiver, IntentFilter("com.cyvotec.naongw.broadcast.CALDAV_END_SYNC"))
        viewController.registerReceiver(mBroadCastReceiver, IntentFilter("com.cyvotec.naongw.broadcast.CARDDAV_START_SYNC"))
        viewController.registerReceiver(mBroadCastReceiver, IntentFilter("com.cyvotec.naongw.broadcast.CARDDAV_END_SYNC"))
        viewController.registerReceiver(mBroadCastReceiver, IntentFilter("com.cyvotec.naongw.broadcast.SYNC_AUTH_ERROR"))

        // Runtime permissions exist only from API 23. Below that, the flow goes straight to
        // afterRequiredPermissionAllowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val requiredPermissions = arrayOf(
                "android.permission.GET_ACCOUNTS",
                "android.permission.READ_CONTACTS",
                "android.permission.READ_CALENDAR",
                "android.permission.WRITE_CONTACTS",
                "android.permission.WRITE_CALENDAR",
                "android.permission.ACCESS_NETWORK_STATE"
            )
            val requestPermissions = ArrayList<String>()
            for (s in requiredPermissions) {
                if (ResourceUtils2.checkSelfPermission(this.viewController, s) != PackageManager.PERMISSION_GRANTED) requestPermissions.add(s)
            }
            // If even one permission is missing, the whole list is requested under code 1000, and
            // the answer arrives in onRequestPermissionsResult. With nothing missing, the flow
            // continues at once.
            if (requestPermissions.size > 0) {
                ActivityCompat.requestPermissions(viewController, requiredPermissions, 1000)
            } else {
                afterRequiredPermissionAllowed()
            }
        } else {
            afterRequiredPermissionAllowed()
        }
    }

    /**
     * Shared continuation after permissions are settled. On API 24 and later it posts
     * CaldavSyncTask with the value 1 to the current thread's looper after 1000 ms, then refreshes
     * the login state right away.
     */
    private fun afterRequiredPermissionAllowed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Handler().postDelayed(CaldavSyncTask(this, 1), 1000)
        }
        updateLoginState()
    }

    /**
     * Only request code 1000 is handled. A single PERMISSION_DENIED closes the screen through
     * onBackPressed. An empty grantResults array leaves allowed true, so the flow continues.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == 1000) {
            var allowed = true
            for (r in grantResults) {
                if (r == PackageManager.PERMISSION_DENIED) {
                    allowed = false
                    break
                }
            }

            if (!allowed) {
                onBackPressed()
            } else {
                afterRequiredPermissionAllowed()
            }
        }

    }

    /**
     * Rebuilds the screen from the stored account. While a removal future is still pending it does
     * nothing, so a half-removed account is not shown. Otherwise it hides both mode layouts and
     * shows exactly one of them.
     */
    fun updateLoginState() {
        val rf = removeAccountFuture
        if (rf != null && !rf.isDone) return

        view!!.findViewById<LinearLayout>(R.id.ll_login_mode).visibility = View.GONE
        view!!.findViewById<LinearLayout>(R.id.ll_account_mode).visibility = View.GONE
        val settingsStorage = SettingsStore
        currentAccount = settingsStorage.getAccount(viewController)
        if (currentAccount != null) {
            currentAccountName = currentAccount?.name
            settingsStorage.setupSync(viewController)
            // 0 equals View.VISIBLE, so the settings button appears only while an account exists.
            navigationBar.setRightButtonVisibility(0)
            loginIdEdit.setText(currentAccountName.toString())
            view!!.findViewById<LinearLayout>(R.id.ll_account_mode).visibility = View.VISIBLE
            // If both syncs are flagged as running, the CalDAV message is set last and wins.
            // Either flag shows the panel and marks the screen as synchronizing.
            if (SyncPreferences.getInstance(viewController.applicationContext).isCarddavSyncing() || SyncPreferences.getInstance(viewController.applicationContext).isCaldavSyncing()) {
                mainRoot.visibility = View.VISIBLE

                if (SyncPreferences.getInstance(viewController.applicationContext).isCarddavSyncing()) {
                    view!!.findViewById<TextView>(R.id.txt_status).text = getStringOrEmpty(R.string.davserver_syncing_contacts)
                }
                if (SyncPreferences.getInstance(viewController.applicationContext).isCaldavSyncing()) {
                    view!!.findViewById<TextView>(R.id.txt_status).text = getStringOrEmpty(R.string.davserver_syncing_schedule)
                }

                mIsSynchronizing = true
            } else {
                mainRoot.visibility = View.GONE
                mIsSynchronizing = false
            }

        } else {
            // Login mode clears the password field and hides the settings button without removing
            // its space.
            passwordEdit.setText("")
            navigationBar.setRightButtonVisibility(View.INVISIBLE)
            view!!.findViewById<LinearLayout>(R.id.ll_login_mode).visibility = View.VISIBLE
            currentAccountName = null
        }
    }

    /**
     * Tag 0 is the left back icon: it leaves the screen and hides the shared progress. Any other
     * tag opens the sync options screen with a left-to-right transition.
     */
    override fun onTabSelected(tag: Int) {
        when (tag) {
            0 -> {
                viewController.onBackPressed()
                MainViewManager.getInstance().hideProgress()
            }
            else -> {
                val bundle = BundleFactory.createBundle("viewTag", "NASyncSettingView")
                bundle.putString("status", DispStatus.mainTab_Settings_Sync_Setting.name)
                bundle.putString("transition", NATransition.leftToRight.name)
                val newView = SyncSettingsFragment()
                newView.arguments = bundle
                showInActivity(newView)
            }
        }
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.btn_sync_now -> {
                FileLogger.writeLog(31, "onClickSynchornizingButton()")
                if (mIsSynchronizing) {
                    FileLogger.writeLog(31, "isSynchronizing = $mIsSynchronizing")
                    return
                }
                // With Wi-Fi-only sync on, state is 0 for Wi-Fi, 1 for mobile and 2 for no
                // connection. Anything other than 0 stops the request, so mobile data is refused
                // just like no network.
                val settingsStorage = SettingsStore
                val auto = settingsStorage.isWifiOnlySync(viewController)
                if (auto) {
                    val connectivityManager = viewController.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                    val mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
                    val state = if (wifi?.isConnected == true) {
                        0
                    } else if (mobile?.isConnected == true) {
                        1
                    } else {
                        2
                    }
                    if (state != 0) {
                        val toast = Toast.makeText(viewController, getStringOrEmpty(R.string.davserver_request_wifi_connection), Toast.LENGTH_SHORT)
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()
                        return
                    }
                }
                val context = viewController.applicationContext
                FileLogger.writeLog(31, "explicit carddav sync")
                // Requests an immediate contacts sync and ignores settings and backoff. The info
                // toast is shown even when no account is found and nothing was requested.
                val account = settingsStorage.getAccount(context)
                if (account != null) {
                    val settingsBundle = Bundle(2)
                    settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_IGNORE_SETTINGS, true)
                    settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_IGNORE_BACKOFF, true)
                    ContentResolver.requestSync(account, ConstDefine.Sync.CONTACTS_AUTHORITY, settingsBundle)
                }
                val toast = Toast.makeText(viewController, getStringOrEmpty(R.string.davserver_sync_info_msg), Toast.LENGTH_SHORT)
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()
            }
            // Only asks for confirmation. The Yes button hands this fragment to
            // DialogActionListener, and No uses the shared dismiss listener.
            R.id.btn_delete -> {
                val builder = ThemedAlertBuilder(viewController)
                builder.setIcon(R.drawable.pop_warning)
                builder.setTitle(getStringOrEmpty(R.string.davserver_account_delete_title))
                builder.setMessage(getStringOrEmpty(R.string.davserver_account_delete_msg))
                builder.setPositiveButton(getStringOrEmpty(R.string.Yes), DialogActionListener(this))
                builder.setNegativeButton(getStringOrEmpty(R.string.No), DialogCancelListener.INSTANCE)
                builder.create().show()
            }
            R.id.btn_login -> {
                // URL and user ID are saved to preferences before validation, so empty values are
                // stored too. The checks then run in order URL, ID, password, and focus moves to
                // the first empty field.
                val userId = idEdit.text.toString()
                val userPassword = passwordEdit.text.toString()
                val url = addressEdit.text.toString()
                val mPreferences = SyncPreferences.getInstance(viewController.applicationContext)
                mPreferences.setUrl(url)
                mPreferences.setUserId(userId)
                if (url.isEmpty()) {
                    SessionManager.showAlert(viewController, getStringOrEmpty(R.string.Information),
                            getStringOrEmpty(R.string.Login_InputURL))
                    addressEdit.requestFocus()
                } else if (userId.isEmpty()) {
                    SessionManager.showAlert(viewController, getStringOrEmpty(R.string.Information),
                            getStringOrEmpty(R.string.Login_InputId))
                    idEdit.requestFocus()
                } else if (userPassword.isEmpty()) {
                    SessionManager.showAlert(viewController, getStringOrEmpty(R.string.Information),
                            getStringOrEmpty(R.string.Login_InputPw))
                    passwordEdit.requestFocus()
                } else {
                    // Existing accounts of this type are removed before sign-in, so a later
                    // saveAccount can add the new one. Path is passed as an empty string.
                    clearAccounts()
                    val protocol = SettingsStore.protocol
                    LoginProgressTask().execute(protocol, url, "", userId, userPassword)
                }
            }
            else -> {}
        }
    }

    /**
     * Each of the three included rows reuses the same child IDs, so each title and field is looked
     * up inside its own include root and not in the whole layout.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.content_davserver_login, container, false)
        navigationBar = view.findViewById(R.id.setting_navigation_bar)
        syncButton = view.findViewById(R.id.btn_sync_now)
        deleteButton = view.findViewById(R.id.btn_delete)
        loginButton = view.findViewById(R.id.btn_login)
        mainRoot = view.findViewById(R.id.ll_status_main)

        val domainRoot = view.findViewById<View>(R.id.edit_host_domain_include)
        addressTitleView = domainRoot.findViewById(R.id.item_setting_title)
        addressEdit = domainRoot.findViewById(R.id.item_setting_edittext)

        val idRoot = view.findViewById<View>(R.id.edit_user_name_include)
        idTitleView = idRoot.findViewById(R.id.item_setting_title)
        idEdit = idRoot.findViewById(R.id.item_setting_edittext)

        val pwRoot = view.findViewById<View>(R.id.edit_user_password_include)
        passwordTitleView = pwRoot.findViewById(R.id.item_setting_title)
        passwordEdit = pwRoot.findViewById(R.id.item_setting_edittext)

        loginIdRoot = view.findViewById<View>(R.id.txt_host_domain_include)
        loginIdTextView = loginIdRoot.findViewById(R.id.item_setting_title)
        loginIdEdit = loginIdRoot.findViewById(R.id.item_setting_edittext)

        return view
    }

    /**
     * Removes every system account of this app's type and resets the stored URL, user ID and the
     * three sync flags. With no matching account, preferences are left as they are.
     */
    private fun clearAccounts() {
        val accountType = getStringOrEmpty(R.string.davserver_account_type)
        val database = CalendarDatabase(viewController)
        val accountManager = viewController.getSystemService(Context.ACCOUNT_SERVICE) as AccountManager
        val accounts = accountManager.accounts
        val mPreferences = SyncPreferences.getInstance(viewController.applicationContext)
        var future: AccountManagerFuture<Boolean>?
        for (account in accounts) {
            val internStr = account.type.intern()
            if (internStr == accountType) {
                // From API 22, removal is synchronous. Before that, removeAccount returns a future
                // that is kept in the companion, so updateLoginState waits, and CaldavSyncTask
                // with the value 0 runs on a new thread.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    accountManager.removeAccountExplicitly(account)
                    FileLogger.writeLog(31, " remove account explicitly")
                } else {
                    future = accountManager.removeAccount(account, null, null)
                    removeAccountFuture = (future)
                    val waiter = Thread(CaldavSyncTask(this, 0))
                    waiter.start()
                }
                mPreferences.setUrl(null)
                mPreferences.setUserId(null)
                mPreferences.putBoolean("syncServerCaldavSyncStatus", false)
                mPreferences.putBoolean("syncServerCarddavSyncStatus", false)
                mPreferences.putBoolean("davServerCreateFirstAccount", false)
            }
        }
    }

    /**
     * Unregistering here matches the registration in onActivityReady.
     */
    override fun onDestroy() {
        viewController.unregisterReceiver(mBroadCastReceiver)
        FileLogger.writeLog(31, "onDestroy()-----")
        super.onDestroy()
    }

    /**
     * Signs in off the main thread. Arguments arrive in the order protocol, host, path, user ID,
     * password. They are kept in fields so onPostExecute can pass them to saveAccount.
     */
    inner class LoginProgressTask : AsyncTask<String?, Void?, String?>() {
        private var protocol: String? = null
        private var host: String? = null
        private var path: String? = null
        private var userId: String? = null
        private var password: String? = null

        override fun onPreExecute() {
            super.onPreExecute()
            view!!.findViewById<TextView>(R.id.txt_status).setText(getStringOrEmpty(R.string.Login_LoginMessage))
            mainRoot.visibility = View.VISIBLE
        }

        /**
         * Any exception turns into a null result, which saveAccount treats as a failed sign-in.
         */
        override fun doInBackground(vararg args: String?): String? {
            return try {
                protocol = args[0]
                host = args[1]
                path = args[2]
                userId = args[3]
                password = args[4]
                val davClient = CaldavClient.getInstance(protocol, host, path)
                var name = davClient.signIn(userId, password)
                FileLogger.writeLog(31, "sign in accountName : $name")
                name
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        /**
         * Runs on the main thread. It hides the status panel and saves or clears the account. It
         * refreshes the screen only while the fragment still has a view.
         */
        override fun onPostExecute(accountName: String?) {
            super.onPostExecute(accountName)
            mainRoot.visibility = View.GONE
            saveAccount(this@NACaldavCarddavSyncSettingView, accountName, protocol, host, path, userId, password)
            if (view != null) updateLoginState()
        }
    }

    /**
     * These fields belong to the class, not to one fragment, so they outlive a single screen
     * instance and are shared by every instance.
     */
    companion object {
        private var currentAccountName: String? = null
        private var currentAccount: Account? = null
        private var removeAccountFuture: AccountManagerFuture<Boolean>? = null

        /**
         * Runs when deletion is confirmed. If removal is asynchronous, updateLoginState returns
         * early here, and the screen is rebuilt only when the removal finishes.
         */
        internal fun onDeleteConfirmed(view: NACaldavCarddavSyncSettingView, di: DialogInterface?, i: Int) {
            view.passwordEdit.setText("")
            view.clearAccounts()
            view.updateLoginState()
        }

        /**
         * Blocks the calling thread on the future's result, so it must not run on the main thread.
         * A failed or cancelled removal is only logged, and CaldavSyncTask with the value 2 is
         * still posted to the UI thread.
         */
        internal fun waitForRemoval(view: NACaldavCarddavSyncSettingView) {
            try {
                if (removeAccountFuture != null) {
                    removeAccountFuture!!.result //blocked
                }
            } catch (e: Exception) {
                FileLogger.writeLog(31, e.toString())
            }

            view.viewController.runOnUiThread(CaldavSyncTask(view, 2))
        }

        /**
         * updateLoginState runs before the future is cleared, but a finished future already passes
         * its isDone check. Clearing afterwards makes later calls skip the check.
         */
        internal fun onRemoveFinished(view: NACaldavCarddavSyncSettingView) {
            view.updateLoginState()
            removeAccountFuture = null
        }

        /**
         * For a non-empty name, it stores the email and adds the account with the password.
         * Protocol, host and path are written only if the add succeeds, since it returns false
         * when the account cannot be added, and sync is set up either way. A null or empty name
         * clears URL, user ID and email and shows a failure toast.
         */
        internal fun saveAccount(view: NACaldavCarddavSyncSettingView, accountName: String?, protocol: String?, host: String?, path: String?, userId: String?, password: String?) {
            val accountType = view.getStringOrEmpty(R.string.davserver_account_type)
            val mPreferences = SyncPreferences.getInstance(view.viewController.applicationContext)
            val accountManager = view.viewController.getSystemService(Context.ACCOUNT_SERVICE) as AccountManager
            if (!TextUtils.isEmpty(accountName)) {
                currentAccount = Account(accountName, accountType)
                mPreferences.setEmail(accountName)
                if (accountManager.addAccountExplicitly(currentAccount, password, null)) {
                    accountManager.setUserData(currentAccount, "protocol", protocol)
                    accountManager.setUserData(currentAccount, "url", host)
                    accountManager.setUserData(currentAccount, "port", path)
                }
                SettingsStore.setupSync(view.viewController)
            } else {
                mPreferences.setUrl(null)
                mPreferences.setUserId(null)
                mPreferences.setEmail(null)
                Toast.makeText(view.viewController, "\uB85C\uADF8\uC778 \uC2E4\uD328", Toast.LENGTH_SHORT).show()
            }
        }
    }
}

// The names this screen calls: CEditText pads its inner field with setEditTextPadding, and
// TextSizes hands out its primary size through getPrimarySize().
private fun CEditText.setInnerPadding(left: Int, top: Int, right: Int, bottom: Int) = setEditTextPadding(left, top, right, bottom)
/**
 * The getter calls getPrimarySize on every read and keeps no copy of its own.
 */
private val DisplayUtil.TextSizes.primarySize: Float get() = getPrimarySize()
