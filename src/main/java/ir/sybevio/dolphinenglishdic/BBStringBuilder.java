/*
 * Builds bracket-style markup such as [tag key="v"]text[/tag] through chained calls. Open tags sit
 * on a stack. The opening bracket of the top tag is written lazily, on the next tag, text or
 * endTag call, so addProperty calls made in between can still attach attributes.
 */
package ir.sybevio.dolphinenglishdic;

import java.util.Stack;

public class BBStringBuilder {

    public static BBStringBuilder builder() {
        return new BBStringBuilder();
    }

    private final String newLine = "\n";
    private Stack<String> tags;
    private StringBuilder full;
    private StringBuilder properties;
    private boolean tagStarted;

    public BBStringBuilder() {
        tags = new Stack<>();
        full = new StringBuilder();
        tagStarted = false;
    }

    /**
     * The pending parent opening is written first, so tag("a").tag("b") yields [a][b].
     */
    public BBStringBuilder tag(String title) {
        finishTagStart();
        tags.push(title);
        tagStarted = false;
        properties = null;
        return this;
    }

    private void finishTagStart() {
        if (!tagStarted && !tags.empty()) {
            full.append("[").append(tags.peek());
            if (properties != null && properties.length() > 0)
                full.append(" ").append(properties);
            full.append("]");
            properties = null;
            tagStarted = true;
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
     * A tag with no text still yields [x][/x]; on an empty stack nothing is appended.
     */
    public BBStringBuilder endTag() {
        finishTagStart();
        if (!tags.empty())
            full.append("[/").append(tags.pop()).append("]");
        return this;
    }

    public BBStringBuilder addProperty(String property, String value) {
        // Once the opening bracket is written, properties are dropped silently:
        // tag("w").text("x").addProperty("b","1") adds nothing.
        if (!tagStarted) {
            if (properties == null)
                properties = new StringBuilder();
            if (properties.length() > 0)
                properties.append(" ");
            properties.append(property).append("=\"").append(value).append("\"");
        }
        return this;
    }

    @Override
    public String toString() {
        return full.toString();
    }
}
