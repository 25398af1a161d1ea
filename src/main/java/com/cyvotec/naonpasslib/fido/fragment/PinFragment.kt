/*
 * Runs a six-digit PIN keypad for the PASSCODE authenticator, with two flows: set a new PIN by
 * entering it twice, or enter a PIN that is checked against a stored hash. update() resets the
 * entries, dots and error count and picks the starting Mode from viewModel.type. Each keypad tap
 * goes through onClick to addPassword or removePassword, which edit the buffer that belongs to
 * lockMode and redraw the dot images. When the sixth digit arrives, waiting blocks further taps
 * while a delayed step either advances the mode, hands the PIN to check(), or shakes the dots and
 * counts a failure. After AUTH_CHECKCOUNT failures, or on cancel, the keypad is hidden and
 * showErrorAlert reports the error.
 */
package com.cyvotec.naonpasslib.fido.fragment

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.LifecycleOwner
import com.cyvotec.naonpasslib.R
import com.cyvotec.naonpasslib.databinding.ContentRegPinBinding
import com.cyvotec.naonpasslib.fido.FidoCertificate
import com.cyvotec.naonpasslib.fido.common.NAFidoLog
import com.cyvotec.naonpasslib.fido.datastore.FIDO_AUTHENTICATOR
import com.cyvotec.naonpasslib.fido.datastore.FidoError

/**
 * The PIN state lives in the fields below and is shared by the tap handlers, the handler callbacks
 * and update(), all on the main thread.
 */
class PinFragment : FidoFragment("PinFragment") {

    //========================================================================================
    // field
    //========================================================================================
    private lateinit var binding: ContentRegPinBinding
    /**
     * Number of mismatches that end the flow with FidoError.PIN_AUTH_COUNT; it is also shown as
     * the denominator of the error counter, as in "1/5".
     */
    internal val AUTH_CHECKCOUNT = 5
    private val PASSWORD_COUNT = 6             //입력할 비밀번호 자리수
    /**
     * One dot per digit: entering digit n marks index n - 1 with num_point, and removing it
     * restores num_line.
     */
    private val mPasswordImage =
        arrayOfNulls<ImageView>(PASSWORD_COUNT)      // 비밀번호 자리수 만큼 selector를 가지고 있는다.
    private val mDialImage =
        arrayOfNulls<ImageView>(12)     // 화면에 사용되는 다이얼 버튼은 12개이다.
    private lateinit var mTilte: TextView
    private lateinit var mMessage: TextView
    var firstPinInput = StringBuilder()        // 비밀번호1을 저장한다.
    var confirmPinInput = StringBuilder()      // 비밀번호2를 저장한다.
    /**
     * Selects which buffer a digit goes into and what the delayed step does once six digits are
     * in.
     */
    var lockMode = Mode.INIT1                  // 현재 비밀번호 입력 단계를 나타낸다.
    private val handler = Handler()           // ui 처리를 위한 핸들러
    var count = 0                              // 비밀번호 오입력 카운터
    /**
     * Set from the sixth digit until the delayed step finishes, so onClick drops taps and no
     * seventh digit can reach the buffer or index past the six dots.
     */
    private var waiting = false                // 비밀번호 확인중 인가
    /**
     * Filled by update() for every non-zero type; in CONFIRM the hash of the entered PIN must
     * equal this value.
     */
    private var confirmData = ""               // 확인용 비밀번호 해시

    enum class Mode {
        INIT1,
        INIT2,
        CONFIRM,
        CHANGE_PASSWORD1,
        CHANGE_PASSWORD2
    }

