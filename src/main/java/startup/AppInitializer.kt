package startup

import android.app.Application
import android.graphics.Color
import com.cyvotec.gwoneui.datastore.NADataStore
import com.cyvotec.gwoneui.datastore.NASkinColor

/**
 * Process start-up work run by the Application: fills the skin colour list that the skin screens
 * read by index.
 */
class AppInitializer private constructor() {
    lateinit var application: Application
        private set

    fun init(app: Application) {
        application = app
        val skinColors = NADataStore.skinColorList
        skinColors.clear()
        for (i in 0 until SKIN_COLOR_COUNT) {
            val id = app.resources.getIdentifier(String.format("skin_color_%02d", i), "color", app.packageName)
            val value = if (id != 0) app.resources.getColor(id, null) else Color.BLACK
            val skin = NASkinColor()
            skin.integerColor = value
            skin.hexColor = String.format("#%06X", 0xFFFFFF and value)
            skinColors.add(skin)
        }
    }

    /**
     * Index as in the skin list (0..13).
     */
    fun getSkinColor(index: Int): Int = NADataStore.findSkinColor(index).integerColor

    companion object {
        const val SKIN_COLOR_COUNT = 14

        private val instance = AppInitializer()

        @JvmStatic
        fun getInstance(): AppInitializer = instance
    }
}
