/*
 * Returns the run of letters around a character offset in a TextView's text, using
 * Character.isLetter to grow it left and right. The result is null when the view is null, when
 * $.notEmpty rejects the text, when the offset is outside the text, or when the character at the
 * offset is not a letter.
 */
package ir.sybevio.inside.sharedlibs.helpers;

import android.widget.TextView;

import ir.sybevio.inside.sharedlibs.$;

public class WordPicker{

    private int touchPosition;
    private TextView txtView;
    public WordPicker(int pos,TextView textView){
        txtView=textView;
        touchPosition=pos;
    }
    protected TextView getTextView() {
        return txtView;
    }

    public String getWord(){
        TextView textView=this.getTextView();
        String result=null;
        if (textView != null) {
            String text = textView.getText().toString();
            if ($.notEmpty(text) && touchPosition >= 0 &&
                    touchPosition < text.length()) {
                int start = touchPosition;
                int end = start;

                char a = text.charAt(start);

                if (Character.isLetter(a)) {
                    while (start > 0) {
                        if (Character.isLetter(text.charAt(start - 1))) {
                            start--;
                        } else
                            break;
                    }
                    int max = text.length();

                    // Stopping at max - 1 keeps end + 1 in range. Example: in "hi there" at offset
                    // 4 ('h'), start moves back to 3 and end moves forward to 7, so substring(3,
                    // 8) gives "there".
                    while (end < max - 1) {
                        if (Character.isLetter(text.charAt(end + 1))) {
                            end++;
                        } else
                            break;
                    }
                    result = text.substring(start, end + 1);

                }

            }
        }
        return result;
    }
}