    /**
     * Appends one digit to the active buffer and marks its dot; updateView runs on every digit, so
     * any error message shown earlier is replaced by the normal prompt.
     */
    private fun addPassword(buf: String) {
        val length: Int
        NAFidoLog.logT("PinFragment addPassword()")
        when (lockMode) {
            Mode.INIT1, Mode.CHANGE_PASSWORD1 ->{
                NAFidoLog.log(">>> INIT1, CHANGE_PASSWORD1")
                // 일치 확인
                firstPinInput.append(buf)
                length = firstPinInput.length

                if (length > 0) {
                    updateView()
                    mPasswordImage[length - 1]?.setImageResource(R.drawable.num_point)
                }
                NAFidoLog.log(">>> firstPinInput = ${"*".repeat(firstPinInput.length)}")
                if (length >= PASSWORD_COUNT) {
                    waiting = true
                    // The 500 ms pause lets the sixth dot stay visible before the dots are cleared
                    // for the second entry; any mode other than INIT1 here can only be
                    // CHANGE_PASSWORD1, which moves to CHANGE_PASSWORD2.
                    handler.postDelayed({
                        if (lockMode == Mode.INIT1) {
                            lockMode = Mode.INIT2
                        } else {
                            lockMode = Mode.CHANGE_PASSWORD2
                        }
                        clearPasswordImage()
                        updateView()
                        waiting = false
                    }, 500)
                }
            }
            Mode.INIT2, Mode.CHANGE_PASSWORD2 ->{
                NAFidoLog.log(">>> INIT2, CHANGE_PASSWORD2")
                // 일치 확인
                confirmPinInput.append(buf)
                length = confirmPinInput.length

                if (length > 0) {
                    updateView()
                    mPasswordImage[length - 1]?.setImageResource(R.drawable.num_point)
                }
                NAFidoLog.log(">>> confirmPinInput = ${"*".repeat(confirmPinInput.length)}")
                if (length >= PASSWORD_COUNT) {
                    waiting = true
                    handler.postDelayed({
                        val firstPin = firstPinInput.toString()
                        val confirmPin = confirmPinInput.toString()
                        // Both entries are compared as plain strings; the empty check means an
                        // INIT2 entry with no first PIN is never accepted.
                        if (firstPin.length == 0 || firstPin != confirmPin) {
                            // Password mismatch
                            val buffer = getString(R.string.fido_pin_mismatch_password_message2) + "\n" + "(" + getString(R.string.fido_error_count) + " " + (count + 1) + "/" + AUTH_CHECKCOUNT + ")"
                            // The message above uses count + 1 before this increment, so the first
                            // mismatch reads 1/5 and leaves count at 1; the fifth makes it 5 and
                            // triggers the alert in the callback.
                            count++
                            // Message 내용 변경
                            mMessage.text = buffer
                            // Shake 애니메이션을 실행한다.
                            shakePasswordImage(Runnable {
                                // Runs after the shake ends: both buffers are thrown away and the
                                // flow goes back to the first entry, so the user must type the new
                                // PIN twice again.
                                lockMode = if (lockMode == Mode.INIT2)  Mode.INIT1
                                    else Mode.CHANGE_PASSWORD1
                                firstPinInput = StringBuilder()
                                confirmPinInput = StringBuilder()
                                clearPasswordImage()
                                waiting = false
                                // After AUTH_CHECKCOUNT failures the input area and close button
                                // are hidden and the flow ends with PIN_AUTH_COUNT. Only update()
                                // resets count.
                                if (count >= AUTH_CHECKCOUNT) {
                                    binding.regPinForeground.visibility = View.GONE
                                    binding.pinTopClose.visibility = View.GONE
                                    showErrorAlert(
                                        this, viewModel.type.value, FIDO_AUTHENTICATOR.PASSCODE, FidoError.PIN_AUTH_COUNT, viewModel.handler )
                            }
                        })
                    } else {
                            // Only the hash of the matched PIN is put into the authenticator's
                            // data before it is passed to check().
                            val authenticator = FIDO_AUTHENTICATOR.PASSCODE
                            authenticator.data = FidoCertificate.hash(confirmPin)
                            // check() runs about 1.5 s after the sixth digit (500 ms here plus
                            // 1000 ms); a null type is sent as 0, and waiting stays true until
                            // check() returns.
                            viewModel.handler.postDelayed(Runnable { check(this@PinFragment::showProgress, this@PinFragment::hideProgress, viewModel.type.value ?: 0, authenticator)
                                waiting = false
                            }, 1000)
                        }
                    }, 500)
                }
            }
            // Unlike the two-step flow, the comparison happens right away, with no 500 ms delay
            // and no second entry.
            Mode.CONFIRM ->{
            NAFidoLog.log(">>> CONFIRM1")
            // 일치 확인
            firstPinInput.append(buf)
            length = firstPinInput.length

            if (length > 0) {
                updateView()
                mPasswordImage[length - 1]?.setImageResource(R.drawable.num_point)
            }
            NAFidoLog.log(">>> firstPinInput = ${"*".repeat(firstPinInput.length)}")
            if (length >= PASSWORD_COUNT) {
                waiting = true
                val confirmPin = firstPinInput.toString()
                val hString = FidoCertificate.hash(confirmPin)
                NAFidoLog.log(">>> confirmData = ${if (confirmData.isEmpty()) "" else "***"}")
                // If no stored hash was loaded, confirmData is empty and every entry counts as a
                // mismatch.
                if (confirmData == "" || confirmData != hString) {

                    // Password mismatch
                    var buffer = getString(R.string.fido_pin_mismatch_password_message1)
                    buffer += "\n" + "(" + getString(R.string.fido_error_count) + " " + (count + 1) + "/" + AUTH_CHECKCOUNT + ")"
                    count++
                    // Message 내용 변경
                    mMessage.text = buffer
                    // Shake 애니메이션을 실행한다.
                    shakePasswordImage(Runnable {
                        // Only firstPinInput is used in CONFIRM, so confirmPinInput is left as it is.
                        clearPasswordImage()
                        updateView()
                        // updateView above resets the message to the prompt, so the error text is
                        // set again to stay visible.
                        mMessage.text = buffer
                        firstPinInput = StringBuilder()
                        waiting = false
                        if (count >= AUTH_CHECKCOUNT) {
                            binding.regPinForeground.visibility = View.GONE
                            binding.pinTopClose.visibility = View.GONE
                            showErrorAlert(
                                this, viewModel.type.value, FIDO_AUTHENTICATOR.PASSCODE, FidoError.PIN_AUTH_COUNT, viewModel.handler )
                        }
                    })
                    return
                } else {
                    viewModel.handler.postDelayed(Runnable {
                        // Here PASSCODE is passed without assigning its data in this method,
                        // unlike the registration branch.
                        check(this@PinFragment::showProgress, this@PinFragment::hideProgress, viewModel.type.value ?: 0, FIDO_AUTHENTICATOR.PASSCODE)
                        waiting = false
                    }, 1000)
                }
            }
        }
        }
    }

