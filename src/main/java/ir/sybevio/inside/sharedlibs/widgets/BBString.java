/*
 * Parses a bracket-tag markup string into a tree of nodes, each holding either plain text or child
 * nodes, along with style and behaviour flags taken from its tag's quoted properties, and turns
 * that tree into styled-text span descriptions. Construction runs parse, which recurses through
 * the constructors, and filterProperties, which moves recognised properties into fields. A caller
 * first runs evaluate on the root with one shared StringBuilder, which records each node's start
 * and end offsets into it, and then calls getSpans, whose spans reuse those offsets. Tree walks
 * find nodes by tag, by identity, or by the editable, droppable and auto-highlight flags.
 */
package ir.sybevio.inside.sharedlibs.widgets;

import android.graphics.Color;
import android.graphics.Typeface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ir.sybevio.inside.sharedlibs.$;
import ir.sybevio.inside.sharedlibs.widgets.spans.Span;
import ir.sybevio.inside.sharedlibs.widgets.spans.SpanAlign;
import ir.sybevio.inside.sharedlibs.widgets.spans.SpanBackground;
import ir.sybevio.inside.sharedlibs.widgets.spans.SpanFixedWidth;
import ir.sybevio.inside.sharedlibs.widgets.spans.SpanForeground;
import ir.sybevio.inside.sharedlibs.widgets.spans.SpanIconTypeface;
import ir.sybevio.inside.sharedlibs.widgets.spans.SpanLead;
import ir.sybevio.inside.sharedlibs.widgets.spans.SpanRelativeSize;
import ir.sybevio.inside.sharedlibs.widgets.spans.SpanStrike;
import ir.sybevio.inside.sharedlibs.widgets.spans.SpanTypefaceStyle;
import ir.sybevio.inside.sharedlibs.widgets.spans.SpanUnderline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings({"WeakerAccess", "BooleanMethodIsAlwaysInverted"})
public class BBString {
    private static final char defaultEditableChar = ' ';
    private static final int defaultEditableWidth = 10;
    private static final String defaultGroup = "1";


    // Alternative one matches an unescaped "[", a tag name in group 1 with no space or "]",
    // optional property text in group 2, and the body in group 3, taken lazily up to the first
    // "[/name]" with the same name through the backreference. Alternative two, group 4, matches a
    // run of text with no "[" except one right after a backslash. For a[b x="1"]c[/b] the matches
    // are "a", then tag b with properties x="1" and body "c". A lone unescaped "[" fits neither,
    // so find skips past it and it is dropped.
    private static final Pattern PATTERN_BBSTRING = Pattern.compile("(?<!\\\\)\\[([^ \\]]*)\\s*([^\\]]*)?\\](.*?)\\[\\/\\1\\]|((?:[^\\[]|(?<=\\\\)\\[)+)", Pattern.DOTALL | Pattern.MULTILINE);
    // Accepts only name="value" pairs whose double-quoted value holds no quote; unquoted pairs are
    // ignored.
    private static final Pattern PATTERN_PROPERTY = Pattern.compile("(\\w*)\\s*=\\s*\"([^\"]*)\"");

    private String tag;
    private PropertiesList properties;
    private ArrayList<BBString> children;
    private String content;
    private String editableText;
    // Zero means the icon character has not been looked up yet; evaluate fills it and
    // iconCharString together.
    private char iconChar;
    private String iconCharString;
    private String iconKey;

    // Offsets into the builder given to the last evaluate call; createSpans uses them, so they
    // mean nothing before evaluate runs.
    private int start, end;

    private Visibility visibility = Visibility.SHOW;
    private String disguiseText = null;
    private boolean underline = false;
    private boolean bold = false;
    private boolean italic = false;
    private Integer background = null;
    private Integer foreground = null;
    private Align align = null;
    // Holds the foreground in effect when the node became HIDDEN, so that SHOW can restore it.
    private Integer lastColor;
    private Integer lead = null;
    private boolean strike = false;
    private String group = defaultGroup;
    private boolean editable = false;
    private String hint = null;
    private Integer autoFrom = null;
    private Integer autoTo = null;
    private boolean droppable = false;
    private String droppableText = null;
    private Integer width = null;
    private Float relativeSize = null;
    private boolean icon = false;

