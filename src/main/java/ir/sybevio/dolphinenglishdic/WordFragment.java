/*
 * Shows one dictionary entry inside a Fragment hosted by MainActivity. onCreateView reads a word
 * or entry ID from the arguments, loads every entry sharing that word through DicWrapper, and
 * renders the chosen DicItem with DicStyler into the header and content views, adding one button
 * per pronunciation recording. A per-entry note is kept in a separate Realm obtained from
 * DatabaseWrapper: it is loaded when the entry is shown, mirrored into a TextView while typing,
 * and written back when the editor loses focus or Save is tapped. The Leitner button first
 * switches to a select mode listing meanings and examples as checkable rows. A second tap queries
 * decks through LeitnerDeckFetcher, whose callback shows a deck chooser and inserts a styled card
 * through LeitnerConnection before leaving select mode.
 */
package ir.sybevio.dolphinenglishdic;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import co.mobiwise.materialintro.shape.Focus;
import co.mobiwise.materialintro.shape.FocusGravity;
import co.mobiwise.materialintro.view.MaterialIntroView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import ir.sybevio.dolphinenglishdic.DatabaseWrapper.Dictionaries;
import ir.sybevio.dolphinenglishdic.DicLeitnerStyler.LeitnerDefinitions;
import ir.sybevio.dolphinenglishdic.PreferencesFont.Type;
import ir.sybevio.dolphinenglishdic.database.DicStyler;
import ir.sybevio.dolphinenglishdic.database.DicWrapper;
import ir.sybevio.dolphinenglishdic.database.models.DicExample;
import ir.sybevio.dolphinenglishdic.database.models.DicItem;
import ir.sybevio.dolphinenglishdic.database.models.DicMeaningItem;
import ir.sybevio.dolphinenglishdic.database.models.NoteItem;
import ir.sybevio.inside.sharedlibs.$;
import ir.sybevio.inside.sharedlibs.AppBase;
import ir.sybevio.inside.sharedlibs.helpers.TextViewPosition;
import ir.sybevio.inside.sharedlibs.helpers.WordPicker;
import ir.sybevio.inside.sharedlibs.widgets.BBString;
import ir.sybevio.inside.sharedlibs.widgets.TextViewEx;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import ua.com.crosp.solutions.library.prettytoast.PrettyToast;

/**
 * Implements onLeitnerDeckQuery so LeitnerDeckFetcher can report back to this fragment: the deck
 * list, no decks, or the Leitner app missing.
 */
