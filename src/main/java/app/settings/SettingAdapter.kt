/*
 * Supplies rows for a settings list from either SettingItem entries or FidoLoginState entries.
 * When built with states, a StateRows adapter is created, and every count, item, view type and
 * view call goes to it while the SettingItem list stays empty. Otherwise rows come from the
 * SettingItem list, and each item's type picks a layout and how that layout is bound. Each getView
 * call inflates a fresh row, clears the row's old listeners, fills its views and then attaches the
 * listeners held in this adapter, so those listeners must be set before the list draws its rows.
 * Views that fire listeners carry a tag, either the item's tag or its position, so one shared
 * listener can tell the rows apart.
 */
package app.settings

import android.content.Context
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import app.push.PushScheduler
import com.honorscredit.groupware.R
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.datastore.SettingItemType

/** The settings screens that build their rows from SettingItem know this adapter by this name. */
typealias SettingsListAdapter = SettingAdapter

/**
 * Keeps the caller's SettingItem list as given; the context is used only to obtain a
 * LayoutInflater.
 */
class SettingAdapter(context: Context?, private val items: ArrayList<SettingItem>) : BaseAdapter() {
    // Rows given as FidoLoginState (login method popup, sync settings, upload menu) are drawn by
    // StateRows, which this adapter hands every call to.
    private var stateRows: StateRows? = null

    /**
     * Passes an empty SettingItem list, so every row then comes from StateRows.
     */
    constructor(context: Context?, states: List<FidoLoginState>) : this(context, ArrayList<SettingItem>()) {
        stateRows = StateRows(context, states)
    }

    private var inflater: LayoutInflater? = null

    /**
     * The setters are renamed for the JVM because their default names would clash with the
     * explicit setCheckedChangeListener, setItemClickListener and setTouchListener functions
     * below.
     */
    @set:JvmName("assignCheckedChangeListener") var checkedChangeListener: CompoundButton.OnCheckedChangeListener? = null      // 스위치 값이 변해서 호출하는 리스너
    @set:JvmName("assignItemClickListener") var itemClickListener: View.OnClickListener? = null                  // 리스트 아이템 클릭시 호출되는 리스너
    @set:JvmName("assignTouchListener") var touchListener: View.OnTouchListener? = null                      // TouchEvent 리스너

    init {
        // A null context, or a service that is not a LayoutInflater, leaves inflater null; getView
        // then returns null for every SettingItem row.
        inflater = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater
    }

    fun setCheckedChangeListener(l: CompoundButton.OnCheckedChangeListener?) {
        checkedChangeListener = l
    }

    fun setItemClickListener(l: View.OnClickListener?) {
        itemClickListener = l
        // Only this setter forwards the click listener to StateRows. Assigning the
        // itemClickListener property directly leaves StateRows without it, and the checked-change
        // and touch listeners never reach StateRows.
        stateRows?.setItemClickListener(l)
    }

    fun setTouchListener(l: View.OnTouchListener?) {
        touchListener = l
    }

    override fun getCount(): Int {
        // A non-null stateRows means the states constructor was used, so this override and the
        // ones below return its answer instead of reading items.
        stateRows?.let { return it.count }
        return items.size
    }

    override fun getItem(position: Int): Any {
        stateRows?.let { return it.getItem(position) }
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        // Positions double as ids, so an id changes when rows move.
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        stateRows?.let { return it.getItemViewType(position) }
        // The view type is the item's tag, which is the id given to SettingItem.
        return items[position].tag
    }

