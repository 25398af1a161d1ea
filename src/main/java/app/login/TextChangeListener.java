/*
 * CEditText clear listener that stores its owning LoginFragment and an index.
 */
package app.login;

import com.cyvotec.gwoneui.components.CEditText;

public final class TextChangeListener implements CEditText.ClearListener {
	public final LoginFragment owner;
	public final int index;

	public TextChangeListener(LoginFragment parent, int index) {
		this.owner = parent;
		this.index = index;
	}
}