    /**
     * Resets the six dots only; callers reset firstPinInput and confirmPinInput themselves where
     * needed.
     */
    internal fun clearPasswordImage() {
        // 각각의 비밀번호 이미지들이 출력된 것을 초기화
        for (i in 0 until PASSWORD_COUNT) {
            mPasswordImage[i]?.setImageResource(R.drawable.num_line)
        }
    }

    /**
     * CONFIRM shares firstPinInput with the first-entry modes, so backspace edits that buffer; on
     * an empty buffer nothing changes.
     */
    private fun removePassword() {
        // 마지막으로 입력된 자리를 지운다.
        NAFidoLog.logT("PinFragment removePassword()")
        val len: Int
        when (lockMode) {
            Mode.INIT1, Mode.CHANGE_PASSWORD1, Mode.CONFIRM ->{
                len = firstPinInput.length
                if (len > 0) {
                    firstPinInput.deleteCharAt(len - 1)
                    mPasswordImage[len - 1]?.setImageResource(R.drawable.num_line)
                }
            }
            Mode.INIT2, Mode.CHANGE_PASSWORD2->{
                len = confirmPinInput.length
                NAFidoLog.log(">>> len = $len")
                if (len > 0) {
                    NAFidoLog.log(">>> confirmPinInput = ${"*".repeat(confirmPinInput.length)}")
                    NAFidoLog.log(">>> len = ${len - 1}")
                    confirmPinInput.deleteCharAt(len - 1)
                    mPasswordImage[len - 1]?.setImageResource(R.drawable.num_line)
                }
            }
        }
    }

