/*
 * Builds BBCode-style markup step by step. tag pushes a name, and properties collect until the
 * opening tag is written. The next text, tag or endTag call writes it as [name props], and endTag
 * then closes the innermost open tag.
 */
package ir.sybevio.inside.sharedlibs;

import java.util.Stack;

public class BBStringBuilder {

	private Stack<String> tags = new Stack<>();
	private StringBuilder properties;
	private static final String newLine = "\n";
	private StringBuilder full = new StringBuilder();
	/**
	 * Becomes true once the top tag's opening bracket is written. addProperty is ignored from then
	 * on, so properties must come before any text or child tag.
	 */
	private boolean tagStarted = false;

	public static BBStringBuilder builder() {
		return new BBStringBuilder();
	}

	public BBStringBuilder tag(String tagName) {
		finishTagStart();

		tags.push(tagName);

		tagStarted = false;
		properties = null;

		return this;
	}

	private void finishTagStart() {
		if (!tagStarted) {
			if (!tags.empty()) {
				// For example, tag("url").addProperty("href","x").text("go").endTag() gives [url
				// href="x"]go[/url].
				full.append("[").append(tags.peek());
				if (properties != null && properties.length() > 0)
					full.append(" ").append(properties);
				full.append("]");
				properties = null;
				tagStarted = true;
			}
		}
	}

	public BBStringBuilder text(String text) {
		finishTagStart();
		if (text == null)
			text = "";
		full.append(text);
		return this;
	}

	public BBStringBuilder newLine() {
		return text(newLine);
	}

	/**
	 * When no tag is open, endTag writes nothing.
	 */
	public BBStringBuilder endTag() {
		finishTagStart();
		if (!tags.empty()) {
			full.append("[/").append(tags.pop()).append("]");
		}
		return this;
	}

	public BBStringBuilder addProperty(String name, String value) {
		if (!tagStarted) {
			if (properties == null) {
				properties = new StringBuilder();
			}
			if (properties.length() > 0) {
				properties.append(" ");
			}
			properties.append(name).append("=\"").append(value).append("\"");
		}
		return this;
	}

	@Override
	public String toString() {
		return full.toString();
	}
}
