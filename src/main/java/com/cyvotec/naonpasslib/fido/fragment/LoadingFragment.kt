/*
 * Shows a loading screen by inflating its layout, binding the shared view model and this fragment,
 * and loading the loading_type2 drawable into the image view with Glide.
 */
package com.cyvotec.naonpasslib.fido.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.LifecycleOwner
import com.bumptech.glide.Glide
import com.cyvotec.naonpasslib.R
import com.cyvotec.naonpasslib.databinding.ContentLoadingBinding

internal class LoadingFragment: FidoFragment() {

    private lateinit var binding: ContentLoadingBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.content_loading, container, false)
        val view: ViewGroup = binding.root as ViewGroup

        binding.viewmodel = viewModel
        binding.fragment = this
        // The context is cast to LifecycleOwner, so the hosting context must implement it.
        binding.lifecycleOwner = context as LifecycleOwner

        // Glide runs only while a context is attached; otherwise the image view keeps its layout
        // default.
        context?.let {
            Glide.with(it).load(R.drawable.loading_type2).into(binding.loadingImage)
        }

        return view
    }
}