    /**
     * The runnable is deferred until the shake animation ends, so state is reset only after the
     * shake; waiting stays true during it, so taps are ignored.
     */
    internal fun shakePasswordImage(runnable: Runnable) {
        val shake = AnimationUtils.loadAnimation(context, R.anim.shake)
        shake.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation) {
                runnable.run()
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })

        clearPasswordImage()
        for (i in 0 until PASSWORD_COUNT) {
            mPasswordImage[i]?.startAnimation(shake)
        }
        // Vibrates for 300 ms when the service is available, and is skipped when the fragment has
        // no context.
        val vibrator : Vibrator? = context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
        if(vibrator!=null)
            vibrator.vibrate(300)
    }

    /**
     * The second-entry modes change only the message and keep the title set by the first step.
     */
    private fun updateView() {
        when (lockMode) {
            Mode.INIT1 -> {
                mTilte.setText(R.string.fido_authenticator_pin1)
                mMessage.setText(R.string.fido_pin_input_password_message)
            }
            Mode.INIT2 -> {
                mMessage.setText(R.string.fido_pin_confirm_password_message)
            }
            Mode.CONFIRM -> {
                mTilte.setText(R.string.fido_authenticator_pin2)
                mMessage.setText(R.string.fido_pin_input_password_message)
            }
            Mode.CHANGE_PASSWORD1 -> {
                mTilte.setText(R.string.fido_authenticator_pin1)
                mMessage.setText(R.string.fido_pin_input_password_message)
            }
            Mode.CHANGE_PASSWORD2 -> {
                mMessage.setText(R.string.fido_pin_confirm_password_message)
            }
        }
    }

    /**
     * Hides only the progress indicator; the keypad stays hidden until update() shows it again.
     */
    fun hideProgress() {
        binding.pinProgress.visibility = View.GONE
    }

    /**
     * update() runs here only when the "update" argument is true; otherwise lockMode keeps its
     * initial value INIT1 and confirmData stays empty.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val bundle: Bundle? = this.arguments
        if(bundle!=null) {
            if (bundle.getBoolean("update")) {
                update()
            }
        }
    }

    /**
     * Hides the keypad and close button first, then reports FidoError.USER_CANCEL through the same
     * alert path used for too many failures.
     */
    fun onCancel(view: View) {
        binding.regPinForeground.visibility = View.GONE
        binding.pinTopClose.visibility = View.GONE
        showErrorAlert(
            this, viewModel.type.value, FIDO_AUTHENTICATOR.PASSCODE, FidoError.USER_CANCEL, viewModel.handler )
    }

    /**
     * A tap's tag string is the digit that is appended; lockscreen_num12 acts as backspace, and
     * any other id, including lockscreen_num10, is ignored.
     */
    fun onClick(v: View) {
        if (waiting) {
            NAFidoLog.log(">>> waiting ~~~~")
            return
        }
        val id = v.id
        if (id == R.id.lockscreen_num01 || id == R.id.lockscreen_num02 || id == R.id.lockscreen_num03 || id == R.id.lockscreen_num04 ||
            id == R.id.lockscreen_num05 || id == R.id.lockscreen_num06 || id == R.id.lockscreen_num07 || id == R.id.lockscreen_num08 ||
            id == R.id.lockscreen_num09 || id == R.id.lockscreen_num11) {
            addPassword(v.tag as String)
        } else if (id == R.id.lockscreen_num12) {
            removePassword()
        }
    }

    /**
     * Builds the view from content_reg_pin and gives the binding this fragment and the view model,
     * then caches the title, message, dot and dial views.
     */
    override fun onCreateView( inflater:LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle? ): View {
        NAFidoLog.logT("PinFragment onCreateView()")
        val layoutInflater = LayoutInflater.from(context)
        binding = DataBindingUtil.inflate(layoutInflater, R.layout.content_reg_pin, container, false)
        val view = binding.getRoot() as ViewGroup
        binding.setFragment(this)
        binding.setViewmodel(viewModel)
        // The host context must implement LifecycleOwner, or this cast throws ClassCastException.
        binding.setLifecycleOwner(context as LifecycleOwner)

        mTilte = binding.lockscreenTitle
        mMessage = binding.lockscreenMessage
        // Password Image
        for (i in 0 until PASSWORD_COUNT) {
            // Relies on the ids from lockscreen_pass1 on, and from lockscreen_num01 on, being
            // consecutive integers, so adding i reaches the i-th view.
            val resid = R.id.lockscreen_pass1 + i
            mPasswordImage[i] = view.findViewById(resid)
            mPasswordImage[i]?.setImageResource(R.drawable.num_line)
        }
        // Dial Image
        for (i in 0..11) {
            val resid = R.id.lockscreen_num01 + i
            mDialImage[i] = view.findViewById(resid)
        }
        return view
    }

    /**
     * Hides the keypad and close button while check() is running, so no PIN can be entered.
     */
    fun showProgress() {
        binding.regPinForeground.visibility = View.GONE
        binding.pinTopClose.visibility = View.GONE
        binding.pinProgress.visibility = View.VISIBLE
    }

    /**
     * Shows the keypad again and starts a fresh attempt; it is the only place that clears the
     * failure count.
     */
    override fun update() {
        NAFidoLog.logT("PinFragment update()")
        NAFidoLog.log("type = ${viewModel.type.value}")
        NAFidoLog.log("waiting = $waiting")
        binding.regPinForeground.visibility = View.VISIBLE
        binding.pinTopClose.visibility = View.VISIBLE
        val typ = viewModel.type.value
        // Type 0 starts over at INIT1. Every other type loads confirmData and switches to
        // CONFIRM, where the entry is checked against that stored hash.
        when (typ) {
            // Only type 0 gets the registration titles; confirmData is not reloaded in this
            // branch.
            0 -> {
                mTilte.text = getText(R.string.fido_authenticator_pin1)
                lockMode = Mode.INIT1
                binding.regPinBackgroundTitle.text = getText(R.string.fido_authenticator_pin3)
            }
            1 -> {
                mTilte.text = getText(R.string.fido_authenticator_pin2)
                binding.regPinBackgroundTitle.text = getText(R.string.fido_authenticator_pin4)
                confirmData = viewModel.confirmData.value ?: ""
                lockMode = Mode.CONFIRM
            }

            else -> {
                mTilte.text = getText(R.string.fido_authenticator_pin2)
                binding.regPinBackgroundTitle.text = getText(R.string.fido_authenticator_pin4)
                confirmData = viewModel.confirmData.value ?: ""
                lockMode = Mode.CONFIRM
            }
        }
        // The entries, dots and count are reset.
        clearPasswordImage()
        firstPinInput = StringBuilder()
        confirmPinInput = StringBuilder()
        count = 0
    }

}