    /**
     * convertView is not reused: a new row is inflated on every call. The first when picks the
     * layout and the second binds it.
     */
    override fun getView(position: Int, _convertView: View?, parent: ViewGroup): View? {
        stateRows?.let { return it.getView(position, _convertView, parent) }
        val options = items[position]
        // The single-text layout serves default_ and every type the when below does not name.
        var resLid = R.layout.list_item_setting_normal_single_text
        when(options.type){
            SettingItemType.button -> resLid = R.layout.list_item_setting_normal_single_text_navi
            SettingItemType.switch_ -> resLid = R.layout.list_item_setting_switch
            SettingItemType.checkBox -> resLid = R.layout.list_item_setting_btn_checkbox
            SettingItemType.textFiled -> resLid = R.layout.list_item_setting_textfield
            SettingItemType.radio -> resLid = R.layout.list_item_setting_btn_radio
            SettingItemType.textField_radio -> resLid = R.layout.list_item_setting_btn_radio_textfield
            // For custom rows the payload must be an Int layout resource id; any other payload
            // makes this cast throw ClassCastException.
            SettingItemType.custom -> resLid = options.payload as Int
            else -> {}
        }
        // With a null inflater this is null, every lookup below yields null through the safe
        // calls, and null is returned.
        val convertView = inflater?.inflate(resLid, parent, false)
        // Each lookup returns null when the chosen layout lacks that id, so every use below is
        // null-safe and a layout needs only the views its type binds.
        val itemSwitch = convertView?.findViewById<Switch>(R.id.item_setting_switch)
        val itemTitle = convertView?.findViewById<TextView>(R.id.item_setting_title)
        val itemSubTitle = convertView?.findViewById<TextView>(R.id.item_setting_subtitle)
        val itemNavi = convertView?.findViewById<ImageView>(R.id.item_setting_navi)
        val itemList2Layout = convertView?.findViewById<LinearLayout>(R.id.layout_2)
        val itemValue = convertView?.findViewById<TextView>(R.id.item_setting_value)
        val checkboxBtn = convertView?.findViewById<Button>(R.id.item_setting_btn_checkbox)
        val editText = convertView?.findViewById<EditText>(R.id.item_setting_edittext)

        // 초기화 함수로 뺄 수 없을까
        itemSubTitle?.visibility = View.GONE
        // Listeners are cleared first so that only the ones bound for this item's type stay
        // attached; the subtitle is hidden too, so only switch rows with a subtitle show it.
        itemSwitch?.setOnCheckedChangeListener(null)
        itemSwitch?.setOnTouchListener(null)
        itemValue?.setOnClickListener(null)
        itemNavi?.setOnClickListener(null)
        checkboxBtn?.setOnClickListener(null)

        when(options.type){
            SettingItemType.default_ -> {
                itemTitle?.text = options.title
                itemValue?.text = options.value
                // The second line shows only when value is non-empty; a value of "" hides it.
                itemList2Layout?.visibility = if(options.value.isNotEmpty()) View.VISIBLE else View.GONE
            }
            SettingItemType.button -> {
                itemTitle?.text = options.title
                itemValue?.text = options.value
                // The item's tag is copied to both views so the shared click listener can read
                // view.tag to tell which row was tapped.
                itemValue?.tag = options.tag
                itemNavi?.tag = options.tag
                itemValue?.setOnClickListener(itemClickListener)
                itemNavi?.setOnClickListener(itemClickListener)
            }
            SettingItemType.switch_ -> {
                itemTitle?.text = options.title
                // A blank subtitle leaves the view GONE, as it was set above.
                if(options.subTitle.length > 0){
                    itemSubTitle?.text = options.subTitle
                    itemSubTitle?.visibility = View.VISIBLE
                }
                // The checked state is set before the listener is attached, so binding the initial
                // value does not call checkedChangeListener.
                itemSwitch?.isChecked = options.isChecked
                itemSwitch?.tag = options.tag
                itemSwitch?.setOnCheckedChangeListener(checkedChangeListener)
                itemSwitch?.setOnTouchListener(touchListener)
            }
            SettingItemType.checkBox -> {
                itemTitle?.text = options.title
                itemValue?.text = options.value
                // The checkbox is a Button whose selected state stands for checked; its clicks go
                // to itemClickListener, not to checkedChangeListener.
                checkboxBtn?.isSelected = options.isChecked
                checkboxBtn?.setOnClickListener(itemClickListener)
                checkboxBtn?.tag = options.tag
            }
            SettingItemType.textFiled -> {
                itemTitle?.text = options.title
                editText?.setText(options.value)
                // Puts the cursor after the text; for a value of "abc" the selection is 3.
                editText?.setSelection(options.value.length)
                // Turning off state saving keeps the EditText from restoring its own saved text
                // over the value bound here.
                editText?.isSaveEnabled = false
                editText?.tag = options.tag
                (options.payload as? TextWatcher)?.also { editText?.addTextChangedListener(it) }
            }
            SettingItemType.radio -> {
                itemTitle?.text = options.title
            }
            SettingItemType.textField_radio -> {
                itemTitle?.text = options.title
                editText?.setText(options.value)
                editText?.tag = options.tag
                (options.payload as? TextWatcher)?.also {
                    // Removing the watcher first keeps the same watcher from being registered
                    // twice on this EditText.
                    editText?.removeTextChangedListener(it)
                    editText?.addTextChangedListener(it)
                }
            }
            SettingItemType.custom -> {
                // Binding depends on which custom layout the payload names; other layout ids get
                // no binding.
                when(options.payload as Int){
                    R.layout.list_item_setting_day -> {
                        val loginData = NAProperties.shared.weekDaySettingData
                        // weekDaySettingData is treated as a bit set, and weekArray supplies one
                        // bit per day, indexed like dayIds.
                        val weekArray = PushScheduler.getWeekBits()

                        // 요일별 체크박스 id는 일요일부터 dayIds 순서로 찾는다
                        val dayButtons = arrayOfNulls<CheckBox?>(7)
                        val dayIds = intArrayOf(R.id.ck_config_push_day0, R.id.ck_config_push_day1, R.id.ck_config_push_day2, R.id.ck_config_push_day3, R.id.ck_config_push_day4, R.id.ck_config_push_day5, R.id.ck_config_push_day6)
                        for(i in dayButtons.indices){
                            dayButtons[i] = convertView?.findViewById(dayIds[i])
                            // A day is checked when its bit is present in the stored value. For
                            // example, with weekArray[i] = 4, a stored 5 gives 4 and checks the
                            // day, while a stored 2 gives 0 and leaves it unchecked. The state is
                            // set before the listener is attached, so binding does not fire it.
                            dayButtons[i]?.isChecked = (weekArray[i] and loginData) >= 1
                            dayButtons[i]?.setOnCheckedChangeListener(checkedChangeListener)
                            // The tag is the checkbox's view id, which the shared checked-change
                            // listener can use to tell the days apart.
                            dayButtons[i]?.tag = dayIds[i]

                        }
                    }
                    R.layout.list_item_setting_time -> {
                        val startTitle = convertView?.findViewById<TextView>(R.id.tv_config_push_start_title)
                        val txtConfigStartTime = convertView?.findViewById<TextView>(R.id.tv_config_push_start_time)
                        val endTitle = convertView?.findViewById<TextView>(R.id.tv_config_push_end_title)
                        val txtConfigEndTime = convertView?.findViewById<TextView>(R.id.tv_config_push_end_time)

                        // Both times are read from NAProperties.shared and shown through
                        // PushScheduler.formatTimeAmPm.
                        txtConfigStartTime?.text = PushScheduler.formatTimeAmPm(NAProperties.shared.startDate)
                        txtConfigEndTime?.text = PushScheduler.formatTimeAmPm(NAProperties.shared.endDate)

                        // The title and the time text of each end open the same itemClickListener;
                        // no tag is set on these four views.
                        startTitle?.setOnClickListener(itemClickListener)
                        txtConfigStartTime?.setOnClickListener(itemClickListener)
                        endTitle?.setOnClickListener(itemClickListener)
                        txtConfigEndTime?.setOnClickListener(itemClickListener)
                    }
                }

            } else -> {}
        }

        // Null when no inflater was obtained.
        return convertView
    }
}