    public Visibility getVisibility() {
        return visibility;
    }

    public void setUnderline(boolean underline) {
        this.underline = underline;
    }

    public boolean isUnderline() {
        return underline;
    }

    private BBString() {
    }

    public BBString(String text) {
        this(text, false);
    }

    // With plainText true the text is stored as content untouched; otherwise it is parsed into
    // children. The properties list is empty here, so no field is changed by filterProperties.
    public BBString(@NonNull String text, boolean plainText) {
        this();

        this.content = null;
        this.children = null;
        this.tag = null;
        this.properties = new PropertiesList();
        filterProperties();


        if (plainText) {
            content = text;
        } else if (!parse(text)) {
            content = "PARSE ERROR!";
        }
    }

    // Used by parse for each tagged match; properties is null when the tag had no property text,
    // and filterProperties skips that case. The body is parsed again, so tags nest to any depth.
    public BBString(String text, String tag, PropertiesList properties) {
        this();

        this.tag = tag;
        this.properties = properties;
        filterProperties();

        this.content = null;
        this.children = null;
        if (!parse(text))
            content = "PARSE ERROR!";
    }

    private boolean parse(String text) {
        if ($.empty(text)) return true;
        children = new ArrayList<>();

        Matcher m = PATTERN_BBSTRING.matcher(text);
        children = new ArrayList<>();

        // Each match is either a plain run (group 4) or a complete tagged element; text fitting
        // neither alternative is never visited.
        while (m.find()) {
            String c;
            // Interpreting plain text
            if ((c = m.group(4)) != null) {
                // Escaped brackets become literal only in plain runs; a tag body keeps its
                // backslashes until its own plain runs are parsed.
                c = removeEscape(c);
                BBString plain = new BBString(c, true);
                if ($.notEmpty(plain.content) || $.notEmpty(plain.tag))
                    children.add(plain);
                continue;
            }

            // Interpreting tagged group
            c = m.group(3);
            if (c == null) c = "";
            String tag = m.group(1);
            // A "?" tag gets a random number as its name, so it is kept as a child and can be
            // found later through getTag; the number is not checked for clashes.
            if ("?".equals(tag)) tag = createRandomID();
            String p = m.group(2);
            PropertiesList properties = null;
            if ($.notEmpty(p)) {
                properties = new PropertiesList();
                Matcher pm = PATTERN_PROPERTY.matcher(p);
                while (pm.find()) {
                    String pname = pm.group(1);
                    String pvalue = pm.group(2);
                    properties.put(pname, pvalue);
                }
            }

            // A child is kept only when its content or tag passes the $.notEmpty check, so empty
            // plain runs are discarded.
            BBString child = new BBString(c, tag, properties);
            if ($.notEmpty(child.content) || $.notEmpty(child.tag))
                children.add(child);
        }

        return true;
    }

    private @Nullable
    String removeEscape(@Nullable String text) {
        if (text == null) return null;
        return text.replace("\\[", "[").replace("\\]", "]");
    }

    private @Nullable
    String getProperty(String key) {
        if (properties == null) return null;
        return properties.get(key);
    }

    // Routing a value through the properties list means it is parsed by the same code as markup,
    // and filterProperties consumes it at once.
    private void setProperty(String name, String value) {
        if (properties == null)
            properties = new PropertiesList();
        properties.put(name, value);
        filterProperties();
    }

    public boolean hasChild() {
        return children != null && children.size() > 0;
    }

    public boolean isPlainText() {
        // Only a leaf holding content counts as plain text; a tagged node whose body was parsed
        // into children is a container.
        return !hasChild() && content != null;
    }

    // The branches are checked in order, so a DISGUISE plain leaf wins over editable, editable
    // over icon, and icon over normal output. An editable or icon node writes a placeholder or a
    // single character instead of its children. A HIDDEN node still writes its text, since hiding
    // is done through colour, while a NONE node writes nothing and so ends with start equal to
    // end.
    public void evaluate(@NonNull StringBuilder sb) {
        if (sb == null)
            return;
        start = sb.length();

        if (isPlainText() && visibility == Visibility.DISGUISE) {
            createDisguiseText();
            sb.append(disguiseText);
        } else if (editable) {
            sb.append(createEditableText());
        } else if (icon) {
            // The icon key is the node's trimmed raw text, looked up once in IconTypeFace and
            // cached for later evaluations.
            if (iconChar == 0) {
                setIconKey();
                iconChar = IconTypeFace.getIconChar(iconKey);
                iconCharString = String.valueOf(iconChar);
            }
            sb.append(iconChar);
        } else if (visibility != Visibility.NONE) {
            if (hasChild()) {
                for (BBString child : children)
                    child.evaluate(sb);
            } else if (content != null)
                sb.append(content);
        }
        end = sb.length();
    }

