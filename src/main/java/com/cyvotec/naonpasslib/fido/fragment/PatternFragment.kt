/*
 * Shows a pattern-lock screen that either registers a new pattern or checks a drawn one against a
 * stored value, then passes the result to the inherited check flow. update() resets the counters,
 * picks the registration or the authentication listener from viewModel.type and attaches only that
 * one. All decisions happen in the listeners' onComplete. Registration needs the same pattern
 * drawn twice, and the FidoCertificate.hash of it is stored on FIDO_AUTHENTICATOR.PATTERN.data.
 * Authentication compares the hash of each drawing with confirmData, and the shared waiting flag
 * blocks touches while a delayed clear or check is pending.
 */
package com.cyvotec.naonpasslib.fido.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.databinding.DataBindingUtil
import androidx.lifecycle.LifecycleOwner

import com.cyvotec.naonpasslib.R
import com.cyvotec.naonpasslib.databinding.ContentRegPatternBinding
import com.cyvotec.naonpasslib.fido.FidoCertificate
import com.cyvotec.naonpasslib.fido.common.NAFidoLog
import com.cyvotec.naonpasslib.fido.datastore.FIDO_AUTHENTICATOR
import com.cyvotec.naonpasslib.fido.datastore.FidoError
import com.cyvotec.naonpasslib.fido.pattern.PatternLockView
import com.cyvotec.naonpasslib.fido.pattern.PatternLockViewListener
import com.cyvotec.naonpasslib.fido.pattern.util.PatternLockUtils
import com.cyvotec.naonpasslib.fido.pattern.util.ResourceUtils

class PatternFragment: FidoFragment("PatternFragment") {
    private lateinit var binding: ContentRegPatternBinding
    private lateinit var mPatternLockView : PatternLockView
    private lateinit var mPatternTitle : TextView
    private lateinit var mPatternMessage : TextView
    /**
     * Failed match attempts, shared by both modes and reset only in update(); when it reaches
     * AUTH_CHECKCOUNT the flow ends with a PATTERN_AUTH_COUNT error alert.
     */
    private var count = 0
    /**
     * Number of accepted registration drawings so far: 1 means the first drawing is stored and a
     * confirming drawing is expected.
     */
    private var patternCheck = 0
    private val REG_CHECKCOUNT = 2
    private val AUTH_CHECKCOUNT = 5
    /**
     * Checked against the length of the string from patternToString, not against the number of
     * dots in the list.
     */
    private val MIN_POINT = 4
    /**
     * In registration this holds the first drawing; in authentication it is overwritten with each
     * new drawing.
     */
    private var patternData: String? = ""
    /**
     * Stored value read from the view model in update() for non-registration types; each drawing's
     * hash is compared with it.
     */
    private var confirmData = ""
    /**
     * Set before every delayed clear or check and cleared when it runs; while set, the touch
     * listener reports events as handled.
     */
    private var waiting = false
    private val mPatternRegListener = object : PatternLockViewListener {
        override fun onStarted() {
            NAFidoLog.log("Pattern drawing started")
        }

        override fun onProgress(progressPattern: List<PatternLockView.Dot>) {
            NAFidoLog.log("Pattern progress: " + progressPattern.size)
        }

        override fun onComplete(pattern: List<PatternLockView.Dot>) {
            NAFidoLog.log("Pattern complete: " + pattern.size)

            val data = PatternLockUtils.patternToString(mPatternLockView, pattern)
            if(data.length >= MIN_POINT) {
                patternCheck++

                if (patternCheck < REG_CHECKCOUNT) {
                    waiting = true

                    patternData = PatternLockUtils.patternToString(mPatternLockView, pattern)
                    mPatternMessage.text = getText(R.string.fido_authenticator_pattern_message1)

                    mPatternLockView.postDelayed({
                        mPatternLockView.clearPattern()
                        waiting = false
                    }, 1000)
                } else {
                    val pData = PatternLockUtils.patternToString(mPatternLockView, pattern)
                    // The comparison is case-sensitive, and a stored first drawing that is null or
                    // empty never matches, so update() resetting patternData forces a restart.
                    if (!patternData.isNullOrEmpty() && patternData.equals(pData, false)) {
                        waiting = true

                        // Registration passes a literal type of 0 to check, with the hashed
                        // pattern placed on the authenticator's data field.
                        val authenticator = FIDO_AUTHENTICATOR.PATTERN
                        authenticator.data = FidoCertificate.hash(pData)

                        viewModel.handler.postDelayed({
                            check(::showProgress, ::hideProgress, 0, authenticator)
                            waiting = false
                        }, 1000) //딜레이 후 시작
                    } else {
                        waiting = true

                        mPatternLockView.viewMode = 2
                        val vibrator = context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
                        vibrator?.vibrate(300)
                        var msg = getString(R.string.fido_authenticator_pattern_message2)
                        // The counter shown is count + 1 before the increment, so the first
                        // mismatch reads 1/5 and the fifth reads 5/5.
                        msg += "\n(${getString(R.string.fido_error_count)} ${count + 1}/$AUTH_CHECKCOUNT)"
                        count++
                        mPatternMessage.text = msg
                        // Resetting this makes the next valid drawing a new first drawing rather
                        // than a second attempt at confirming.
                        patternCheck = 0

                        // On the fifth failure the pattern UI and close button are hidden and the
                        // alert is shown at once, with no 1000 ms delay.
                        if (count >= AUTH_CHECKCOUNT) {
                            binding.regPatternForeground.visibility = View.GONE
                            binding.patternTopClose.visibility = View.GONE
                            showErrorAlert(viewModel.type.value, FIDO_AUTHENTICATOR.PATTERN, FidoError.PATTERN_AUTH_COUNT, viewModel.handler)
                            mPatternLockView.clearPattern()
                            waiting = false
                        } else {
                            mPatternLockView.postDelayed({
                                mPatternLockView.clearPattern()
                                waiting = false
                            }, 1000)
                        }
                    }
                }
            } else {
                // Too-short drawings count as neither a registration step nor a failed attempt;
                // they only show a hint and clear after 1000 ms.
                waiting = true
                mPatternLockView.viewMode = 2
                mPatternMessage.text = getString(R.string.fido_authenticator_pattern_dot_count)
                val vibrator = context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
                vibrator?.vibrate(300)
                mPatternLockView.postDelayed({
                    mPatternLockView.clearPattern()
                    waiting = false
                }, 1000)
            }
        }

        override fun onCleared() {
            NAFidoLog.log("Pattern has been cleared")
        }
    }

