/*
 * Mutable holder for a single string value, which starts out null.
 */
package app.webview;

public class ValueHolder {
	private String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