    // Depth-first and pre-order: the node is tested before its children, and the first match stops
    // the walk.
    public boolean yieldTag(String tag) {
        if ($.notEmpty(this.tag) && this.tag.equals(tag)) {
            return true;
        }
        if (hasChild()) {
            for (BBString child : children) {
                if (child.yieldTag(tag))
                    return true;
            }
        }

        return false;
    }

    // Compares by identity, not content, so it answers whether the given node lies inside this
    // subtree.
    public boolean yield(BBString of) {
        if (this == of)
            return true;

        if (hasChild()) {
            for (BBString child : children) {
                if (child.yield(of))
                    return true;
            }
        }

        return false;
    }

    // Returns the first node in document order whose tag equals the argument, or null; when tags
    // repeat, later nodes are never reached.
    public BBString getByTag(String tag) {
        if ($.notEmpty(this.tag) && this.tag.equals(tag)) {
            return this;
        }

        if (hasChild()) {
            for (BBString child : children) {
                BBString x = child.getByTag(tag);
                if (x != null)
                    return x;
            }
        }
        return null;
    }

    public Integer getAutoHighlightFrom() {
        return autoFrom;
    }

    public Integer getAutoHighlightTo() {
        return autoTo;
    }

    // A node is collected only when both from and to were given as valid integers; children are
    // walked after the node, giving pre-order.
    public void addAutoHighlights(ArrayList<BBString> out) {
        if (autoFrom != null && autoTo != null) {
            out.add(this);
        }
        if (hasChild())
            for (BBString child : children)
                child.addAutoHighlights(out);
    }

    public void getDroppables(@NonNull List<BBString> out) {
        if (this.isDroppable()) {
            out.add(this);
        }
        if (hasChild())
            for (BBString child : children) {
                child.getDroppables(out);
            }
    }

    public void getEditables(@NonNull List<BBString> out) {
        if (this.isEditable()) {
            out.add(this);
        }
        if (hasChild())
            for (BBString child : children) {
                child.getEditables(out);
            }
    }

