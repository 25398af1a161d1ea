/*
 * Holds an integer index given at construction and a TextView that starts out null.
 */
package app.login

import android.widget.TextView

class IndexedTextView {
    var index = 0
    var textView: TextView? = null

    constructor(index: Int) {
        this.index = index
    }
}
