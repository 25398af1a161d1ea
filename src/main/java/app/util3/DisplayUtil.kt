/*
 * Converts dp to pixels and picks text sizes by screen density. getTextSizes reads the display's
 * densityDpi, starts both sizes at the 14dp dimension, overrides them for a set of exact
 * densities, and returns them in a TextSizes holder. In every branch, primary and secondary get
 * the same value.
 */
package app.util3

import android.app.Activity
import android.content.Context
import android.util.DisplayMetrics
import android.util.Log
import com.honorscredit.groupware.R

object DisplayUtil {
    fun dpToPx(context: Context, dp: Int): Int {
        val density = context.resources.displayMetrics.density
        // Adding 0.5 before truncating rounds to the nearest pixel for non-negative results: dp 3
        // at density 2.625 gives 7.875 + 0.5 = 8.375, so 8 px.
        return (dp.toFloat()*density+0.5f).toInt()
    }

    fun getTextSizes(activity: Activity): DisplayUtil.TextSizes {
        var pxPrimaryTextSize = 0.0F
        var pxSecondaryTextSize = 0.0F
        val displayMetrics = DisplayMetrics()
        // The fresh DisplayMetrics is filled from the default display, and only its densityDpi is
        // read. The 0f starting values above are always replaced on the next two lines.
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics)
        // getDimension already returns pixels scaled for the device, so these values go into
        // TextSizes without further conversion. These 14dp defaults stand for DENSITY_LOW and for
        // any density that no branch below matches.
        pxPrimaryTextSize = activity.getResources().getDimension(R.dimen.txtsize_14dp)
        pxSecondaryTextSize = activity.getResources().getDimension(R.dimen.txtsize_14dp)
        val density = displayMetrics.densityDpi


        // Each branch tests densityDpi for exact equality, so a density between buckets keeps the
        // 14dp default. Medium uses 20dp, xhigh 16dp and high 14dp, while tv, 420, xxhigh, 560 and
        // the literal 640 all use 18dp.
        if(density == DisplayMetrics.DENSITY_LOW){
            Log.d("DisplayUtil", "DisplayMetrics.DENSITY_LOW : "+ density)
            
        }else if(density == DisplayMetrics.DENSITY_MEDIUM){
            Log.d("DisplayUtil", "DisplayMetrics.DENSITY_MEDIUM : "+ density)
            
            pxPrimaryTextSize = activity.getResources().getDimension(R.dimen.txtsize_20dp)
            pxSecondaryTextSize = activity.getResources().getDimension(R.dimen.txtsize_20dp)
        }else if(density == DisplayMetrics.DENSITY_XHIGH){
            Log.d("DisplayUtil", "DisplayMetrics.DENSITY_HIGH : "+ density)
            
            pxPrimaryTextSize = activity.getResources().getDimension(R.dimen.txtsize_16dp)
            pxSecondaryTextSize = activity.getResources().getDimension(R.dimen.txtsize_16dp)
        }else if(density == DisplayMetrics.DENSITY_HIGH){
            Log.d("DisplayUtil", "DisplayMetrics.DENSITY_HIGH : "+ density)
            
            pxPrimaryTextSize = activity.getResources().getDimension(R.dimen.txtsize_14dp)
            pxSecondaryTextSize = activity.getResources().getDimension(R.dimen.txtsize_14dp)
        }else if(density == DisplayMetrics.DENSITY_TV){
            Log.d("DisplayUtil", "DisplayMetrics.DENSITY_TV : "+ density)
            
            pxPrimaryTextSize = activity.getResources().getDimension(R.dimen.txtsize_18dp)
            pxSecondaryTextSize = activity.getResources().getDimension(R.dimen.txtsize_18dp)
                    
        }else if(density == DisplayMetrics.DENSITY_420){
            Log.d("DisplayUtil", "DisplayMetrics.DENSITY_XXHIGH : "+ density)
            pxPrimaryTextSize = activity.getResources().getDimension(R.dimen.txtsize_18dp)
            pxSecondaryTextSize = activity.getResources().getDimension(R.dimen.txtsize_18dp)
        }else if(density == DisplayMetrics.DENSITY_XXHIGH){
            Log.d("DisplayUtil", "DisplayMetrics.DENSITY_XXHIGH : "+ density)
            pxPrimaryTextSize = activity.getResources().getDimension(R.dimen.txtsize_18dp)
            pxSecondaryTextSize = activity.getResources().getDimension(R.dimen.txtsize_18dp)
        }else if(density == DisplayMetrics.DENSITY_560 || density == 640  ){
            Log.d("DisplayUtil", "DisplayMetrics.DENSITY_XXHIGH : "+ density)
            pxPrimaryTextSize = activity.getResources().getDimension(R.dimen.txtsize_18dp)
            pxSecondaryTextSize = activity.getResources().getDimension(R.dimen.txtsize_18dp)
        }

        val textSizes : TextSizes = TextSizes();
        textSizes.setPrimarySize(pxPrimaryTextSize)
        textSizes.setSecondarySize(pxSecondaryTextSize );
        return textSizes
    }

    /**
     * Holder for the two px sizes. Both read 0 until set.
     */
    // One text size the settings screen picks by density
    class TextSizeHolder {
        /**
         * Starts at 0f until a caller assigns it.
         */
        var textSize: Float = 0f
    }

    /**
     * getTextSizes fills both values through the setters before returning the holder, so callers
     * see the sizes chosen for the density.
     */
    class TextSizes {
        private var primarySize: Float = 0.toFloat()
        private var secondarySize: Float = 0.toFloat()

        fun getSecondarySize(): Float {
            return secondarySize
        }

        fun getPrimarySize(): Float {
            return primarySize
        }

        fun setSecondarySize(size: Float) {
            this.secondarySize = size
        }

        fun setPrimarySize(size: Float) {
            this.primarySize = size
        }
    }
}