public class WordFragment
        extends Fragment
        implements OurFragments, LeitnerDeckFetcher.onLeitnerDeckQuery {

    private static final String TAG_MEANING = "meaning";
    private static final String TAG_EXAMPLE = "example";
    /**
     * Argument keys. The ID key is read with a default of -1, so a missing ID means lookup by word
     * only.
     */
    private static final String ARG_WORD = "word";
    private static final String ARG_LANG = "language";
    private static final String ARG_WORD_ID = "id";

    /**
     * One recording: its accent plus the file name passed to MainActivity.playSoundFile and
     * getSoundFile. getAudios builds these, and each is stored as its audio button's tag.
     */
    private static class AudioItem {
        public Accent accent;
        public String name;
    }

    /**
     * The displayed entry, or null when nothing matched. showItem and the Leitner select rows are
     * built from it.
     */
    private DicItem currentItem;
    private RealmResults<DicItem> items;
    /**
     * IDs of the entries in items, in query order. Stays null when no entry was found.
     */
    private int[] itemsIDS;
    private String word;
    private int currentID;
    /**
     * Note text last loaded or written. saveNote skips the write while the editor still equals it.
     */
    private String lastSaved;
    private TextViewEx wordContentTextView, wordHeaderTextView;
    private TextView noteTextView;
    private EditText noteEditText;
    private NoteItem noteItem;
    private LinearLayout someContainer;
    private ViewGroup notesContainer;
    private ViewGroup audioContainer, leitnerSelectContainer, buttonsContainer;
    Button saveButton, addToLeitner;
    /**
     * One-based position of currentItem within items, or -1 when there is none.
     */
    private int currentIndex = -1;
    private ScrollView scrollView;
    /**
     * Character offset under the latest touch, recorded by touchListener before clickListener
     * reads it.
     */
    private int lastTouchPosition;
    /**
     * Set in onAttach and cleared in onDetach. getDatabase returns null while it is null.
     */
    private MainActivity main;
    /**
     * Realm in which noteItem was found or created. saveNote writes only when it is set, and
     * onDestroy closes the notes realm only when it is set.
     */
    private Realm noteRealm;
    private Dictionaries newLanguage = null;
    /**
     * Font style resource applied to the activity theme in onCreateView and exposed through
     * getStyleID.
     */
    private int styleID;
    /**
     * Created on the first add-to-Leitner request and reused afterwards through load(true).
     */
    private LeitnerDeckFetcher deckFetcher = null;
    private CheckBox addNoteToLeitner;
    private boolean leitnerSelectMode = false;
    /**
     * Recording to attach to the Leitner card, or null for none. Long-pressing audio buttons in
     * select mode toggles it.
     */
    private AudioItem audioSelectedForLeitner = null;
    /**
     * Check-mark views, one per audio row and in the same order as audioContainer's children. Null
     * when the entry has no recordings.
     */
    private List<TextView> audioSelectedTextViews;

    /**
     * Creates a fragment that looks up every entry with this word and shows the first one.
     */
    public static WordFragment newInstance(String word, String language) {
        Log.v(WordFragment.class.getSimpleName(), "word is " + word + " , lang : " + language);
        WordFragment fragment = new WordFragment();
        Bundle args = new Bundle();
        args.putString(ARG_WORD, word);
        args.putString(ARG_LANG, language);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Creates a fragment that shows the entry with this ID. The other entries sharing its word are
     * still loaded into items.
     */
    public static Fragment newInstance(Integer wordId, String language) {
        WordFragment fragment = new WordFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_WORD_ID, wordId);
        args.putString(ARG_LANG, language);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets menu callbacks reach this fragment. Entering or leaving select mode asks the
        // activity to rebuild the menu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDecksQueryReceived(final List<LeitnerDeckFetcher.LeitnerDeckItem> decks) {
        MaterialDialog md = new MaterialDialog.Builder(main)
                .cancelable(true)
                .itemsGravity(GravityEnum.END)
                .contentGravity(GravityEnum.END)
                .titleGravity(GravityEnum.END)
                .title(R.string.dialogs_title_add_to_leitner)
                .content(R.string.dialogs_content_add_to_leitner)
                .positiveText(R.string.dialogs_ok)
                .negativeText(R.string.dialogs_cancel)
                .cancelable(true)
                .icon(new IconDrawable(main, FontAwesomeIcons.fa_inbox).actionBarSize()).onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // getSelectedIndex is -1 when no deck was picked, in which case OK adds
                        // nothing.
                        int whichDeck = dialog.getSelectedIndex();
                        if (whichDeck >= 0) {
                            addSelectedToLeitnerCallbacked(decks.get(whichDeck));
                        }
                    }
                }).items(decks).itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        return true;
                    }
                }).build();
        md.show();
    }

    @Override
    public void onLeitnerAppNotFound() {
        // Forwards to the activity only while attached.
        if (main != null) {
            main.onLeitnerAppNotFound();
        }
    }

    @Override
    public void onNoDecksFound() {
        new MaterialDialog.Builder(main).title("لایتنر").
                content("هیچ جعبه ای در نرم افزار لایتنر ساخته نشده است. آیا میخواهید نرم افزار را اجرا کنید و جعبه بسازید؟")
                .positiveText(R.string.dialogs_yes).negativeText(R.string.dialogs_no).contentGravity(GravityEnum.END)
                .titleGravity(GravityEnum.END).buttonsGravity(GravityEnum.END).cancelable(true)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        AppBase.startNewActivity(main, "ir.sybevio.leitner");
                    }
                }).build().show();
    }

    /**
     * Walks the select rows in display order and groups them into card definitions. A checked
     * meaning opens a new group; a checked example joins the latest group, or a new meaning-less
     * group if none exists yet. Example: rows M1 checked, E1 checked, M2 unchecked, E2 checked
     * give one group holding M1 with E1 and E2.
     */
    public void addSelectedToLeitnerCallbacked(LeitnerDeckFetcher.LeitnerDeckItem leitnerDeckItem) {
        if (leitnerSelectMode && leitnerSelectContainer != null) {
            int c = leitnerSelectContainer.getChildCount();
            if (c != 0) {
                List<LeitnerDefinitions> listToAdd = new ArrayList<>();
                LeitnerDefinitions item = null;
                for (int i = 0; i < c; i++) {
                    View v = leitnerSelectContainer.getChildAt(i);
                    if (v instanceof CheckedTextView) {
                        CheckedTextView ctv = (CheckedTextView) v;
                        if (ctv.isChecked()) {
                            Object t = v.getTag();
                            if (t != null) {
                                if (t instanceof DicMeaningItem) {
                                    item = new LeitnerDefinitions();
                                    listToAdd.add(item);
                                    item.meaning = (DicMeaningItem) t;
                                } else if (t instanceof DicExample) {
                                    if (item == null) {
                                        item = new LeitnerDefinitions();
                                        listToAdd.add(item);
                                    }
                                    item.examples.add((DicExample) t);
                                }
                            }
                        }
                    }
                }
                // With nothing checked, no card is inserted, but select mode is still left below.
                if (listToAdd.size() > 0) {
                    DicLeitnerStyler styler = new DicLeitnerStyler(listToAdd);
                    ContentResolver resolver = main.getContentResolver();
                    // The front comes from the word and its meta; the back comes from the selected
                    // definitions and the optional note.
                    String front = styler.styleFrontCard(currentItem.getWord(), currentItem.getMeta());
                    String note = null;
                    // The note goes on the card only when its checkbox is ticked and a note
                    // already exists. getCurrentNoteItem never creates one.
                    if (addNoteToLeitner.isChecked()) {
                        NoteItem noteItem = getCurrentNoteItem();
                        if (noteItem != null) {
                            note = noteItem.getContent();
                        }
                    }
                    String back = styler.styleBackCard(note);
                    InputStream soundStream = null;
                    // The sound stream is requested from the activity only when a recording is
                    // selected; otherwise null is passed to insert.
                    if (audioSelectedForLeitner != null) {
                        soundStream = main.getSoundFile(audioSelectedForLeitner.name, audioSelectedForLeitner.accent);
                    }

                    // insert reports success as a boolean, and the toast shows the matching
                    // result.
                    if (LeitnerConnection.insert(resolver, leitnerDeckItem.id, front, back, soundStream)) {
                        PrettyToast.showSuccess(main, "لغت به جعبه افزوده شد");
                    } else {
                        PrettyToast.showError(main, "لغت به جعبه افزوده نشد");
                    }
                }
                // Leaves select mode whether or not a card was inserted.
                cancelLeitnerSelectMode();
            }
        }
    }

    /**
     * Returns the one-based index of the shown entry, or -1.
     */
    public int getCurrentItemIndex() {
        return currentIndex;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Applies the user's word font style to the activity theme before inflating, so the views
        // inflated afterwards resolve their attributes against it.
        styleID = new PreferencesFont(main, Type.WORD).getFontStyle().getResId();
        main.getTheme().applyStyle(styleID, true);

        // A language set through setLanguage before the view is created takes precedence over the
        // argument.
        if (language == null) {
            language = Dictionaries.fromString(getArguments().getString(ARG_LANG));
        }
        View rootView = inflater.inflate(R.layout.word, container, false);
        scrollView = (ScrollView) rootView.findViewById(R.id.root_scroll);
        saveButton = (Button) rootView.findViewById(R.id.save_button);
        addToLeitner = (Button) rootView.findViewById(R.id.add_to_leitner_button);
        wordContentTextView = (TextViewEx) rootView.findViewById(R.id.words_content);
        wordHeaderTextView = (TextViewEx) rootView.findViewById(R.id.words_header);
        noteEditText = (EditText) rootView.findViewById(R.id.note_edit);
        noteTextView = (TextView) rootView.findViewById(R.id.note_text);
        audioContainer = (ViewGroup) rootView.findViewById(R.id.words_audio_container);
        leitnerSelectContainer = (ViewGroup) rootView.findViewById(R.id.checkboxContainer);
        buttonsContainer = (ViewGroup) rootView.findViewById(R.id.buttons_container);
        notesContainer = (ViewGroup) rootView.findViewById(R.id.notes_container);
        someContainer = (LinearLayout) rootView.findViewById(R.id.some_container);
        addNoteToLeitner = (CheckBox) rootView.findViewById(R.id.add_note_to_leitner);


        saveButton.setOnClickListener(this.saveButtonClick);
        addToLeitner.setOnClickListener(this.addToLeitnerClick);
        noteEditText.setBackgroundDrawable(null);

        // Reset so that a recreated view repeats the lookup from the arguments.
        this.currentItem = null;
        this.itemsIDS = null;
        this.currentIndex = -1;
        this.word = getArguments().getString(ARG_WORD);
        int wordId = getArguments().getInt(ARG_WORD_ID, -1);
        // Looks up entries only when a word or an ID was given. Otherwise currentItem stays null
        // and showItem shows the not-found header.
        if ($.notEmpty(word) ||
                wordId != -1) {

            DicWrapper wrapper = new DicWrapper(getDatabase(this.language));
            // When the ID lookup succeeds, the word is replaced by that entry's word, so the list
            // query below finds its siblings.
            if (wordId >= 0) {
                currentItem = wrapper.getByID(wordId);
                if (currentItem != null) {
                    this.word = currentItem.getWord();
                }
            }
            // The loop records every ID and marks the position of the requested ID. Example: IDs
            // 10, 20, 30 with wordId 20 give itemsIDS {10, 20, 30} and currentIndex 2.
            this.items = wrapper.getListByWord(this.word);
            if (this.items != null) {
                if (this.items.size() > 0) {
                    this.itemsIDS = new int[this.items.size()];
                    int i = 0;
                    for (DicItem it : this.items) {
                        this.itemsIDS[i] = it.getID();
                        if (wordId == it.getID()) {
                            currentIndex = i + 1;
                        }
                        i++;
                    }
                    // Falls back to the first entry, at index 1, when no ID was given or the ID
                    // lookup found nothing.
                    if (currentItem == null) {
                        currentItem = this.items.first();
                        currentIndex = 1;
                    }
                }
                if (this.items.size() > 1) {
                }
            }
        }
        showItem(currentItem, inflater);
        // Scrolls to the top after the first layout pass, then unregisters so later layouts do not
        // reset the user's scroll position.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                scrollView.smoothScrollTo(0, 0);
                scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        return rootView;
    }

    public Integer getItemsCount() {
        // Returns null rather than zero when no entries were found.
        return this.itemsIDS == null || this.itemsIDS.length == 0 ? null : this.itemsIDS.length;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * For null it shows a not-found header for the word and hides the notes and buttons, leaving
     * the content view untouched. Otherwise it renders the entry, wires the listeners and rebuilds
     * the audio rows. The touch listener stores the offset that the click listener then uses,
     * because touch events arrive before the click.
     */
    private void showItem(DicItem item, LayoutInflater inflater) {

        if (item == null) {
            wordHeaderTextView.setContent(DicStyler.notFound(this.word));
            notesContainer.setVisibility(View.GONE);
            buttonsContainer.setVisibility(View.GONE);

        } else {
            notesContainer.setVisibility(View.VISIBLE);
            buttonsContainer.setVisibility(View.VISIBLE);
            final DicStyler styler = new DicStyler(item);
            final BBString wordHeader = new BBString(styler.header());
            final BBString wordContent = new BBString(styler.style());
            wordHeaderTextView.setContent(wordHeader);
            wordContentTextView.setContent(wordContent);
            wordContentTextView.setOnTouchListener(this.touchListener);
            wordContentTextView.setOnClickListener(this.clickListener);
            wordHeaderTextView.setOnTouchListener(this.touchListener);
            wordHeaderTextView.setOnClickListener(this.clickListener);
            this.noteEditText.setOnFocusChangeListener(this.onFocusChangeListener);
            this.noteEditText.addTextChangedListener(this.noteTextWatcher);


            // Reset before the audio rows are rebuilt. It stays null when the entry has no
            // recordings.
            audioSelectedTextViews = null;
            ArrayList<AudioItem> audioItems = getAudios(item);


            // Drops the rows of any previously shown entry.
            audioContainer.removeAllViews();
            if ($.notEmpty(audioItems)) {
                String amr = getString(R.string.underline_accent_american);
                String br = getString(R.string.underline_accent_british);
                audioSelectedTextViews = new ArrayList<>();
                for (AudioItem audioItem : audioItems) {
                    // Each recording gets its own inflated row. The button carries the AudioItem
                    // as its tag, and the row's check view is stored at the same position in
                    // audioSelectedTextViews.
                    ViewGroup audioRoot = (ViewGroup) inflater.inflate(R.layout.audio, audioContainer, false);
                    Button audioButton = (Button) audioRoot.findViewById(R.id.talk);
                    TextView underlineAccent = (TextView) audioRoot.findViewById(R.id.words_audio_accent);
                    TextView audioChecked = (TextView) audioRoot.findViewById(R.id.audio_selected);
                    audioContainer.addView(audioRoot);
                    audioButton.setTag(audioItem);
                    audioSelectedTextViews.add(audioChecked);
                    underlineAccent.setText(audioItem.accent == Accent.AMERICAN?amr:br);
                    audioButton.setOnClickListener(audioButtonClick);
                    audioButton.setOnLongClickListener(audioButtonLongClick);
                }
            }
            // Must be set before getCurrentNoteItem, which looks the note up by this ID.
            this.currentID = item.getID();
            NoteItem noteItem = getCurrentNoteItem();
            // Loads an existing note into the editor and records it as lastSaved, so leaving the
            // editor unchanged triggers no write. A missing or null note leaves the editor as it
            // was.
            if (noteItem != null) {
                String noteText = noteItem.getContent();
                if (noteText != null) {
                    lastSaved = noteText;
                    this.noteEditText.setText(noteText);
                }
            }
        }
    }


    /**
     * Plays the recording tagged on the tapped button through the activity.
     */
    OnClickListener audioButtonClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Object t = v.getTag();
            if (t != null && t instanceof AudioItem) {
                AudioItem audioItem = (AudioItem) t;
                main.playSoundFile(audioItem.name, audioItem.accent);
            }
        }
    };

    /**
     * Acts only in select mode. It hides every check mark, then toggles the choice: long-pressing
     * the already selected recording clears it, any other selects it and shows its check.
     * Returning true consumes the press so no click, and so no playback, follows; outside select
     * mode false lets the normal click play the sound.
     */
    OnLongClickListener audioButtonLongClick = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            boolean result = false;
            // learn mode audio selection
            if (leitnerSelectMode) {
                // The check view is looked up in the same inflated row as the button, through the
                // button's parent.
                TextView checkView = (TextView) ((View) v.getParent()).findViewById(R.id.audio_selected);
                AudioItem audioItem = (AudioItem) v.getTag();
                for (TextView view : audioSelectedTextViews) {
                    view.setVisibility(View.GONE);
                }
                if (audioSelectedForLeitner == audioItem) {
                    audioSelectedForLeitner = null;
                } else {
                    audioSelectedForLeitner = audioItem;
                }
                if (audioSelectedForLeitner != null) {
                    checkView.setVisibility(View.VISIBLE);
                    checkView.bringToFront();
                }
                result = true;
            }
            return result;
        }
    };

    /**
     * Shows Save and the cursor while the note is being edited. On losing focus it hides them and
     * saves, and a repeated save is harmless because saveNote skips unchanged text.
     */
    OnFocusChangeListener onFocusChangeListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            Log.v("WordFragment", "focus for is " + hasFocus);
            if (hasFocus) {
                saveButton.setVisibility(View.VISIBLE);
                noteEditText.setCursorVisible(true);
            } else {
                saveButton.setVisibility(View.GONE);
                noteEditText.setCursorVisible(false);
                hideKeyboardAndSave((EditText) v);
            }
        }
    };

    /**
     * Looks the note up without creating it.
     */
    private NoteItem getCurrentNoteItem() {
        return getOrCreateNoteItem(false);
    }

    /**
     * Looks the note up and creates an empty one if it is missing. Used when saving.
     */
    private NoteItem getOrCreateNoteItem() {
        return getOrCreateNoteItem(true);
    }

    /**
     * Caches the note object between calls. It returns null when the ID is not positive, the
     * language is unset, or the notes realm is missing or closed.
     */
    private NoteItem getOrCreateNoteItem(boolean create) {
        Realm realm = getNoteRealm();

        // A cached object whose row was deleted or whose realm was closed is no longer valid, so
        // it is dropped and queried again.
        if (noteItem != null && !noteItem.isValid()) {
            noteItem = null;
        }

        if (noteItem == null) {
            if (this.currentID > 0 &&
                    this.language != null) {
                if (realm != null && !realm.isClosed()) {
                    noteItem = realm.where(NoteItem.class).equalTo("ID", this.currentID).findFirst();
                    // Creates the note in its own transaction, using the entry ID as its primary
                    // key value.
                    if (noteItem == null && create) {
                        realm.beginTransaction();
                        noteItem = realm.createObject(NoteItem.class, this.currentID);
                        realm.commitTransaction();
                    }
                    // Registers the change listener so later writes refresh the editor, and
                    // remembers the realm for saveNote and onDestroy.
                    if (noteItem != null) {
                        noteRealm = realm;
                        noteItem.addChangeListener(noteChangeListener);
                    }
                }
            }
        }
        return noteItem;
    }

    /**
     * Copies the note's new content into the editor. That setText also fires noteTextWatcher,
     * which updates noteTextView. Failures are only printed.
     */
    RealmChangeListener<NoteItem> noteChangeListener = new RealmChangeListener<NoteItem>() {
        @Override
        public void onChange(NoteItem element) {
            try {
                noteEditText.setText(element.getContent());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Returns null while detached or when the activity has no database wrapper for the language.
     */
    private Realm getNoteRealm() {
        DatabaseWrapper db = getDatabase(this.language);
        return db != null ? db.getNotesRealm() : null;
    }

    /**
     * Splits the pipe-separated file names for each accent, American first, then British. The pipe
     * is escaped because split takes a regex. Example: "a1|a2" and "b1" give American a1, American
     * a2, British b1.
     */
    private ArrayList<AudioItem> getAudios(DicItem item) {
        ArrayList<AudioItem> result = new ArrayList<>();
        String am = item.getVoice_am();
        String br = item.getVoice_br();
        if ($.notEmpty(am)) {
            String[] voices = am.split("\\|");
            if ($.notEmpty(voices)) {
                for (String voice : voices) {
                    AudioItem audioItem = new AudioItem();
                    audioItem.accent = Accent.AMERICAN;
                    audioItem.name = voice;
                    result.add(audioItem);
                }
            }
        }
        if ($.notEmpty(br)) {
            String[] voices = br.split("\\|");
            if ($.notEmpty(voices)) {
                for (String voice : voices) {
                    AudioItem audioItem = new AudioItem();
                    audioItem.accent = Accent.BRITISH;
                    audioItem.name = voice;
                    result.add(audioItem);
                }
            }
        }
        return result;
    }

    @Override
    public void onAttach(Context activity) {
        // The cast requires the host activity to be a MainActivity.
        main = (MainActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        // Cleared so that code running after detach sees no activity through getDatabase.
        main = null;
        super.onDetach();
    }

    private void setTitle(String title) {
        ActionBar actionBar = getActionBar();
        actionBar.setTitle(title);
    }

    private ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Returns null while detached.
     */
    private DatabaseWrapper getDatabase(Dictionaries lang) {
        return main != null ? main.getDatabaseWrapper(lang) : null;
    }

    @Override
    public MainActivity.AttachedFragment whichFragment() {
        return MainActivity.AttachedFragment.WORD;
    }

    /**
     * Returns true, consuming the back press, only when it closes select mode. Otherwise the
     * activity handles back.
     */
    @Override
    public boolean onBackPressed() {
        boolean result = false;

        if (this.leitnerSelectMode) {
            this.cancelLeitnerSelectMode();
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    public int getStyleID() {
        return this.styleID;
    }

    @Override
    public Dictionaries getLanguage() {
        return this.language;
    }

    public String getWord() {
        return this.word;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Clears the editor's focus, hides the soft keyboard, and moves focus to someContainer so the
     * editor does not regain it, then saves.
     */
    public void hideKeyboardAndSave(EditText view) {
        view.clearFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        if (someContainer != null) {
            someContainer.requestFocus();
            someContainer.performClick();
        }
        {
            // Saves whether or not someContainer exists.
            this.saveNote();
        }
    }

    /**
     * Reports a missing Leitner app when attached. Otherwise it builds the select rows: each
     * meaning followed by its examples. addSelectedToLeitnerCallbacked and checkedTextViewListener
     * both rely on this order to tie examples to the meaning above them.
     */
    private void proceedToLeitnerSelectMode() {
        if (main != null && !LeitnerDeckFetcher.isLeitnerInstalled(main.getPackageManager())) {
            onLeitnerAppNotFound();
        } else {
            leitnerSelectMode = true;
            audioSelectedForLeitner = null;
            LayoutInflater inflater = this.getLayoutInflater(null);
            for (DicMeaningItem meaning : currentItem.getMeanings()) {
                CheckedTextView checkBox = (CheckedTextView) inflater.inflate(R.layout.word_add_leitner_checkbox_meaning, leitnerSelectContainer, false);
                leitnerSelectContainer.addView(checkBox);
                checkBox.setText(meaning.getMeaning());
                checkBox.setTag(meaning);
                checkBox.setOnClickListener(checkedTextViewListener);
                for (DicExample example : meaning.getExamples()) {
                    String exen = example.getExample();
                    String exfa = example.getExample_fa();
                    // Uses whichever of the two example texts is non-empty, or both on separate
                    // lines when both are present.
                    String s = $.empty(exen) ? exfa : $.empty(exfa) ? exen : exen + "\r\n" + exfa;
                    CheckedTextView chkBox = (CheckedTextView) inflater.inflate(R.layout.word_add_leitner_checkbox_example, leitnerSelectContainer, false);
                    leitnerSelectContainer.addView(chkBox);
                    chkBox.setText(s);
                    chkBox.setTag(example);
                    chkBox.setOnClickListener(checkedTextViewListener);
                }
            }
            // Swaps the rendered content for the checkable rows and ticks the include-note box by
            // default.
            wordContentTextView.setVisibility(View.GONE);
            leitnerSelectContainer.setVisibility(View.VISIBLE);
            addNoteToLeitner.setVisibility(View.VISIBLE);
            addNoteToLeitner.setChecked(true);
            // When recordings exist, the first one is preselected with its check shown. The help
            // overlay appears only when there are at least two.
            if (audioContainer.getChildCount() > 0) {
                showLearnSelectAudio();
                View audioView = audioContainer.getChildAt(0);
                audioView.findViewById(R.id.audio_selected).setVisibility(View.VISIBLE);
                audioSelectedForLeitner = (AudioItem) audioView.findViewById(R.id.talk).getTag();
            }
            // Asks the activity to rebuild its options menu for the new mode.
            main.supportInvalidateOptionsMenu();
        }
    }

    /**
     * Toggles the tapped row. For a meaning row it also sets each following example row to the
     * meaning's new state, stopping at the next row tagged with something else. Example: checking
     * M1 checks E1 and E2 up to M2.
     */
    View.OnClickListener checkedTextViewListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v instanceof CheckedTextView) {
                CheckedTextView ctv = (CheckedTextView) v;
                ctv.setChecked(!ctv.isChecked());
                Object tag = v.getTag();
                if (tag != null && tag instanceof DicMeaningItem) {
                    int index = leitnerSelectContainer.indexOfChild(v);
                    if (index != -1) {
                        int count = leitnerSelectContainer.getChildCount();
                        for (int i = index + 1; i < count; i++) {
                            View child = leitnerSelectContainer.getChildAt(i);
                            if (child != null && child instanceof CheckedTextView) {
                                tag = child.getTag();
                                if (tag != null) {
                                    if (tag instanceof DicExample) {
                                        CheckedTextView childCTV = (CheckedTextView) child;
                                        childCTV.setChecked(ctv.isChecked());
                                    } else {
                                        // a meaning occurred
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Runs only with two or more recordings. The overlay points at the second audio row, keyed by
     * the given usage ID string.
     */
    private void showLearnSelectAudio() {
        if (this.audioContainer.getChildCount() > 1) {
            new MaterialIntroView.Builder(main)
                    .setFocusGravity(FocusGravity.CENTER)
                    .setFocusType(Focus.MINIMUM)
                    .setDelayMillis(50)
                    .enableFadeAnimation(true)
                    .performClick(false)
                    .setInfoText("برای انتخاب لهجه تلفظ، برای چند ثانیه روی آیکون نگه دارید.")
                    .setTarget(this.audioContainer.getChildAt(1))
                    .setUsageId("leitner.audio.selection.help") //THIS SHOULD BE UNIQUE ID
                    .show();
        }
    }

    /**
     * Does nothing outside select mode. The first call only constructs the fetcher with this
     * fragment as its listener; later calls call load(true). Results arrive through the
     * onLeitnerDeckQuery callbacks above.
     */
    public void addSelectedToLeitner() {
        if (leitnerSelectMode && leitnerSelectContainer != null) {
            if (deckFetcher == null) {
                deckFetcher = new LeitnerDeckFetcher(main, this);
            } else {
                deckFetcher.load(true);
            }
        }
    }

    /**
     * Leaves select mode, detaches the note listener and ignores any failure doing so. It closes
     * the notes realm through the wrapper only when this fragment obtained one; main is still set
     * here because onDetach comes later.
     */
    @Override
    public void onDestroy() {
        if (this.leitnerSelectMode) {
            this.cancelLeitnerSelectMode();
        }
        super.onDestroy();
        if (this.noteItem != null) {
            try {
                this.noteItem.removeChangeListener(noteChangeListener);

            } catch (Exception e) {
            }
            this.noteItem = null;
        }

        if (this.noteRealm != null) {
            DatabaseWrapper db = getDatabase(language);
            if (db != null) {
                db.closeNotesRealm();
            }
            noteRealm = null;
        }
    }

    /**
     * Does nothing outside select mode. It restores the content view, removes the rows so the next
     * entry rebuilds them fresh, clears the audio choice and hides every check mark.
     */
    private void cancelLeitnerSelectMode() {
        if (this.leitnerSelectMode) {
            main.supportInvalidateOptionsMenu();
            this.leitnerSelectMode = false;
            wordContentTextView.setVisibility(View.VISIBLE);
            addNoteToLeitner.setVisibility(View.GONE);
            leitnerSelectContainer.setVisibility(View.GONE);
            leitnerSelectContainer.removeAllViews();
            audioSelectedForLeitner = null;
            if (this.audioSelectedTextViews != null) {
                for (TextView selected : audioSelectedTextViews) {
                    selected.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Works in two steps: the first tap enters select mode, only when an entry is shown, and the
     * next tap starts the deck query.
     */
    private OnClickListener addToLeitnerClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (leitnerSelectMode) {
                addSelectedToLeitner();
            } else {
                if (currentItem != null) {
                    proceedToLeitnerSelectMode();
                }
            }


        }
    };

    /**
     * Saves and hides the keyboard, then hides Save. The focus listener hides it too when focus
     * leaves the editor.
     */
    private View.OnClickListener saveButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideKeyboardAndSave(noteEditText);
            saveButton.setVisibility(View.GONE);
        }
    };

    /**
     * Mirrors every edit into noteTextView, so the read-only view always shows the current editor
     * text.
     */
    TextWatcher noteTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            noteTextView.setText(s);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Saves the note first. Then, outside select mode and with a positive offset, it picks the
     * word under the last touch and opens it through the activity unless it equals the word
     * already shown. An offset of 0 is treated as no position.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            hideKeyboardAndSave(noteEditText);
            if (lastTouchPosition > 0 &&
                    !leitnerSelectMode) {
                WordPicker wordPicker = new WordPicker(lastTouchPosition, (TextView) v);
                String w = wordPicker.getWord();
                Log.v(WordFragment.class.getSimpleName(), "word picked : " + (w != null ? w : "null"));
                if (word != null &&
                        !word.equals(w)) {
                    main.showWord(wordPicker.getWord());
                }
            }
        }
    };
    /**
     * Records the character offset on every touch event. Returning false lets the click go ahead
     * and reach clickListener.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            lastTouchPosition = new TextViewPosition((TextView) v).getOffsetForPosition(event.getX(), event.getY());
            return false;
        }
    };

    public Dictionaries getNewLanguage() {
        return newLanguage;
    }

    public void setNewLanguage(Dictionaries newLanguage) {
        this.newLanguage = newLanguage;
    }

    /**
     * Set through setLanguage or, failing that, from the arguments in onCreateView. getDatabase
     * and the note lookup use it.
     */
    private Dictionaries language = null;

    public void setLanguage(Dictionaries language) {
        this.language = language;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Skips the write when the editor equals lastSaved. Otherwise it gets or creates the note,
     * writes the text in a transaction on noteRealm, and records it. When no note was loaded,
     * lastSaved is null, so even empty text creates a note with empty content.
     */
    private void saveNote() {
        String edited = noteEditText.getText().toString();

        if (lastSaved != null &&
                lastSaved.equals(edited)) {
            Log.v("WordFragment", "saved before, so skip " + edited);
        } else {
            Log.v("WordFragment", "to save " + edited);
            NoteItem noteItem = getOrCreateNoteItem();
            if (noteItem != null &&
                    this.noteRealm != null) {
                noteRealm.beginTransaction();
                noteItem.setContent(edited);
                noteRealm.commitTransaction();
                lastSaved = edited;
            }
        }
    }

    /**
     * Declares the single callback for a missing Leitner app.
     */
    public interface FragmentInteraction {
        void onLeitnerAppNotFound();
    }

    public boolean isLeitnerSelectMode() {
        return leitnerSelectMode;
    }

    /**
     * Returns the array itself, so a caller's changes to it are seen by this fragment.
     */
    public int[] getItemsIDS() {
        return this.itemsIDS;
    }

}