    public String getTag() {
        return tag;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    // Pre-order: a node's spans come before those of its descendants. evaluate must have run on
    // the root first. The children of a NONE node were not evaluated, so their offsets are stale.
    public void getSpans(ArrayList<Span> out) {
        createSpans(out);
        if (hasChild() && visibility != Visibility.NONE)
            for (BBString child : children) {
                child.getSpans(out);
            }
    }

    private void createSpans(ArrayList<Span> spans) {
        // An empty range, as for a NONE node or one not yet evaluated, produces no spans.
        if (end <= start)
            return;

        // Every span passed with primary false is replaced by its alternate. Only the fixed-width
        // span is added before the flag flips. So on a fixed-width node that span is the alternate
        // and all later spans are primary, while on any other node every span is an alternate.
        boolean asAlternate = true;

        // FixedWidthSpan
        if (this.isFixedWidth()) {
            addSpan(spans, createFixedWidthSpan(), !asAlternate);
            asAlternate = false;
        }

        //LeadingMarginSpan
        addSpan(spans, createLeadingMarginSpan(), !asAlternate);
        //AlignmentSpan
        addSpan(spans, createAlignSpan(), !asAlternate);
        // BackgroundColorSpan
        addSpan(spans, createBackgroundSpan(), !asAlternate);
        // ForegroundColorSpan
        addSpan(spans, createForegroundSpan(), !asAlternate);
        // UnderlineSpan
        addSpan(spans, createUnderlineSpan(), !asAlternate);
        // StrikethroughSpan
        addSpan(spans, createStrikeSpan(), !asAlternate);
        // StyleSpan
        addSpan(spans, createStyleSpan(), !asAlternate);
        // SizeSpan
        addSpan(spans, createSizeSpan(), !asAlternate);
        // SpanIconTypeface
        addSpan(spans, createIconSpan(), !asAlternate);
    }

    private void addSpan(ArrayList<Span> spans, Span span, boolean primary) {
        if (span == null)
            return;
        if (!primary)
            span = span.alternate();
        spans.add(span);
    }

    private Span createBackgroundSpan() {
        return background != null ? new SpanBackground(start, end, background) : null;
    }

    // Icon nodes get no separate foreground span because createIconSpan hands the foreground to
    // the icon span.
    private Span createForegroundSpan() {
        return foreground != null && !icon ? new SpanForeground(start, end, foreground) : null;
    }

    private Span createUnderlineSpan() {
        return underline ? new SpanUnderline(start, end) : null;
    }

    private Span createStrikeSpan() {
        return strike ? new SpanStrike(start, end) : null;
    }

    private Span createSizeSpan() {
        return relativeSize != null ? new SpanRelativeSize(start, end, relativeSize) : null;
    }

    private Span createFixedWidthSpan() {
        return isFixedWidth() ? new SpanFixedWidth(start, end, width) : null;
    }

    private Span createAlignSpan() {
        if (this.align != null) {
            if (this.align == Align.CENTER) {
                return new SpanAlign(Span.Type.CENTER_ALIGN, start, end);
            } else if (this.align == Align.NORMAL) {
                return new SpanAlign(Span.Type.NORMAL_ALIGN, start, end);
            } else if (this.align == Align.OPPOSITE) {
                return new SpanAlign(Span.Type.OPPOSITE_ALIGN, start, end);
            }
        }
        return null;
    }

    // Leading margins below 1 are treated as none.
    private Span createLeadingMarginSpan() {
        return lead != null && lead >= 1 ? new SpanLead(start, end, lead) : null;
    }

    // Bold and italic together yield one BOLD_ITALIC span rather than two.
    private Span createStyleSpan() {
        return (bold || italic) ?
                (bold && italic ? new SpanTypefaceStyle(Span.Type.BOLD_ITALIC, start, end) :
                        (bold ? new SpanTypefaceStyle(Span.Type.BOLD, start, end) :
                                (new SpanTypefaceStyle(Span.Type.ITALIC, start, end)))) : null;
    }

    // A null text is treated as an empty string. A plain leaf takes the text directly. A container
    // with one child passes it down, so with [b][i]old[/i][/b] the leaf under i gets the new text
    // and both tags keep their styles. A container with several children is reparsed, so markup in
    // the text builds new children. A tagged leaf with neither content nor children ignores the
    // call.
    public void replaceContent(@Nullable String text) {
        if (text == null)
            text = "";
        if (isPlainText()) {
            content = text;
        } else if (hasChild()) {
            if (children.size() == 1) {
                BBString child = children.get(0);
                child.replaceContent(text);
            } else {
                children = null;
                parse(text);
            }
        }
    }

    // Uses the iconCharString filled by evaluate, so the span carries the character only after
    // evaluate has run for this node.
    private Span createIconSpan() {
        if (icon) {
            setIconKey();
            if (!$.empty(iconKey)) {
                Typeface iconTypeFace = IconTypeFace.getIconTypeface(iconKey);
                if (iconTypeFace != null)
                    return new SpanIconTypeface(start, end, iconCharString, iconTypeFace, foreground);
            }
        }
        return null;
    }


    // The key is computed once; later changes to the text do not alter it.
    private void setIconKey() {
        if (iconKey == null) {
            String s = getEvaluatedText();
            if (s != null) iconKey = s.trim();
        }
    }


    public String getContent() {
        return content;
    }

    public String getEvaluatedText() {
        StringBuilder sb = new StringBuilder();
        getEvaluatedText(sb);
        return sb.toString();
    }

    // Concatenates the content of every leaf, ignoring visibility, editable and icon handling, so
    // the result can differ from what evaluate writes.
    private void getEvaluatedText(@NonNull StringBuilder sb) {
        if (sb == null)
            return;
        if (hasChild())
            for (BBString child : children) {
                child.getEvaluatedText(sb);
            }
        else if (content != null) {
            sb.append(content);
        }
    }

    // Entering HIDDEN saves the current foreground and sets a fully transparent colour through the
    // property path; going from HIDDEN to SHOW restores the saved colour. Going from HIDDEN to
    // NONE or DISGUISE keeps both the transparent colour and the saved one.
    public void setVisibility(Visibility visibility) {
        Visibility last = this.visibility;
        this.visibility = visibility;
        if (visibility == Visibility.HIDDEN && last != Visibility.HIDDEN) {
            this.lastColor = foreground;
            // setColor re-enters filterProperties. When this runs from filterProperties, the
            // nested pass also consumes keys not yet read, such as align and size, and the outer
            // pass then finds them gone and keeps the values already set.
            setColor("#00000000");
        } else if (visibility == Visibility.SHOW && last == Visibility.HIDDEN) {
            this.foreground = lastColor;
            lastColor = null;
        }
    }

    // Only the exact lowercase names are recognised; any other string leaves visibility unchanged.
    public void setVisibility(String visibility) {
        if ($.empty(visibility)) return;
        if ("show".equals(visibility)) {
            setVisibility(Visibility.SHOW);
        } else if ("hidden".equals(visibility)) {
            setVisibility(Visibility.HIDDEN);
        } else if ("disguise".equals(visibility)) {
            setVisibility(Visibility.DISGUISE);
        } else if ("none".equals(visibility)) {
            setVisibility(Visibility.NONE);
        }
    }

    public void setColor(String color) {
        setProperty("color", color);
    }

    // Sets the colour directly without parsing; null leaves the node with no foreground colour.
    public void setColor(Integer color) {
        this.foreground = color;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    private void filterProperties() {
        if (properties != null && properties.size() != 0) { // Note: because of this conditions, some properties needs to be updated only here
            // Each fetch removes its key and passes the current field value as the default, so a
            // later call changes only the fields whose keys were put in again.
            underline = fetchAndRemovePropertyBoolean("underline", underline);
            background = fetchAndRemovePropertyColor("background", background);
            foreground = fetchAndRemovePropertyColor("color", foreground);
            strike = fetchAndRemovePropertyBoolean("strike", strike);
            bold = fetchAndRemovePropertyBoolean("bold", bold);
            italic = fetchAndRemovePropertyBoolean("italic", italic);
            group = fetchAndRemoveProperty("group", group);
            editable = fetchAndRemovePropertyBoolean("editable", editable);
            droppable = fetchAndRemovePropertyBoolean("droppable", droppable);
            hint = fetchAndRemoveProperty("hint", hint);
            width = fetchAndRemovePropertyInteger("width", width);
            lead = fetchAndRemovePropertyInteger("lead", lead);
            // Visibility is read after colour. For color="red" visibility="hidden" the node first
            // gets red, then HIDDEN moves red into lastColor and makes the text transparent; a
            // later SHOW brings red back.
            setVisibility(fetchAndRemoveProperty("visibility"));
            setAlign(fetchAndRemoveProperty("align"));
            autoFrom = fetchAndRemovePropertyInteger("from", autoFrom);
            autoTo = fetchAndRemovePropertyInteger("to", autoTo);
            setSize(fetchAndRemoveProperty("size"));
            icon = fetchAndRemovePropertyBoolean("icon", icon);
        }
    }

    private void setSize(String size) {
        if ($.empty(size)) return;

        // The upper-cased name is matched in BundleData.bb_property_sizes, and its index picks the
        // value from the parallel bb_property_sizes_value array; an unknown name leaves
        // relativeSize as it was.
        String s = size.toUpperCase();
        int index = 0;
        for (String z : BundleData.bb_property_sizes) {
            if (z.equals(s)) {
                relativeSize = BundleData.bb_property_sizes_value[index];
                break;
            }
            index++;
        }
    }

    private void setAlign(String align) {
        if ($.empty(align)) return;
        if ("opposite".equals(align)) {
            this.align = Align.OPPOSITE;
        } else if ("normal".equals(align)) {
            this.align = Align.NORMAL;
        } else if ("center".equals(align)) {
            this.align = Align.CENTER;
        }
    }

    private void createDisguiseText() {
        if (content != null) {
            // Builds a run of dashes as long as the content and reuses it until the content length
            // changes; content "cat" shows as "---".
            if (disguiseText == null || disguiseText.length() != content.length()) {
                char[] c = new char[content.length()];
                Arrays.fill(c, '-');
                disguiseText = new String(c);
            }
        } else {
            disguiseText = "";
        }
    }


    @SuppressWarnings("unused")
    private void createDroppableText() {
        if (content != null) {
            if (droppableText == null || droppableText.length() != content.length()) {
                char[] c = new char[content.length()];
                Arrays.fill(c, '_');
                droppableText = new String(c);
            }
        } else {
            droppableText = "";
        }
    }

    private String createEditableText() {
        // A positive width sets the placeholder length, otherwise 10 spaces are used; width="4"
        // gives four spaces. The string is cached until the length changes.
        int length = width != null && width > 0 ? width : defaultEditableWidth;
        if (editableText == null || editableText.length() != length) {
            char[] c = new char[length];
            Arrays.fill(c, defaultEditableChar);
            editableText = new String(c);
        }
        return editableText;
    }

    protected @Nullable
    String fetchAndRemoveProperty(String property_name) {
        // Expects properties to be non-null; filterProperties calls it only after checking that.
        String r = getProperty(property_name);
        properties.remove(property_name);
        return r;
    }

    protected String fetchAndRemoveProperty(String property_name, String defaultValue) {
        String r = fetchAndRemoveProperty(property_name);
        return r == null ? defaultValue : r;
    }

    protected @Nullable
    Integer fetchAndRemovePropertyInteger(String property_name) {
        String p = fetchAndRemoveProperty(property_name);

        if (!$.empty(p)) {
            int r = 0;
            try {
                r = Integer.parseInt(p);
            } catch (NumberFormatException ignored) {
                return null;
            }
            return r;
        }
        return null;
    }

    // A missing or unparsable value returns the default, so width="abc" keeps the earlier width
    // rather than clearing it.
    protected Integer fetchAndRemovePropertyInteger(String property_name, Integer defaultValue) {
        String p = fetchAndRemoveProperty(property_name);
        if (!$.empty(p)) {
            int r = 0;
            try {
                r = Integer.parseInt(p);
            } catch (NumberFormatException ignored) {
                return defaultValue;
            }
            return r;
        }
        return defaultValue;
    }

    protected @Nullable
    Integer fetchAndRemovePropertyColor(String property_name) {
        String p = fetchAndRemoveProperty(property_name);
        if (!$.empty(p)) {
            int r = 0;
            try {
                r = Color.parseColor(p);
            } catch (Exception ignored) {
                return null;
            }
            return r;
        }
        return null;
    }

    // Color.parseColor accepts forms such as "#RRGGBB", "#AARRGGBB" and some colour names, and
    // throws on anything else, which falls back to the default.
    protected Integer fetchAndRemovePropertyColor(String property_name, Integer defaultValue) {
        String p = fetchAndRemoveProperty(property_name);
        if (!$.empty(p)) {
            int r = 0;
            try {
                r = Color.parseColor(p);
            } catch (Exception ignored) {
                return defaultValue;
            }
            return r;
        }
        return defaultValue;
    }

    // Only the exact strings "true" and "false" change the value; "True" or "1" keep the default.
    protected boolean fetchAndRemovePropertyBoolean(String property_name, boolean default_value) {
        String fetch = fetchAndRemoveProperty(property_name);
        if ("true".equals(fetch))
            return true;
        else if ("false".equals(fetch))
            return false;
        else
            return default_value;
    }

    // A width of zero or less counts as not fixed, the same rule createEditableText uses for its
    // placeholder length.
    public boolean isFixedWidth() {
        return (width != null && width > 0);
    }


    public boolean isDroppable() {
        return droppable;
    }

    public boolean isEditable() {
        return editable;
    }

    public Integer getWidth() {
        return width;
    }

    public String getHint() {
        return hint;
    }

    public Integer getTextColor() {
        return foreground;
    }

    // The value can be negative.
    protected String createRandomID() {
        return String.valueOf(new Random().nextInt());
    }

    public enum Visibility {SHOW, HIDDEN, NONE, DISGUISE}

    public enum Align {NORMAL, CENTER, OPPOSITE}
}
