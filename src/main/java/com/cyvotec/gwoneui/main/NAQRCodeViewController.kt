/*
 * A QR code scanner screen built on the ZXing CaptureActivity. It lays a navigation bar layout
 * over the scanner and handles the bar's buttons through onTabSelected: index 0 closes the screen
 * and index 1 toggles the camera torch. The torchOn flag and the right button's selected state
 * change together, so the button shows whether the torch is lit. Closing the screen plays a
 * push-down animation.
 */
package com.cyvotec.gwoneui.main

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.honorscredit.groupware.R
import com.journeyapps.barcodescanner.CaptureActivity
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.cyvotec.gwoneui.components.NANavigationBar
import app.navigation.TabSelectListener
import app.navigation.TabTitleSpec

class NAQRCodeViewController: CaptureActivity(), TabSelectListener {
    private lateinit var navigationBar: NANavigationBar
    private var barcodeView: DecoratedBarcodeView? = null
    /**
     * Starts true, so the first tap on index 1 turns the torch on and selects the right button. Later taps
     * alternate.
     */
    private var torchOn = true

    /**
     * The transition is applied after super.finish(), so it replaces the default exit animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out)
    }

    /**
     * Any index other than 0 or 1 is ignored.
     */
    override fun onTabSelected(index: Int) {
        when (index) {
            1 -> if (torchOn) {
                // If the scanner view was not found, the torch call is skipped, but the flag and
                // the button still toggle.
                barcodeView?.setTorchOn()
                torchOn = false
                navigationBar.rightButton.isSelected = true

            } else {
                barcodeView?.setTorchOff()
                torchOn = true
                navigationBar.rightButton.isSelected = false
            }
            0 -> finish()
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // The layout is added on top of the content CaptureActivity already set, not in place of
        // it.
        val l = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val v = l.inflate(R.layout.capture, null)
        // -1 is MATCH_PARENT in both directions, so the overlay covers the whole window.
        addContentView(v, FrameLayout.LayoutParams(-1, -1))

        // The bar lives in the inflated layout, so this lookup must come after addContentView.
        navigationBar = findViewById<View>(R.id.login_setting_navigation_bar) as NANavigationBar
        navigationBar.setTitle(getString(R.string.More_QRCode))
        navigationBar.leftIconProvider = TabTitleSpec(null, R.drawable.icon_back)
        navigationBar.rightIconProvider = TabTitleSpec(null, R.drawable.btn_shot)
        navigationBar.navigationListener = this
        navigationBar.setBackgroundColor(Color.WHITE)
        navigationBar.invalidate()

        barcodeView = this.findViewById(R.id.zxing_barcode_scanner)
        // An empty status text removes the scanner's default prompt.
        barcodeView?.setStatusText("")
    }

}