    /**
     * Authentication listener: a single drawing is hashed and compared with confirmData, with up
     * to AUTH_CHECKCOUNT failures allowed.
     */
    private val mPatternAuthListener = object : PatternLockViewListener {
        override fun onStarted() {
            NAFidoLog.log("Pattern drawing started")
        }

        override fun onProgress(progressPattern: List<PatternLockView.Dot>) {
            NAFidoLog.log("Pattern progress: " + progressPattern.size)
        }

        override fun onComplete(pattern: List<PatternLockView.Dot>) {
            NAFidoLog.log("Pattern complete: " + pattern.size)

            patternData = PatternLockUtils.patternToString(mPatternLockView, pattern)
            // The null-safe length check guards the non-null assertion used on the next line.
            if(!patternData.isNullOrEmpty() && (patternData?.length ?: 0) >= MIN_POINT) {
                if(confirmData == FidoCertificate.hash(patternData!!)) {
                    waiting = true

                    viewModel.handler.postDelayed({
                        // The view model's type is passed through, with 0 used when it is null.
                        check(::showProgress, ::hideProgress, viewModel.type.value ?: 0, FIDO_AUTHENTICATOR.PATTERN)
                        waiting = false
                    }, 1000) //딜레이 후 시작
                } else {
                    waiting = true

                    mPatternLockView.viewMode = 2
                    val vibrator = context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
                    vibrator?.vibrate(300)
                    var msg = getString(R.string.fido_authenticator_pattern_message2)
                    msg += "\n(${getString(R.string.fido_error_count)} ${count + 1}/$AUTH_CHECKCOUNT)"
                    mPatternMessage.text = msg

                    // The increment comes after the message is built, so the message shows the
                    // attempt number that just failed.
                    count ++

                    if(count >= AUTH_CHECKCOUNT) {
                        binding.regPatternForeground.visibility = View.GONE
                        binding.patternTopClose.visibility = View.GONE
                        showErrorAlert(viewModel.type.value, FIDO_AUTHENTICATOR.PATTERN, FidoError.PATTERN_AUTH_COUNT, viewModel.handler)
                        mPatternLockView.clearPattern()
                        waiting = false
                    } else {
                        mPatternLockView.postDelayed({
                            mPatternLockView.clearPattern()
                            waiting = false
                        }, 1000)
                    }
                }
            } else {
                // Too short or empty: no attempt is counted.
                waiting = true
                mPatternLockView.viewMode = 2
                mPatternMessage.text = getString(R.string.fido_authenticator_pattern_dot_count)
                val vibrator = context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
                vibrator?.vibrate(300)
                mPatternLockView.postDelayed({
                    mPatternLockView.clearPattern()
                    waiting = false
                }, 1000)
            }

        }

        override fun onCleared() {
            NAFidoLog.log("Pattern has been cleared")
        }
    }

