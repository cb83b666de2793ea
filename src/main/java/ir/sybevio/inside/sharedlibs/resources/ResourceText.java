/*
 * Loads a text resource, optionally decrypts it, and can expand a small template language in it.
 * getFileContentRaw reads the stream through either a line reader that drops line breaks or a
 * plain character reader, decrypts when a key is set, and stores the text in the application text
 * cache under the full file name. processInsert carries out {@insert:…}, {@set:…}, {@unset:…},
 * {@if:…} and {@endif:…} statements. Each insert builds a sibling ResourceText that fills {@name}
 * placeholders from the caller's variables and then runs processInsert itself, so included files
 * recurse. Variables travel down as VarList maps, and changes an included file makes stay in its
 * own copy.
 */
package ir.sybevio.inside.sharedlibs.resources;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import ir.sybevio.inside.sharedlibs.$;
import ir.sybevio.inside.sharedlibs.AppBase;
import ir.sybevio.inside.sharedlibs.connect.EncImp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResourceText extends IResource {

    private static final String TAG = "ResourceText";

    private static final String LINE_SEPARATOR = "\n";

    private static final String VAR_START = "@";
    public static final boolean DEBUG_FORCE_USE_ASSETS = false;
    /**
     * When true, reading goes through readerText and drops every line break; getAnotherResource
     * copies this flag to included files.
     */
    protected boolean omitNewLine = false;
    private boolean doProcess = false;
    private boolean decrypt = true;
    /**
     * When false, getFileContentRaw neither reads from nor writes to the application text cache.
     */
    private boolean cacheEnabled = true;

    public ResourceText(String base, String fileName, byte[] encryptKey, Context context) throws IOException {
        this(base, fileName, encryptKey, context, false);
    }

    public ResourceText(String base, String fileName, Context context) throws IOException {
        this(base, fileName, null, context);
    }

    public ResourceText(String base, String filename, byte[] encryptKey, Context context, boolean doProcess) throws IOException {
        super(base, filename, encryptKey, context);
        this.doProcess = doProcess;
    }

    @Override
    public String getFullFileName() {
        return base + filename;
    }

    @Override
    public String getFileContent() throws IOException {
        return getFileContent(doProcess);
    }

    @Override
    protected String getFileContent(boolean process) throws IOException {
        // Processing turns line dropping on for this object from then on, so later raw reads and
        // every included file are also read without line breaks.
        if (process) {
            setOmitNewLine(true);
        }
        // At this level only statements are handled; {@name} placeholders in this file stay as
        // written, because substitution happens only in files pulled in by an insert.
        return process ? processInsert(getFileContentRaw(), null) : getFileContentRaw();
    }

    @Override
    public String getFileContentRaw() throws IOException {
        TextCache cache = null;
        String result;
        // A cache hit is returned as stored, already decrypted; a null cache falls through to a
        // real read.
        if (cacheEnabled && (cache = AppBase.getTextCache()) != null && $.notEmpty(result = cache.get(fullFileName))) {
            Log.v(TAG, "load file from cache : " + fullFileName);
            return result;
        }
        Log.v(TAG, "load file : " + fullFileName);
        if (omitNewLine) {
            result = readerText(true);
        } else {
            result = readerBinary();
        }
        // Decryption runs on the whole text after reading and before caching, so later cache hits
        // skip EncImp; after disableDecryption the text is returned as read.
        if (key != null && $.notEmpty(result) && decrypt) {
            result = EncImp.decrypt(result, key);
        }

        if (cacheEnabled && cache != null && result != null)
            cache.put(fullFileName, result);

        return result;
    }

    /**
     * readLine strips \n, \r or \r\n, so when omitNewLine is true the lines are joined with
     * nothing between them; the only caller passes true.
     */
    private String readerText(boolean omitNewLine) throws IOException {
        String str;
        StringBuilder buf = new StringBuilder();
        InputStream is = getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        while ((str = reader.readLine()) != null) {
            buf.append(str);
            if (!omitNewLine) {
                buf.append(LINE_SEPARATOR);
            }
        }
        is.close();
        return buf.toString();
    }

    private String readerBinary() throws IOException {
        InputStream is = getInputStream();
        // A null stream yields empty text rather than an exception.
        if (is != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder builder;
            // available() only sizes the builder; the loop below reads until the reader reports
            // end of stream, so a zero estimate just means default capacity.
            int bytesLength = is.available();
            if (bytesLength > 0) {
                builder = new StringBuilder(bytesLength);
            } else {
                builder = new StringBuilder();
            }
            int end;
            final int MAX = 2048;
            char[] buff = new char[MAX];
            while ((end = reader.read(buff)) > 0) {
                builder.append(buff, 0, end);
            }
            is.close();
            return builder.toString();
        }
        return "";
    }

    @Override
    public InputStream getInputStream() {
        return super.getInputStream();
    }

    private static final String SPECIAL_VAR_START = "@_";
    private static final String COUNTER_VAR = SPECIAL_VAR_START + "COUNTER";
    private static final String COUNTER_VAR_2 = SPECIAL_VAR_START + "COUNTER_2";
    private static final String COUNTER_VAR_3 = SPECIAL_VAR_START + "COUNTER_3";
    private static final String COUNTER_LAST_VAR = SPECIAL_VAR_START + "COUNTER_LAST";
    private static final String COUNTER_LAST_VAR_2 = SPECIAL_VAR_START + "COUNTER_2_LAST";
    private static final String COUNTER_LAST_VAR_3 = SPECIAL_VAR_START + "COUNTER_3_LAST";
    private static final String CONCAT_CHAR = "+";
    private static final String CONCAT_CHAR_REGEX = "\\" + CONCAT_CHAR;
    private static final Pattern REPLACE_FINDER_PATTERN = Pattern.compile("\\{(" + VAR_START + "[a-zA-Z0-9_" + CONCAT_CHAR + "]*)(?:>([a-zA-z0-9_, ]*))?}");

    /**
     * Fills placeholders in this file's raw text from map, falling back to extentionVars, then
     * runs the statements of the result with the merged variables. Counters start at zero on every
     * call, so each included copy numbers from 1 again.
     */
    private String getFileContentWithReplace(@NonNull VarList map, VarList extentionVars) throws IOException {
        String content = getFileContentRaw();
        Matcher matcher = REPLACE_FINDER_PATTERN.matcher(content);
        StringBuffer sb = new StringBuffer(content.length());
        int counter = 0, counter_2 = 0, counter_3 = 0;
        VarList vars = new VarList();
        if (extentionVars != null && !extentionVars.isEmpty()) {
            vars.putAll(extentionVars);
        }
        // map is applied after extentionVars so the insert's own assignments override inherited
        // names; vars is a fresh map, so nothing done here changes the caller's map.
        vars.putAll(map);
        String replacement;
        while (matcher.find()) {
            replacement = matcher.group(1);
            if ($.notEmpty(replacement)) {
                // A name with + is rebuilt before lookup: the first part is kept literally and
                // each later part is replaced by the value of @part, or skipped when unset. With
                // @n = 2, {@title+n} becomes @title2 and is then looked up like any other name.
                if (replacement.contains(CONCAT_CHAR)) {
                    String[] parts = replacement.split(CONCAT_CHAR_REGEX);
                    StringBuilder builder = new StringBuilder(replacement.length());
                    builder.append(parts[0]);
                    for (int i = 1; i < parts.length; i++) {
                        String val = vars.get(VAR_START + parts[i]);
                        if (val != null) {
                            builder.append(val);
                        }
                    }
                    replacement = builder.toString();
                }
                // Names starting with @_ are counters and never looked up: {@_COUNTER} increments
                // first and prints the new value, so the first one gives 1, while {@_COUNTER_LAST}
                // prints the current value unchanged. Function lists are ignored here, and any
                // other @_ name is written out as its bare name.
                if (replacement.startsWith(SPECIAL_VAR_START)) {
                    if (COUNTER_VAR.equals(replacement)) {
                        replacement = String.valueOf(++counter);
                    } else if (COUNTER_VAR_2.equals(replacement)) {
                        replacement = String.valueOf(++counter_2);
                    } else if (COUNTER_VAR_3.equals(replacement)) {
                        replacement = String.valueOf(++counter_3);
                    } else if (COUNTER_LAST_VAR.equals(replacement)) {
                        replacement = String.valueOf(counter);
                    } else if (COUNTER_LAST_VAR_2.equals(replacement)) {
                        replacement = String.valueOf(counter_2);
                    } else if (COUNTER_LAST_VAR_3.equals(replacement)) {
                        replacement = String.valueOf(counter_3);
                    }
                } else if (vars.containsKey(replacement)) {
                    replacement = vars.get(replacement);
                    String functions = matcher.group(2);
                    if ($.notEmpty(functions)) {
                        // Functions run left to right on the looked-up value; split keeps spaces,
                        // so in >lower, upper the second entry matches no function.
                        replacement = TextFunctions.runFunctions(replacement, functions.split(","));
                    }
                }
                // quoteReplacement keeps any $ or backslash in the value literal; unquoted,
                // appendReplacement would read them as group references.
                matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
            }
        }
        matcher.appendTail(sb);
        // Statements run only after placeholders are filled, so a {@set:…} in this file affects
        // the files it inserts but not its own already replaced placeholders.
        return processInsert(sb.toString(), vars);
    }

    @Deprecated
    protected String processInsert(String fileContent) throws IOException {
        return processInsert(fileContent, null);
    }

    private static final String STATEMENT_INSERT = "insert";
    private static final String STATEMENT_SET = "set";
    private static final String STATEMENT_UNSET = "unset";
    private static final String STATEMENT_IF = "if";
    private static final String STATEMENT_END_IF = "endif";
    private static final Pattern INSERT_PATTERN = Pattern.compile("\\{" + VAR_START + "(" + STATEMENT_INSERT + "|" + STATEMENT_SET + "|" + STATEMENT_UNSET + "|" + STATEMENT_IF + "|" + STATEMENT_END_IF + ")\\s*:([^}]*)}");

    /**
     * Replaces each statement in fileContent and keeps the text around them. Without initialVars
     * the variables start from initializeVarList; when given, initialVars itself is changed by set
     * and unset.
     */
    protected String processInsert(String fileContent, VarList initialVars) throws IOException {
        long st = System.currentTimeMillis();
        StringBuffer sb = new StringBuffer(fileContent.length());
        // Text inside a false if is appended here instead of to sb; appendReplacement still moves
        // the matcher past it, so it is left out of the result.
        StringBuffer void_buffer = new StringBuffer();
        Matcher matcher = INSERT_PATTERN.matcher(fileContent);
        VarList vars;
        if (initialVars == null) {
            vars = initializeVarList();
        } else {
            vars = initialVars;
        }
        boolean render = true;
        while (matcher.find()) {
            String replacement = "";
            String statement = matcher.group(1);
            String content = matcher.group(2);
            // A statement with nothing after its colon has no effect and becomes empty text, so an
            // endif needs some text after the colon, such as {@endif:x}, to end a skipped block.
            if ($.notEmpty(statement) && $.notEmpty(content)) {
                String varBuff[] = content.split(":");
                VarList newVars = new VarList();
                VarRange varRange = null;
                if (varBuff.length > 0) {
                    for (int i = 1; i < varBuff.length; i++) {
                        Var var = parseVar(varBuff[i]);
                        if (var != null) {
                            // An assignment whose value looks like from..to, such as @i=1..3,
                            // becomes a range; only the last range in a statement is kept, and one
                            // with a missing bound fails to parse and is dropped.
                            if (var instanceof VarRange) {
                                varRange = (VarRange) var;
                            } else {
                                newVars.put(var);
                            }
                        }
                    }
                }
                // While skipping, every statement except endif is ignored, and the first endif
                // resumes output, so if blocks do not nest.
                if (!render) {
                    if (STATEMENT_END_IF.equals(statement)) {
                        render = true;
                        matcher.appendReplacement(void_buffer, "");
                        continue;
                    }
                } else if (STATEMENT_INSERT.equals(statement)) {
                    int which, from = 0, to = 0;
                    StringBuffer sb2 = null;
                    boolean hasRange = varRange != null && varRange.isRange();
                    if (hasRange) {
                        from = which = varRange.from;
                        to = varRange.to;
                    } else {
                        which = 1;
                    }
                    // The do-while always runs once. Without a range the file is inserted once
                    // with the statement's assignments, and with from above to, as in 3..1, once
                    // with the name set to 3. With @i=1..3 the file is loaded three times with @i
                    // as 1, 2 and 3, and the copies are concatenated.
                    do {
                        if (hasRange) {
                            newVars.put(varRange, which);
                        }
                        try {
                            // The included file shares this resource's base, key, context and
                            // line-dropping setting but not processing, and receives newVars over
                            // a copy of the current vars.
                            ResourceText obj = getAnotherResource(varBuff[0]);
                            replacement = obj.getFileContentWithReplace(newVars, vars);
                        } catch (Exception e) {
                            replacement = "";
                            e.printStackTrace();
                        }
                        if (hasRange) {
                            if (sb2 == null) {
                                // Capacity is estimated from the first copy's length times the
                                // number of copies.
                                sb2 = new StringBuffer(replacement.length() * Math.max(to - from + 1, 1));
                            }
                            sb2.append(replacement);
                            which++;
                        }
                    } while (hasRange && which <= to);
                    if (sb2 != null) replacement = sb2.toString();
                } else if (STATEMENT_SET.equals(statement)) {
                    // set copies assignments into vars, where later statements and inserts in this
                    // same text see them.
                    vars.putAll(newVars);
                } else if (STATEMENT_UNSET.equals(statement)) {
                    // unset removes names only; the values written after = are ignored.
                    for (Object o : newVars.keySet()) {
                        vars.remove(o);
                    }
                } else if (STATEMENT_IF.equals(statement)) {
                    // Each assignment must equal the current value of that name exactly as text; a
                    // missing name counts as a mismatch, and an if with no assignments passes. On
                    // failure the text before the if is kept and everything up to the next endif
                    // is skipped.
                    if (render == true) {
                        render = true;
                        for (Map.Entry<String, String> entry : newVars.entrySet()) {
                            String key = entry.getKey();
                            String value = entry.getValue();
                            if (key != null && value != null) {
                                String varInput = vars.get(key);
                                if (varInput == null || !value.equals(varInput)) {
                                    render = false;
                                    break;
                                }
                            }
                        }
                        if (!render) {
                            matcher.appendReplacement(sb, "");
                            continue;
                        }
                    }
                }
            }
            // A passing if, a set, an unset and an endif outside a skipped block all leave empty
            // text here.
            if (render) {
                matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
            } else {
                matcher.appendReplacement(void_buffer, "");
            }
        }
        matcher.appendTail(sb);
        String result = sb.toString();
        long en = System.currentTimeMillis();
        Log.v(TAG, "insert process in time : " + String.valueOf(en - st) + "ms");
        return result;
    }

    /**
     * Subclasses can override this to supply starting variables for a top-level run; a new empty
     * map is returned on each call.
     */
    protected VarList initializeVarList() {
        return new VarList();
    }

    private Var parseVar(String str) {
        Var var;
        Matcher matcher = REPLACEMENT_PATTERN.matcher(str);
        if (matcher.matches()) {
            String name = matcher.group(1);
            String value = matcher.group(2);
            Matcher rangeMatcher = RANGE_REPLACEMENT_PATTERN.matcher(value);
            if (rangeMatcher.matches()) {
                try {
                    VarRange varRange = new VarRange();
                    varRange.from = Integer.valueOf(rangeMatcher.group(1));
                    varRange.to = Integer.valueOf(rangeMatcher.group(2));
                    varRange.name = name;
                    var = varRange;
                } catch (NumberFormatException e) {
                    var = null;
                }
            } else {
                var = new Var();
                var.name = name;
                var.value = value;
            }
        } else {
            var = null;
        }
        return var;
    }

    /**
     * Built with the four-argument constructor, so the new resource does not process statements by
     * itself; the including resource drives processing.
     */
    public ResourceText getAnotherResource(String fileName) throws IOException {
        return new ResourceText(base, fileName, key, context).setOmitNewLine(omitNewLine);
    }

    public ResourceText setOmitNewLine(boolean omitNewLine) {
        this.omitNewLine = omitNewLine;
        return this;
    }

    public void disableDecryption () {
        this.decrypt = false;
    }

    public void disableCache () {
        cacheEnabled = false;
    }

    public boolean isProcessingEnabled() {
        return doProcess;
    }

    public ResourceText setProcessing(boolean doProcess) {
        this.doProcess = doProcess;
        return this;
    }

    private static class VarRange extends Var {
        Integer from = null;
        Integer to = null;

        /**
         * A range needs both bounds and a name; otherwise an insert treats the statement as having
         * no range.
         */
        public boolean isRange() {
            return from != null && to != null && $.notEmpty(name);
        }
    }

    private static class Var {
        String name = null, value = null;
    }

    private static final Pattern RANGE_REPLACEMENT_PATTERN = Pattern.compile("(\\d*)\\.\\.(\\d*)");
    /**
     * The value group is greedy, so spaces after a value stay part of it, and an if comparing that
     * value needs the variable to have the same trailing spaces.
     */
    private static final Pattern REPLACEMENT_PATTERN = Pattern.compile("\\s*(" + VAR_START + "[a-zA-Z0-9_]*)\\s*=\\s*(.*)\\s*");

    protected static class VarList extends HashMap<String, String> {
        public VarList() {
        }

        public VarList(int capacity) {
            super(capacity);
        }

        public VarList(int capacity, float loadFactor) {
            super(capacity, loadFactor);
        }

        public VarList(Map<? extends String, ? extends String> m) {
            super(m);
        }

        public String put(Var var) {
            return super.put(var.name, var.value);
        }

        /**
         * Stores the current range position as a decimal string under the range's name,
         * overwriting the previous iteration; a null position stores nothing and returns null.
         */
        public String put(VarRange varRange, Integer i) {
            if (i == null) return null;
            return super.put(varRange.name, String.valueOf(i));
        }
    }
}
