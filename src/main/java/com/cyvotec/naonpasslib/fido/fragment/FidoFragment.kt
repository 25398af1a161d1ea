package com.cyvotec.naonpasslib.fido.fragment

import android.content.Context
import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.navigation.NavController

import com.cyvotec.naonpasslib.NAAppPassActivity
import com.cyvotec.naonpasslib.fido.NAAppPassManager
import com.cyvotec.naonpasslib.fido.common.NAFidoLog
import com.cyvotec.naonpasslib.fido.viewmodel.PagerViewModel
import com.cyvotec.naonpasslib.updateConfiguration

/**
 * Base for the FIDO screens. onAttach fetches the manager singleton, the host activity's shared
 * PagerViewModel and its NavController, so subclasses can use them from onCreateView onward. The
 * host must be NAAppPassActivity, otherwise the cast in onAttach throws.
 */
open class FidoFragment(val name: String = ""): Fragment() {
    lateinit var passManager: NAAppPassManager
    lateinit var viewModel: PagerViewModel
    lateinit var navController: NavController

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Depends on passManager from onAttach, which runs earlier. Applies the manager's language
        // to the activity before forcing full screen.
        activity?.let { it.updateConfiguration(passManager.lang) }
        forceFullScreen()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        NAFidoLog.logT("onAttach ${this.javaClass.name}")
        passManager = NAAppPassManager.getInstance(context)
        viewModel = (context as NAAppPassActivity).viewModel
        navController = context.navController
    }

    override fun onDetach() {
        super.onDetach()
        NAFidoLog.logT("onDetach ${this.javaClass.name}")
    }

    /**
     * Empty hook that subclasses may override; the base class does nothing.
     */
    open fun update() {

    }
}
