/*
 * Shows the completion screen after registration or authentication. The binding is built in
 * onCreateView. Title and icon are chosen in onResume from the shared view model's type and
 * authenticator, so they are refreshed each time the screen returns to the front. An auto-close
 * message may also be posted to the view model's handler.
 */
package com.cyvotec.naonpasslib.fido.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.LifecycleOwner

import com.bumptech.glide.Glide
import com.cyvotec.naonpasslib.R
import com.cyvotec.naonpasslib.databinding.ContentCompleteBinding
import com.cyvotec.naonpasslib.fido.datastore.FIDO_AUTHENTICATOR

class CompleteFragment : FidoFragment() {
    private lateinit var binding: ContentCompleteBinding

    // Lifecycle callbacks


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The cast requires R.layout.content_complete to generate ContentCompleteBinding; any
        // other layout throws here.
        binding = DataBindingUtil.inflate<ViewDataBinding>(
                LayoutInflater.from(context), R.layout.content_complete, container, false) as ContentCompleteBinding

        val rootView = binding.root as ViewGroup
        binding.viewmodel = viewModel
        binding.fragment = this@CompleteFragment


        // Uses the host activity, not the fragment's view, as lifecycle owner, so LiveData
        // bindings follow the activity's lifecycle.
        binding.lifecycleOwner = context as LifecycleOwner

        return rootView
    }

    override fun onResume() {
        super.onResume()

        context?.let {
            var authname = ""
            // authname stays empty when no authenticator is set. Fingerprint uses a fixed label,
            // and every other authenticator uses its own nameRes.
            viewModel.authenticator.value?.let {
                authname = if ( it ==  FIDO_AUTHENTICATOR.FINGERPRINT) {
                    getString(R.string.fido_authenticator_fp)
                } else {
                    getString(it.nameRes)
                }
            }
            // type 0: 등록, 1: 인증
            when (viewModel.type.value) {
                // For example, type 0 with FINGERPRINT gives "[" + fingerprint label + "] "
                // followed by the registration text and the confirm title.
                0 -> {
                    binding.completeTopTitle.text = "[$authname] " + getText(R.string.fido_authenticator_reg) + getText(R.string.fido_comfirm_title_text)
                    Glide.with(it).load(R.drawable.fido_icon_lock_certification).into(binding.completeImage)
                }
                1 -> {
                    binding.completeTopTitle.text = "[$authname] " + getText(R.string.fido_authenticator_auth) + getText(R.string.fido_comfirm_title_text)
                    Glide.with(it).load(R.drawable.fido_icon_circle_certification).into(binding.completeImage)
                }
                else -> {
                    // Any type other than 0 or 1, including null, lands here with a different
                    // confirm text.
                    binding.completeTopTitle.text = "[$authname]" + getText(R.string.fido_comfirm_title_text3)
                    Glide.with(it).load(R.drawable.fido_icon_circle_certification).into(binding.completeImage)
                }
            }

            // The flag is cleared before posting, so a later onResume does not queue a second
            // close. Message 11 reaches the view model's handler after 1500 ms.
            if (viewModel.autoClose) {
                viewModel.autoClose = false
                viewModel.handler.sendEmptyMessageDelayed(11, 1500)
            }
        }
    }
}
