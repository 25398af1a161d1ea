/*
 * Base for screens that are fragments hosted by an NAViewController activity. Each screen reads
 * its tag, status, transition and back-stack flag from its arguments bundle. It adds child screens
 * into its own container through the child fragment manager. Back presses go down to the newest
 * child before the screen pops itself. The controller comes from the attached context, so most
 * members need the fragment to be attached.
 */
package app.navigation

import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.view.inputmethod.InputMethodManager

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.honorscredit.groupware.R
import com.cyvotec.gwoneui.components.NAViewController
import com.cyvotec.gwoneui.datastore.DispStatus
import com.cyvotec.gwoneui.datastore.NADataStore
import com.cyvotec.gwoneui.datastore.NATransition

import app.util3.FileLogger

abstract class BaseViewFragment : Fragment() {
    open fun getContainerId() = com.cyvotec.naonpasslib.R.id.container

    /**
     * Cached on first read; reading it before attach, or when the context is not an
     * NAViewController, throws.
     */
    val viewController: NAViewController by lazy {
        context as NAViewController
    }

    val childManager: FragmentManager by lazy {
        this.childFragmentManager
    }

    val viewTag: String by lazy {
        // If the arguments or the key are missing, this falls back to "NAView"; addChildFragment
        // uses the tag both to find the fragment and to name its back-stack entry.
        arguments?.getString("viewTag") ?: "NAView"
    }

    val status: DispStatus by lazy {
        // valueOf throws if the stored name matches no DispStatus constant.
        DispStatus.valueOf(arguments?.getString("status") ?: DispStatus.none.name)
    }

    val transition: NATransition by lazy {
        NATransition.valueOf(arguments?.getString("transition") ?: NATransition.none.name)
    }

    val shouldAddToBackStack: Boolean by lazy {
        // Defaults to true when the arguments are missing and when only the key is missing.
        arguments?.getBoolean("toBackStack", true) ?: true
    }

    /**
     * Every view that addChildFragment commits is appended here, and findChildByTag searches it
     * from the end.
     */
    private val children = arrayListOf<BaseViewFragment>()
    val childViews: ArrayList<BaseViewFragment>
        get() {
            return children
        }

    // The names the screens use for the members above
    val parantVC: NAViewController
        get() = viewController
    val hostContext: NAViewController
        get() = viewController
    val parentResources: Resources
        /**
         * JvmName keeps the Java getter named parentResources(), and the !! throws if the
         * controller has no resources.
         */
        @JvmName("parentResources") get() = viewController.resources!!

    fun initBaseView() = blockTouch()

    fun getLocalizedString(resId: Int): String = getStringOrEmpty(resId)

    fun popBackStack() = onBackPressed()

    open fun showView(view: BaseViewFragment) = addChildFragment(view)

    fun hideKeyboard() {
        (viewController.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view?.windowToken, 0)
    }

    open fun onActivityReady() {
    }

    open fun onBackPressed() {
        FileLogger.debug("$viewTag onBackPressed()")
        popNewestView()
    }

    /**
     * Back handling cascades: if any child fragment is present, the last one listed handles the
     * press and may pass it further down. Only a fragment with no children pops its parent
     * manager's back stack. If the last child is not a BaseViewFragment, the press is dropped.
     */
    fun popNewestView() {
        FileLogger.debug("$viewTag popBackStack()")
        if (this.childManager.fragments.size > 0) {
            val nextFragment = this.childManager.fragments.last() as? BaseViewFragment
            nextFragment?.onBackPressed()
        } else {
            parentFragmentManager.popBackStack()
        }
    }

    open fun addChildFragment(view: BaseViewFragment) {
        // Committing after state is saved would throw, so the call is dropped.
        if (this.childManager.isStateSaved)
            return
        val fragment = childManager.findFragmentByTag(view.viewTag)
        // A visible fragment with the same tag is already showing, so no second copy is added.
        if (fragment != null && fragment.isVisible)
            return

        viewController.runOnUiThread {
            val t = this.childManager.beginTransaction()
            // A non-visible fragment with the same tag is removed, and the new view takes its place.
            if (fragment != null && !fragment.isVisible) {
                t.remove(fragment)
            }
            // Only popup, bottomToTop and leftToRight animate; fadeIn and every other value add
            // the view with no animation.
            when(view.transition) {
                NATransition.popup -> t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                NATransition.bottomToTop -> {
                    t.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_in_down, R.anim.slide_out_up, R.anim.slide_out_down)
                }
                NATransition.leftToRight -> {
                    t.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_left_in, R.anim.push_left_out)
                }
                else -> {
                }
            }
            t.add(this@BaseViewFragment.getContainerId(), view, view.viewTag)
            if (view.shouldAddToBackStack)
                t.addToBackStack(view.viewTag)
            t.commit()
            // The view is recorded even when it is kept off the back stack.
            children.add(view)
        }
    }

    open fun showInActivity(view: BaseViewFragment) {
        viewController.showFragment(view)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        FileLogger.debug("$viewTag onActivityCreated")
        val ds = NADataStore.shared
        // The locale is applied before the superclass call and before the subclass's
        // onActivityReady hook runs.
        ds.setLocale(viewController)
        super.onActivityCreated(savedInstanceState)
        onActivityReady()
    }

    override fun onDestroy() {
        FileLogger.debug("$viewTag onDestroy")
        // Drops the listener that blockTouch set.
        view?.setOnTouchListener(null)
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        FileLogger.debug("$viewTag onResume    isVisible = ${isVisible}")
    }

    fun blockTouch() {
        FileLogger.debug("blockTouch $view")
        // This does nothing until the fragment has a view, so it only takes effect once the view
        // is created.
        view?.setOnTouchListener(UserInfoDialog.noOpTouchListener)
    }

    open fun findChildByTag(tag: String) : BaseViewFragment? {
        // Returns the most recently added match, or null.
        return children.lastOrNull() { it.viewTag == tag }
    }

    fun getStringOrEmpty(resId: Int): String {
        return try {
            // Any exception from the lookup, such as an unknown resource id, yields an empty
            // string.
            viewController.getString(resId)
        } catch (e: Exception) {
            ""
        }
    }

    companion object {
        const val DEFAULT_VALUE = 0
    }
}
