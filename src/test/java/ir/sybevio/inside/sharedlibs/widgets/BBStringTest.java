package ir.sybevio.inside.sharedlibs.widgets;

import android.app.Activity;
import android.os.Looper;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.ParagraphStyle;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.fonts.MaterialIcons;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ir.sybevio.inside.sharedlibs.BBStringBuilder;
import ir.sybevio.inside.sharedlibs.widgets.spans.DroppableSpan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Markup shown by a TextViewEx in an activity, checked by the text and the spans it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class BBStringTest {

    private static Spanned show(String markup) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextViewEx view = new TextViewEx(activity);
        activity.setContentView(view);
        view.setContent(new BBString(markup));
        shadowOf(Looper.getMainLooper()).idle();
        return (Spanned) view.getText();
    }

    /** The style spans as "Name start-end value", sorted. */
    private static String spans(Spanned text) {
        List<String> out = new ArrayList<String>();
        for (Object span : text.getSpans(0, text.length(), Object.class)) {
            if (!(span instanceof CharacterStyle || span instanceof ParagraphStyle))
                continue;
            Object value = "";
            if (span instanceof StyleSpan) value = ((StyleSpan) span).getStyle();
            if (span instanceof ForegroundColorSpan) value = Integer.toHexString(((ForegroundColorSpan) span).getForegroundColor());
            if (span instanceof BackgroundColorSpan) value = Integer.toHexString(((BackgroundColorSpan) span).getBackgroundColor());
            if (span instanceof RelativeSizeSpan) value = ((RelativeSizeSpan) span).getSizeChange();
            if (span instanceof LeadingMarginSpan) value = ((LeadingMarginSpan) span).getLeadingMargin(true);
            if (span instanceof AlignmentSpan) value = ((AlignmentSpan) span).getAlignment();
            out.add((span.getClass().getName().replaceAll(".*\\.", "") + " " + text.getSpanStart(span) + "-" + text.getSpanEnd(span) + " " + value).trim());
        }
        Collections.sort(out);
        return out.toString();
    }

    @Test
    public void builderMarkupIsShownWithItsSpans() {
        String markup = BBStringBuilder.builder()
                .tag("title").addProperty("bold", "true").text("Go ")
                .tag("w").addProperty("color", "#ff0000").text("home").endTag().endTag()
                .text(" ")
                .tag("i").addProperty("icon", "true").text("fa-home").endTag()
                .newLine()
                .tag("n").addProperty("italic", "true").text("see \\[1\\]").endTag()
                .toString();
        Spanned text = show(markup);
        assertEquals("Go home " + FontAwesomeIcons.fa_home.character() + "\nsee [1]", text.toString());
        assertEquals("[CustomIconTypefaceSpan 8-9, ForegroundColorSpan 3-7 ffff0000, StyleSpan 0-7 1, StyleSpan 10-17 2]",
                spans(text));
    }

    @Test
    public void everyPropertyBecomesItsSpan() {
        Spanned text = show("[a lead=\"20\" align=\"center\" background=\"#00ff00\" color=\"#ff0000\" underline=\"true\""
                + " strike=\"true\" bold=\"true\" italic=\"true\" size=\"XL\"]all[/a]"
                + "[w width=\"4\" bold=\"true\"]ab[/w][h color=\"#0000ff\" visibility=\"hidden\"]hid[/h]"
                + "[n visibility=\"none\"]gone[/n][e editable=\"true\" width=\"3\"]x[/e]"
                + "[o align=\"opposite\" size=\"s\" color=\"nocolour\" lead=\"0\"]o[/o][?]r[/?]"
                + "[i icon=\"true\" color=\"#00ff00\"] md-home [/i][u icon=\"true\"]no-such[/u] \\[x\\] [unclosed");
        assertEquals("allabhid   or" + MaterialIcons.md_home.character() + "\u0000 [x] unclosed", text.toString());
        assertEquals("[AlignmentSpan$Standard 0-3 ALIGN_CENTER, AlignmentSpan$Standard 11-12 ALIGN_OPPOSITE,"
                + " BackgroundColorSpan 0-3 ff00ff00, CenteredFixedWidthSpan 3-5, CenteredFixedWidthSpan 8-11, CustomIconTypefaceSpan 13-14,"
                + " ForegroundColorSpan 0-3 ffff0000, ForegroundColorSpan 5-8 0, LeadingMarginSpan$Standard 0-3 20,"
                + " RelativeSizeSpan 0-3 1.4, RelativeSizeSpan 11-12 0.8, StrikethroughSpan 0-3, StyleSpan 0-3 3,"
                + " StyleSpan 3-5 1, UnderlineSpan 0-3]", spans(text));
    }

    @Test
    public void bothBuildersWriteTheSameReadableMarkup() {
        BBStringBuilder lib = BBStringBuilder.builder();
        ir.sybevio.dolphinenglishdic.BBStringBuilder app = ir.sybevio.dolphinenglishdic.BBStringBuilder.builder();
        lib.tag("a").addProperty("bold", "true").addProperty("size", "L").tag("b").text(null).text("x").endTag()
                .addProperty("late", "1").newLine().endTag().endTag().text("y");
        app.tag("a").addProperty("bold", "true").addProperty("size", "L").tag("b").text(null).text("x").endTag()
                .addProperty("late", "1").newLine().endTag().endTag().text("y");
        assertEquals("[a bold=\"true\" size=\"L\"][b]x[/b]\n[/a]y", lib.toString());
        assertEquals(lib.toString(), app.toString());
        Spanned text = show(app.toString());
        assertEquals("x\ny", text.toString());
        assertEquals("[RelativeSizeSpan 0-2 1.2, StyleSpan 0-2 1]", spans(text));
    }

    @Test
    public void emptyTagsShowNothingAndHiddenNodesLeaveNoSpans() {
        assertEquals("ac", show("a[b][/b]c").toString());
        assertEquals("", show("").toString());
        TextViewEx view = new TextViewEx(Robolectric.buildActivity(Activity.class).setup().get());
        BBString root = new BBString("x[n][b bold=\"true\"]gone[/b][/n]y");
        view.setContent(root);
        root.getByTag("n").setVisibility(BBString.Visibility.NONE);
        view.update(true);
        assertEquals("xy", view.getText().toString());
        assertEquals("[]", spans((Spanned) view.getText()));
        TextPaint paint = new TextPaint();
        assertEquals((int) paint.measureText("OOOOOOOOO"), new DroppableSpan(new String[0]).getSize(paint, "ab", 0, 2, null));
    }
}
