/*
 * Lets the user pick an authenticator or cancel, and reports the choice to the view model's
 * handler as a Message. On update(), the allowed authenticators from the view model fill numbered
 * buttons, each tagged with its parsed authenticator. Unused buttons are hidden. A click reads
 * that tag back and picks a message code from the view model's type.
 */
package com.cyvotec.naonpasslib.fido.fragment

import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.LifecycleOwner
import com.cyvotec.naonpasslib.R
import com.cyvotec.naonpasslib.databinding.ContentSelectBinding
import com.cyvotec.naonpasslib.fido.common.NAFidoLog
import com.cyvotec.naonpasslib.fido.datastore.FIDO_AUTHENTICATOR
import com.cyvotec.naonpasslib.fido.datastore.FidoError

internal class SelectFragment: FidoFragment("SelectFragment") {

    private lateinit var binding: ContentSelectBinding

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        update()
    }

    fun onCancel(view: View) {
        // The cancel reason is stored on the pass manager before the handler is notified with
        // message 10.
        passManager.mResponseInfo.fidoError = FidoError.USER_CANCEL
        viewModel.handler.sendEmptyMessage(10)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.content_select, container, false)
        val view: ViewGroup = binding.root as ViewGroup

        binding.viewmodel = viewModel
        binding.fragment = this
        binding.lifecycleOwner = context as LifecycleOwner

        return view
    }

    fun onSelectAuthenticator(view: View) {
        NAFidoLog.logT("SelectFragment onSelectAuthenticator()")

        val msg = Message.obtain()
        // The clicked button's authenticator tag goes with the message in every branch.
        msg.obj = view.tag

        // For type 0, the tag chooses what (3, 4 or 5); a tag that matches none of these leaves
        // what at 0, and the message is still sent.
        if (viewModel.type.value == 0) {
            when (view.tag) {
                FIDO_AUTHENTICATOR.FINGERPRINT -> {
                    msg.what = 3
                }
                FIDO_AUTHENTICATOR.PASSCODE -> {
                    msg.what = 4
                }
                FIDO_AUTHENTICATOR.PATTERN -> {
                    msg.what = 5
                }
            }
            viewModel.handler.sendMessage(msg)
        } else if (viewModel.type.value == 1) {
            // For type 1, the same message is sent whatever the tag; for any other type, nothing
            // is sent.
            msg.arg1 = 1
            msg.what = 8
            viewModel.handler.sendMessage(msg)
        }
    }

    fun setAuthenticators(root: ConstraintLayout, allowedList: List<String>?) {
        NAFidoLog.logT("setAuthenticators ()")

        // A null list leaves the buttons as the layout defines them.
        allowedList?.let {
            val size = allowedList.size
            for (i in 0 until size) {
                val auth = FIDO_AUTHENTICATOR.parse(allowedList[i])

                // This relies on the button IDs following fido_select_auth0 as consecutive
                // integers; for example, a list of 3 fills auth0 to auth2.
                root.findViewById<Button>(R.id.fido_select_auth0 + i).setText(auth.nameRes)
                root.findViewById<Button>(R.id.fido_select_auth0 + i)
                    .setCompoundDrawablesWithIntrinsicBounds(0, auth.iconRes, 0, 0)
                (root.findViewById<View>(R.id.fido_select_auth0 + i) as Button).tag = auth

            }

            // hide the remaining authenticator buttons
            for (i in size until 10) {
                // Continuing the example, auth3 to auth9 are hidden; the safe call skips any ID
                // that matches no view.
                root.findViewById<Button>(R.id.fido_select_auth0 + i)?.visibility = View.GONE
            }
        }
    }

    override fun update() {
        super.update()

        val root = binding.selectAuthenticatorRoot
        // The current value of the allowed-authenticators LiveData is read once, so later changes
        // show only on the next update().
        val allowedAuthenticatorList: List<String>? = viewModel.allowedAuthenticators.value
        setAuthenticators(root, allowedAuthenticatorList)
    }
}