    /**
     * Both listeners are removed first so that at most one is attached after this call, whichever
     * mode was active before.
     */
    override fun update() {
        NAFidoLog.logT("PatternFragment update()")
        NAFidoLog.log("type = ${viewModel.type.value}")
        NAFidoLog.log("waiting = $waiting")

        binding.regPatternForeground.visibility = View.VISIBLE
        binding.patternTopClose.visibility = View.VISIBLE
        mPatternLockView.removePatternLockListener(mPatternRegListener)
        mPatternLockView.removePatternLockListener(mPatternAuthListener)
        mPatternLockView.clearPattern()
        // Counters and the first registration drawing are reset; confirmData is only refreshed in
        // the authentication branches.
        count = 0
        patternCheck = 0
        patternData = ""
        // Type 0 registers; type 1 and every other value run the same authentication setup.
        if(viewModel.type.value == 0) {
            mPatternTitle.text = getText(R.string.fido_authenticator_pattern1)
            binding.regPatternBackgroundTitle.text = getText(R.string.fido_authenticator_pattern3)
            mPatternMessage.text = String.format(getString(R.string.fido_authenticator_pattern_message), getString(R.string.fido_authenticator_reg))

            mPatternLockView.addPatternLockListener(mPatternRegListener)
        } else if(viewModel.type.value == 1) {
            mPatternTitle.text = getText(R.string.fido_authenticator_pattern2)
            binding.regPatternBackgroundTitle.text = getText(R.string.fido_authenticator_pattern4)
            mPatternMessage.text = String.format(getString(R.string.fido_authenticator_pattern_message), getString(R.string.fido_authenticator_auth))

            // Read once here, so later changes to viewModel.confirmData are not seen until
            // update() runs again.
            confirmData = viewModel.confirmData.value ?: ""
            mPatternLockView.addPatternLockListener(mPatternAuthListener)
        } else {
            mPatternTitle.text = getText(R.string.fido_authenticator_pattern2)
            binding.regPatternBackgroundTitle.text = getText(R.string.fido_authenticator_pattern4)
            mPatternMessage.text = String.format(getString(R.string.fido_authenticator_pattern_message), getString(R.string.fido_authenticator_auth))

            confirmData = viewModel.confirmData.value ?: ""
            mPatternLockView.addPatternLockListener(mPatternAuthListener)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        binding = DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.content_reg_pattern, container, false)
        val root = binding.root as ViewGroup
        binding.viewmodel = viewModel
        binding.fragment = this
        // The host context must implement LifecycleOwner, otherwise this cast throws a
        // ClassCastException.
        binding.lifecycleOwner = context as LifecycleOwner

        mPatternLockView = binding.patterLockView
        mPatternTitle = binding.patternTitle
        mPatternMessage = binding.patternMessage

        // Sizes and colors are applied only when the fragment has a context; normal and correct
        // states share one color.
        context?.apply {
            mPatternLockView.dotNormalSize = ResourceUtils.getDimensionInPx(this, R.dimen.pattern_lock_dot_size).toInt()
            mPatternLockView.dotSelectedSize = ResourceUtils.getDimensionInPx(this, R.dimen.pattern_lock_dot_selected_size).toInt()
            mPatternLockView.pathWidth = ResourceUtils.getDimensionInPx(this, R.dimen.pattern_lock_path_width).toInt()
            mPatternLockView.normalStateColor = ResourceUtils.getColor(this, R.color.pattern_correct)
            mPatternLockView.correctStateColor = ResourceUtils.getColor(this, R.color.pattern_correct)
            mPatternLockView.wrongStateColor = ResourceUtils.getColor(this, R.color.pattern_wrong)
        }

        mPatternLockView.dotCount = 3
        mPatternLockView.isAspectRatioEnabled = true
        mPatternLockView.aspectRatio = 2
        mPatternLockView.viewMode = 0
        mPatternLockView.dotAnimationDuration = 300
        mPatternLockView.pathEndAnimationDuration = 100
        mPatternLockView.isInStealthMode = false
        mPatternLockView.isTactileFeedbackEnabled = true
        mPatternLockView.isInputEnabled = true
        // While waiting is set, touches are reported as consumed so a new drawing cannot start
        // during a pending delay; otherwise false is returned.
        mPatternLockView.onTouchListener = object : View.OnTouchListener {
            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(v: View?, event: MotionEvent?): Boolean  {
                if(waiting)
                    return true

                return false
            }
        }

        mPatternLockView.clearPattern()

        return root
    }

    /**
     * update() runs here only when the "update" argument is true; otherwise no listener is
     * attached until someone calls update().
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if(arguments?.getBoolean("update") == true) {
            update()
        }
    }

    /**
     * Takes a View so it can serve as a click handler; it hides the pattern UI and reports
     * USER_CANCEL through the error alert.
     */
    fun onCancel(view: View) {
        binding.regPatternForeground.visibility = View.GONE
        binding.patternTopClose.visibility = View.GONE

        showErrorAlert(viewModel.type.value, FIDO_AUTHENTICATOR.PATTERN, FidoError.USER_CANCEL, viewModel.handler)
    }

    /**
     * Passed to check as its show callback; it hides the pattern UI before showing the progress
     * view.
     */
    fun showProgress() {
        binding.regPatternForeground.visibility = View.GONE
        binding.patternTopClose.visibility = View.GONE
        binding.patternProgress.visibility = View.VISIBLE
    }

    /**
     * Hides only the progress view; the pattern UI stays hidden until update() makes it visible
     * again.
     */
    fun hideProgress() {
        binding.patternProgress.visibility = View.GONE
    }
}