/**
 * Draws FidoLoginState rows and uses resultCode both as the view type and to pick the layout and
 * binding. Fields are reused for display: userId is the title, token the value, message the
 * subtitle, isLoggedIn the selected state and statusCode an icon resource. Clickable views get the
 * row position as tag, so the click listener can look up the state with getItem.
 */
private class StateRows(context: Context?, private val items: List<FidoLoginState>) : BaseAdapter() {
    
    // 이 listener는 item을 클릭 했을시에 부른다.
    private var itemClickListener: View.OnClickListener? = null
    
    /**
     * Null when the context is null or its service is not a LayoutInflater; getView then returns
     * null.
     */
    private val inflater: LayoutInflater? = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater
    
    /**
     * 리스너를 셋팅한다.
     */
    fun setItemClickListener(listener: View.OnClickListener?) {
        itemClickListener = listener
    }
    
    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
    
    override fun getItemViewType(position: Int): Int {
        val loginState = items[position]
        return loginState.resultCode
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        val loginState = items[position]
        val getItemViewType = loginState.resultCode
        
        var layoutId = 0
        // Codes 11 and 13 share the bio layout but are bound differently below; a resultCode
        // without a case leaves layoutId at 0.
        when (getItemViewType) {
            0 -> layoutId = R.layout.list_item_setting_section_header
            1 -> layoutId = R.layout.list_item_setting_normal_text_navi
            2 -> layoutId = R.layout.list_item_setting_btn_radio
            3 -> layoutId = R.layout.list_item_setting_btn_radio_textfield
            4 -> layoutId = R.layout.list_item_setting_btn_checkbox
            5 -> layoutId = R.layout.login_setting_domain_item
            6 -> layoutId = R.layout.login_setting_connect_item
            7 -> layoutId = R.layout.login_setting_languege_item
            10 -> layoutId = R.layout.list_item_setting_section_company_header
            11, 13 -> layoutId = R.layout.list_item_setting_normal_bio
            12 -> layoutId = R.layout.list_item_setting_normal_upload
            else -> {
            }
        }
        
        // Returns null for the row when no inflater is available.
        val itemView = inflater?.inflate(layoutId, parent, false) ?: return null

        // Binds by the same resultCode; a code with no branch here returns the inflated row
        // unfilled.
        when (loginState.resultCode) {
            // 제목행. 비클릭형
            0 -> {
                val headerText = itemView.findViewById<TextView>(R.id.txt_section_header_title)
                headerText?.text = loginState.userId
            }
            
            // 텍스트 네비게이션
            1 -> {
                val titleText = itemView.findViewById<TextView>(R.id.item_setting_title)
                val valueText = itemView.findViewById<TextView>(R.id.item_setting_value)
                val subtitleText = itemView.findViewById<TextView>(R.id.item_setting_subtitle)
                
                titleText?.text = loginState.userId
                valueText?.text = loginState.token
                
                // TextUtils.isEmpty treats null and "" alike, so either one hides the subtitle.
                if (!TextUtils.isEmpty(loginState.message)) {
                    subtitleText?.text = loginState.message
                    subtitleText?.visibility = View.VISIBLE
                } else {
                    subtitleText?.visibility = View.GONE
                }
                
                itemView.setOnClickListener(itemClickListener)
                // The position tag lets the click listener find the state with getItem.
                itemView.tag = position
            }
            
            // 라디오버튼
            2 -> {
                val titleText = itemView.findViewById<TextView>(R.id.txt_title)
                val radioButton = itemView.findViewById<Button>(R.id.btn_radio)
                titleText?.text = loginState.userId
                
                radioButton?.setOnClickListener(itemClickListener)
                // The radio's selected state mirrors isLoggedIn.
                radioButton?.isSelected = loginState.isLoggedIn
                radioButton?.tag = position
            }
            
            // edittext 를 가진 라디오버튼
            3 -> {
                val titleText = itemView.findViewById<TextView>(R.id.txt_title)
                val radioButton = itemView.findViewById<Button>(R.id.btn_radio)
                val editText = itemView.findViewById<EditText>(R.id.edittext)
                titleText?.text = loginState.userId
                
                radioButton?.setOnClickListener(itemClickListener)
                radioButton?.isSelected = loginState.isLoggedIn
                radioButton?.tag = position
                
                // editText 에 대한 처리
                if (loginState.isLoggedIn) {
                    // The text field shows only on the selected radio row; INVISIBLE rather than
                    // GONE keeps its space, so the row height stays the same either way.
                    editText?.visibility = View.VISIBLE
                } else {
                    editText?.visibility = View.INVISIBLE
                }
            }
            
            // 체크 박스를 가진 타입
            4 -> {
                val titleText = itemView.findViewById<TextView>(R.id.item_setting_title)
                val valueText = itemView.findViewById<TextView>(R.id.item_setting_value)
                val checkButton = itemView.findViewById<Button>(R.id.item_setting_btn_checkbox)
                
                titleText?.text = loginState.userId
                valueText?.text = loginState.token
                
                // The selected state stands for checked and is set from isLoggedIn; clicks go to
                // the shared click listener with the position as tag.
                checkButton?.isSelected = loginState.isLoggedIn
                checkButton?.setOnClickListener(itemClickListener)
                checkButton?.tag = position
            }
            
            // 도메인 항목
            5 -> {
                val titleText = itemView.findViewById<TextView>(R.id.item_title)
                titleText.text = loginState.userId
            }
            
            // 연결 항목
            6 -> {
                val titleText = itemView.findViewById<TextView>(R.id.item_title)
                titleText?.text = loginState.userId
            }
            
            // 언어 항목
            7 -> {
                val titleText = itemView.findViewById<TextView>(R.id.item_title)
                titleText?.text = loginState.userId
            }
            
            // 회사 섹션 헤더
            10 -> {
                val headerText = itemView.findViewById<TextView>(R.id.txt_section_header_title)
                headerText?.text = loginState.userId
            }
            
            // Rows with codes 11 and 12 bind the same views; statusCode is passed to
            // setImageResource as a drawable resource id.
            11, 12 -> {
                val titleText = itemView.findViewById<TextView>(R.id.txt_title)
                val imgIcon = itemView.findViewById<ImageView>(R.id.img_icon)
                val topLine = itemView.findViewById<View>(R.id.top_line)
                val bottomLine = itemView.findViewById<View>(R.id.bottom_line)
                
                titleText?.text = loginState.userId
                imgIcon?.setImageResource(loginState.statusCode)

                // 첫 항목에만 상단 라인을 보이고, 마지막 항목은 하단 라인을 숨긴다.
                if (position == 0) {
                    topLine?.visibility = View.VISIBLE
                } else {
                    topLine?.visibility = View.GONE
                }

                // For three rows, position 0 shows both lines, position 1 only the bottom line and
                // position 2 neither; a single row shows only the top line.
                if (position == items.size - 1) {
                    bottomLine?.visibility = View.GONE
                } else {
                    bottomLine?.visibility = View.VISIBLE
                }
            }
            
            // Uses the bio layout with an empty title and resource 0, which leaves the icon
            // without a drawable; the separator lines follow the same rule as above.
            13 -> {
                val titleText = itemView.findViewById<TextView>(R.id.txt_title)
                val imgIcon = itemView.findViewById<ImageView>(R.id.img_icon)
                val topLine = itemView.findViewById<View>(R.id.top_line)
                val bottomLine = itemView.findViewById<View>(R.id.bottom_line)
                
                titleText?.text = ""
                imgIcon?.setImageResource(0)

                // 첫 항목에만 상단 라인을 보이고, 마지막 항목은 하단 라인을 숨긴다.
                if (position == 0) {
                    topLine?.visibility = View.VISIBLE
                } else {
                    topLine?.visibility = View.GONE
                }

                if (position == items.size - 1) {
                    bottomLine?.visibility = View.GONE
                } else {
                    bottomLine?.visibility = View.VISIBLE
                }
            }
        }
        
        return itemView
    }
}
