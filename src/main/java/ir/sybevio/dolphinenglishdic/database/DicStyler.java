/*
 * Turns one dictionary entry into BB markup text through BBStringBuilder, wrapping each section in
 * a named tag that carries style properties. header gives the word with its metadata. style gives
 * the body: phonetics, numbered meanings with their examples, and related words. notFound gives
 * the page shown for a missing word. The public static colors are read each time markup is built,
 * so changing them affects only later output. Each tag() call is paired with a later endTag() in
 * the same chain, and the nesting below depends on that pairing.
 */
package ir.sybevio.dolphinenglishdic.database;

import io.realm.RealmList;

import ir.sybevio.dolphinenglishdic.BBStringBuilder;
import ir.sybevio.dolphinenglishdic.R;
import ir.sybevio.dolphinenglishdic.database.models.DicExample;
import ir.sybevio.dolphinenglishdic.database.models.DicItem;
import ir.sybevio.dolphinenglishdic.database.models.DicMeaningItem;
import ir.sybevio.dolphinenglishdic.database.models.DicString;
import ir.sybevio.inside.sharedlibs.$;
import ir.sybevio.inside.sharedlibs.AppBase;
import ir.sybevio.inside.sharedlibs.widgets.BBString;

public class DicStyler {

    public static String numberColor  = "#88aa11";
    public static String wordColor  = "#3F51B5";
    public static String meaningColor  = "#B71C1C";
    public static String examplesColor = "#444444";
    public static String metaColor = "#666666";

    private DicItem item;

    public DicStyler(DicItem item) {
        this.item = item;
    }

    /**
     * Returns null for a null item. The word is bold, large and in wordColor, and non-empty metas
     * follow it after a space, in italics.
     */
    public String header() {
        if (item == null) {
            return null;
        }
        String word = item.getWord();
        String metas = item.getMetas();
        BBStringBuilder builder = BBStringBuilder.builder()
                .tag("word")
                    .addProperty("bold","true")
                    .addProperty("size","L")
                    .addProperty("color", wordColor)
                    .text(word)
                .endTag();
        if (metas != null && metas.length()>0) {
            builder
                    .text(" ")
                    .tag("meta")
                        .addProperty("italic","true")
                        .text(metas)
                    .endTag();
        }
        return builder.toString();
    }

    public String style() {
        if (item == null) {
            return null;
        }

        BBStringBuilder dicStyle = BBStringBuilder.builder();

        String phoneticAm = item.getPhonetic_am();
        String phoneticBr = item.getPhonetic_br();
        // The phonetic block is written only if at least one accent has a transcription, and a
        // line break separates the American line from the British one when both exist. Each label
        // is written with backslash-escaped brackets and a no-break space before the
        // transcription.
        if ($.notEmpty(phoneticAm) || $.notEmpty(phoneticBr)) {
            dicStyle.tag("phonetic");
            if ($.notEmpty(phoneticAm)) {
                dicStyle
                        .tag("amph")
                            .addProperty("size", "S")
                            .addProperty("color", DicStyler.wordColor)
                            .text("\\[AMERICAN\\]\u00a0")
                        .endTag()
                        .text(phoneticAm)
                ;
            }
            if ($.notEmpty(phoneticBr)) {
                if ($.notEmpty(phoneticAm)) {
                    dicStyle.newLine();
                }
                dicStyle
                        .tag("brph")
                            .addProperty("size", "S")
                            .addProperty("color", DicStyler.meaningColor)
                            .text("\\[BRITISH\\]\u00a0")
                        .endTag()
                        .text(phoneticBr)
                ;
            }
            dicStyle.endTag()
                    .newLine()
            ;
        }
        RealmList<DicMeaningItem> meanings = item.getMeanings();
        // Each meaning gets tags named from its 1-based position. The second meaning, for example,
        // is tag "2", holding "number2" with the text "2. " and "meaningtitle2" with the meaning.
        if (!meanings.isEmpty()) {
            dicStyle.tag("meanings")
                    .addProperty("lead","15");
            int i = 1;
            for (DicMeaningItem meanItem : meanings) {
                String ii = String.valueOf(i);
                dicStyle
                        .tag(ii)
                        .tag("number" + ii)
                            .addProperty("bold", "true")
                            .addProperty("color", DicStyler.numberColor)
                            .text(String.format("%s. ", ii))
                        .endTag()
                        .tag("meaningtitle" + ii)
                            .addProperty("color", DicStyler.meaningColor)
                            .text(meanItem.getMeaning())
                        .endTag()
                        .endTag()
                        .newLine();

                RealmList<DicExample> examples = meanItem.getExamples();
                // The examples of meaning i go in tag "examples" + i, and each example gets its
                // own tag, such as "2-example3" for the third example of the second meaning.
                if (examples.size() > 0) {
                    dicStyle.tag("examples" + ii)
                                .addProperty("italic", "true")
                                .addProperty("lead", "40")
                                .addProperty("size", "s")
                                .addProperty("color", DicStyler.examplesColor)
                    ;

                    int j = 1;
                    for (DicExample example : examples) {
                        String jj = String.valueOf(j);
                        dicStyle.tag(ii + "-example" + jj);
                        String exen=example.getExample();
                        String exfa=example.getExample_fa();
                        // If only one of the English and Persian texts is present, it is shown
                        // alone; with both, the English line comes first and the Persian line
                        // below it.
                        if ($.empty(exen)){
                            dicStyle.text(exfa);
                        }else {
                            if ($.empty(exfa)) {
                                dicStyle.text(exen);
                            }else{
                                dicStyle
                                    .text(exen)
                                    .newLine()
                                    .text(exfa);
                            }
                        }
                        dicStyle.newLine();
                        dicStyle.endTag();
                        j++;
                    }
                    dicStyle.endTag();
                    dicStyle.newLine();
                }
                i++;
            }
            dicStyle.endTag();
        }
        // Related words follow a heading line and are joined with " , ", so "go" and "went" give
        // "go , went". The first flag keeps the separator off the front of the list.
        if (item.getRelated().size() > 0){
            dicStyle.newLine()
                    .tag("related")
                        .text("کلمات مرتبط :")
                    .newLine();
            boolean first = true;
            for (DicString relatedItem : item.getRelated()) {
                String relatedWord = relatedItem.getValue();
                dicStyle.text(first ? "" :" , ").text(relatedWord);
                first = false;
            }
            dicStyle.endTag();
        }
        return dicStyle.toString();
    }

    /**
     * Static because it needs no entry. It shows the requested word in the header style, two line
     * breaks, then the word_not_found string from the app context.
     */
    public static BBString notFound(String word) {
        BBStringBuilder dicStyle = BBStringBuilder.builder()
                .tag("word")
                .addProperty("bold","true")
                .addProperty("size","L")
                .addProperty("color", wordColor)
                .text(word)
                .endTag();
        dicStyle.newLine().newLine()
                .text(AppBase.getAppContext().getString(R.string.word_not_found));
        return new BBString(dicStyle.toString());
    }
}
