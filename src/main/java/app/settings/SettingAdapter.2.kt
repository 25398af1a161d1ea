package app.settings

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.honorscredit.groupware.R

/**
 * One row per FidoLoginState. Its resultCode picks both the layout and which fields are bound.
 */
class SettingAdapter(context: Context?, private val items: ArrayList<FidoLoginState>) : BaseAdapter() {
    
    // 이 listener는 item을 클릭 했을시에 부른다.
    private var itemClickListener: View.OnClickListener? = null
    
    /**
     * Null when no context is given; getView then returns null for every row.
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
    
    /**
     * Same code that getView uses to choose the layout.
     */
    override fun getItemViewType(position: Int): Int {
        val loginState = items[position]
        return loginState.resultCode
    }

    /**
     * convertView is not reused. Every call inflates a new row, so no state carries over from an
     * earlier row.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        val loginState = items[position]
        val getItemViewType = loginState.resultCode
        
        // A code not listed below leaves the id at 0, and inflating that id fails.
        var layoutId = 0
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
            // Codes 11 and 13 share a layout. Code 12 has its own layout but is bound the same way
            // as 11.
            11, 13 -> layoutId = R.layout.list_item_setting_normal_bio
            12 -> layoutId = R.layout.list_item_setting_normal_upload
            else -> {
            }
        }
        
        val itemView = inflater?.inflate(layoutId, parent, false) ?: return null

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
                
                if (!TextUtils.isEmpty(loginState.message)) {
                    subtitleText?.text = loginState.message
                    subtitleText?.visibility = View.VISIBLE
                } else {
                    subtitleText?.visibility = View.GONE
                }
                
                // Only types 1 to 4 get the click listener. The tag is the list position that
                // SyncSettingsFragment.onClick parses back.
                itemView.setOnClickListener(itemClickListener)
                itemView.tag = position
            }
            
            // 라디오버튼
            2 -> {
                val titleText = itemView.findViewById<TextView>(R.id.txt_title)
                val radioButton = itemView.findViewById<Button>(R.id.btn_radio)
                titleText?.text = loginState.userId
                
                radioButton?.setOnClickListener(itemClickListener)
                // isLoggedIn is shown through the button's selected state.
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
            
            11, 12 -> {
                val titleText = itemView.findViewById<TextView>(R.id.txt_title)
                val imgIcon = itemView.findViewById<ImageView>(R.id.img_icon)
                val topLine = itemView.findViewById<View>(R.id.top_line)
                val bottomLine = itemView.findViewById<View>(R.id.bottom_line)
                
                titleText?.text = loginState.userId
                // statusCode is used here as a drawable resource id.
                imgIcon?.setImageResource(loginState.statusCode)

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
            
            // Blank row in the same layout as 11. The text is cleared, and setImageResource(0)
            // leaves no image.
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
