/*
 * Renders the playback screen for one stored vnote (a voice note), and holds the play and pause
 * state flags that the start, pause and stop methods set. bindVnote stores the ids in the
 * VnoteDetails object kept as the view's tag and loads the cached vnote info. It then inflates a
 * video or standard layout, collects the views into fields and calls setDetails. setDetails
 * chooses the sender, date and transcript content and finishes in updateUpsell, which decides the
 * trial, subscribe and importance widgets. The transcription, help and subscribe views come from
 * ViewStubs that are inflated on first need. The hosting form is the context, the click and seek
 * listener, and the source of strings and trial state.
 */
package com.lanrerex.app.vnotes;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import adapter.ImportanceAdapter;
import adapter.VnoteListAdapter;
import nuisance.NuisanceResult;
import blocking.BlockedNumbersStore;
import com.lanrerex.app.activities.SM_VnoteLazyLoadActivity;
import com.lanrerex.app.widgets.SM_AppCompatEditText;
import com.lanrerex.app.widgets.SM_AppCompatSeekBar;
import com.albebex.vvm.R;
import com.lanrerex.integration.app.CM_App;
import com.dallenia.common.utils.CellularNetworkHelper;
import app.config2.FeatureFlags;
import contacts.ContactLookup;
import device.IntHolder;
import drawables.LetterAvatarDrawable;
import app.vnote.files.VnoteFiles;
import app.logging.DebugLog;
import app.logging.TimedEvent;
import base.BaseVnoteHelper;
import metrics.VvmAnalytics;
import mms.MessageEntry;
import mms.VnoteLogFactory;
import app.audio2.BrandTheme;
import app.audio2.ThemeDrawableTinter;
import app.vtr.XmlResponseParser;
import app.http.CalendarDate;
import app.http.ContactValidator;
import app.http.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The view fields are filled by bindVnote after it inflates a layout, so they are null before that
 * call. The transcription, help and subscribe fields stay null until their stubs are inflated. The
 * inner VnoteDetails reads and writes all of them directly.
 */
public class VnotePlaybackView extends RelativeLayout {

    /**
     * The hosting form is also this view's Context, the click and seek listener for the controls,
     * and the source of strings, trial state and text-selection callbacks.
     */
    protected CM_VnotePlaybackForm form;
    protected ImageButton playButton;
    protected ImageButton pauseButton;
    protected ImageButton speakerOnButton;
    protected ImageButton speakerOffButton;
    protected ImageButton bluetoothButton;
    protected SM_AppCompatSeekBar seekBar;
    protected ImageView contactImage;
    protected TextView nameText;
    protected TextView senderText;
    protected TextView dateText;
    protected TextView playTimeText;
    protected LinearLayout messageInfoLayout;
    protected LinearLayout fallbackLayout;
    protected TextView transcribedText;
    View transcriptionLayout;
    LinearLayout upgradePromptLayout;
    TextView upgradePrompt;
    /**
     * Read status copied from the cache item in bindVnote; a value of 1 shows permaSaveIndicator.
     */
    protected int permaSaveState;
    protected View permaSaveIndicator;

    protected RelativeLayout progressbarLayout;

    /**
     * Both flags are reset at the start of each updateSenderViews run. They are set when a real
     * contact photo is drawn or resolveDisplayName finds a contact. The blocked-number callback
     * reads copies of them so it does not overwrite that photo or name.
     */
    private boolean avatarShown = false;
    private boolean contactResolved = false;

    protected ImageView trialImage;
    protected TextView helpText; // Upsell text shown in place of a transcription
    protected View subscribeSpacer;
    protected TextView learnMoreText;
    protected TextView subscribeText;
    protected Spinner importanceSpinner;
    protected SM_AppCompatEditText importanceNoteEdit;
    /**
     * Importance code read from the cache in setDetails; setImportanceFlagSpinnerView maps it to a
     * spinner position, and saveImportanceNote compares it with 1.
     */
    protected int importance;
    /**
     * Note text from the cache, shown in the note editor and replaced with the editor text by
     * saveImportanceNote.
     */
    protected String importanceNote;
    /**
     * Set by the spinner listener to 2 for Low and 3 for High just before form.onImportanceChanged
     * is called; the Note and None positions leave it unchanged.
     */
    protected int importanceValue;
    /**
     * Decides whether the transcription layout is shown when it is inflated or when its text is
     * updated, and whether the help text keeps its layout visibility in showFreeTrialStub.
     */
    protected boolean inlineMode;
    /**
     * Set to true only when bindVnote inflates the video layout.
     */
    public boolean videoMode = false;

    /**
     * The tag must hold a VnoteDetails before bindVnote runs, because every later step reads it
     * back through getTag.
     */
    public VnotePlaybackView(CM_VnotePlaybackForm context, boolean inlineMode) {
        super(context);
        this.form = context;
        this.inlineMode = inlineMode;
        setTag(new VnoteDetails());
    }

    /**
     * Shared by the upgrade prompt and the help-text links; every linked span opens the form's
     * upgrade screen, whichever match was tapped.
     */
    private LinkSpan.OnLinkClickListener upsellClickListener = new LinkSpan.OnLinkClickListener() {
        @Override
        public void onLinkClicked(View widget, String[] matches, String linkText, int linkIndex) {
            form.showUpgradeScreen();
        }
    };

    // Variables to track playback state
    private boolean paused = false;
    /**
     * Both false means stopped. Each of startPlayback, pausePlayback, markPaused and stopPlayback
     * sets both flags, so the two are never true at the same time.
     */
    private boolean playing = false;

    public boolean isPlaying() {
        return playing;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Returns true once this class has inflated the transcription views, or while the stub is
     * still in the hierarchy. Android removes a ViewStub from the hierarchy when it is inflated,
     * so after that only the transcribedText check can succeed. Returns false for a layout that
     * has no such stub.
     */
    public boolean hasTranscriptionViews() {
        ViewStub playbackViewsStub = (ViewStub) findViewById(R.id.playback_views_stub);
        if (this.transcribedText != null) {
            return true;
        }
        return (playbackViewsStub != null);
    }

    /**
     * Cache-first lookup used by bindVnote. On a miss it reads the first cursor row with the
     * extended projection, fills a new CachedVnoteInfo, refreshes its MIME info and caches it. A
     * missing cursor or an empty result logs an error, sets errorCode to 27 and returns null. On a
     * hit, MIME info is refreshed only when a summary exists but has null message keys, or when
     * there is no summary and exactly one state. This lookup does not check the files on disk.
     */
    private CachedVnoteInfo loadVnote(int vnoteId, IntHolder errorCode, int playbackDir) {
        VnoteCache vnoteCache = VnoteManager.getVnoteCache(playbackDir);
        CachedVnoteInfo cached = vnoteCache.getItemById(vnoteId);
        if (cached == null) {
            Cursor vnoteCursor = vnoteCache.queryVnote(this.form, vnoteId, SM_VnoteLazyLoadActivity.EXTENDED_PROJECTION);
            if (vnoteCursor != null) {
                if (vnoteCursor.moveToFirst()) {
                    cached = new CachedVnoteInfo();
                    MessageEntry info = VnoteHelper.readVnoteFromCursor(vnoteCursor);
                    VnoteCache.fillCacheItem(this.form, info, cached);
                    VnoteCache.updateMimeInfo(this.form, vnoteId, playbackDir, cached);
                    vnoteCursor.close();
                    vnoteCache.putItemDirect(vnoteId, cached);
                } else {
                    vnoteCursor.close();
                    DebugLog.logError(6, "Vnote retrieve failed " + vnoteId);
                    errorCode.value = 27;
                    return null;
                }
            } else {
                DebugLog.logError(6, "Vnote retrieve failed " + vnoteId);
                errorCode.value = 27;
                return null;
            }
        } else {
            String summary = cached.getSummary();
            if (!TextUtils.isEmpty(summary)) {
                if (cached.getMessageKeys() == null) {
                    VnoteCache.updateMimeInfo(this.form, vnoteId, playbackDir, cached);
                }
            } else {
                if (cached.getStates().length == 1) {
                    VnoteCache.updateMimeInfo(this.form, vnoteId, playbackDir, cached);
                }
            }
        }

        return cached;
    }

    /**
     * Has no body, so position updates change nothing in this view.
     */
    public void onPositionChanged(int currentPositionMs) {
    }

    public TextView getContactTextView() {
        return this.nameText;
    }

    /**
     * Makes sure the transcription views exist, then inflates the buttons stub once. A non-null
     * subscribeSpacer shows that inflation has already happened, so later calls do nothing. Both
     * inflated links use the form as their click listener.
     */
    public void showVoiceToTextButtons() {
        inflateTranscriptionViews();
        if (subscribeSpacer == null) {
            ViewStub playbackViewsStub = (ViewStub) findViewById(R.id.playback_buttons_stub);
            if (playbackViewsStub != null) {
                LinearLayout playbackView = (LinearLayout) playbackViewsStub.inflate();
                learnMoreText = (TextView) playbackView.findViewById(R.id.voicetoTextLearnMore);
                learnMoreText.setOnClickListener(form);
                subscribeText = (TextView) playbackView.findViewById(R.id.voice_to_text_subscribeBtn);
                subscribeText.setSoundEffectsEnabled(false);
                String subscribeButtonCaption = this.form.getString(R.string.button_subscribe_voicetotext_en);
                // The empty-href anchor makes Html.fromHtml style the caption as a link; the tap
                // is handled by the form's click listener, not by the URL.
                String spannedSubscribeCaption = "<a href=\"\">" + subscribeButtonCaption + "</a>";
                subscribeText.setText(Html.fromHtml(spannedSubscribeCaption));
                subscribeText.setOnClickListener(form);
                subscribeSpacer = findViewById(R.id.subscribeBtn_top_spacer);
            }
        }
    }

    /**
     * Inflates the help stub once, guarded by helpText being null. Outside inline mode the help
     * text starts hidden; in inline mode its layout visibility is left unchanged. updateUpsell
     * calls this method to obtain trialImage and helpText before using them.
     */
    public void showFreeTrialStub() {
        inflateTranscriptionViews();
        if (helpText == null) {
            ViewStub playbackHelpStub = (ViewStub) findViewById(R.id.playback_help_stub);
            if (playbackHelpStub != null) {
                LinearLayout playbackHelp = (LinearLayout) playbackHelpStub.inflate();
                trialImage = (ImageView) playbackHelp.findViewById(R.id.freeTrialImage);
                helpText = (TextView) playbackHelp.findViewById(R.id.stubText);
                if (this.inlineMode) {
                    ((VnotePlaybackView.VnoteDetails) getTag()).isTranscriptionOnly();
                }
                else {
                    helpText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Runs only while transcribedText is null, so repeat calls do nothing. It finds the upgrade
     * prompt views, inflates the transcription stub, tints the text-selection handles with the
     * brand accent color, and shows the transcription layout only in inline mode. If the stub is
     * missing, transcribedText stays null and callers must check it.
     */
    public void inflateTranscriptionViews() {
        if (this.transcribedText == null) {
            this.upgradePrompt = (TextView) findViewById(R.id.upgradePrompt);
            this.upgradePromptLayout = (LinearLayout) findViewById(R.id.upgradePromptLayout);
            ViewStub playbackViewsStub = (ViewStub) findViewById(R.id.playback_views_stub);
            if (playbackViewsStub != null) {
                LinearLayout playbackViews = (LinearLayout) playbackViewsStub.inflate();
                this.transcribedText = (TextView) playbackViews.findViewById(R.id.transcribedText);
                this.transcriptionLayout = findViewById(R.id.transcriptionLayout);

                // From API 29 the selection-handle drawables can be read and set directly, so each
                // handle that is a BitmapDrawable gets an SRC_ATOP accent filter. Older versions
                // use the edit-text tint helper instead.
                if (Build.VERSION.SDK_INT >= 29) {
                    if (this.transcribedText.getTextSelectHandle() instanceof BitmapDrawable) {
                        BitmapDrawable bmpD = (BitmapDrawable) this.transcribedText.getTextSelectHandle();
                        bmpD.setColorFilter(BrandTheme.getAccentColor(this.getContext()), PorterDuff.Mode.SRC_ATOP);
                        this.transcribedText.setTextSelectHandle(bmpD);
                    }
                    if (this.transcribedText.getTextSelectHandleRight() instanceof BitmapDrawable) {
                        BitmapDrawable bmpD = (BitmapDrawable) this.transcribedText.getTextSelectHandleRight();
                        bmpD.setColorFilter(BrandTheme.getAccentColor(this.getContext()), PorterDuff.Mode.SRC_ATOP);
                        this.transcribedText.setTextSelectHandleRight(bmpD);
                    }
                    if (this.transcribedText.getTextSelectHandleLeft() instanceof BitmapDrawable) {
                        BitmapDrawable bmpD = (BitmapDrawable) this.transcribedText.getTextSelectHandleLeft();
                        bmpD.setColorFilter(BrandTheme.getAccentColor(this.getContext()), PorterDuff.Mode.SRC_ATOP);
                        this.transcribedText.setTextSelectHandleLeft(bmpD);
                    }
                } else {
                    SM_AppCompatEditText.tintView(this.transcribedText, BrandTheme.getAccentColor(this.getContext()));
                }

                if (inlineMode) {
                    transcriptionLayout.setVisibility(View.VISIBLE);
                }
                else {
                    transcriptionLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Holds the state of one vnote as the outer view's tag. loadPlaybackInfo fills it from the
     * cache without touching views, and setDetails and the update methods push it into the views.
     * Its view work therefore needs the layout that bindVnote inflates.
     */
    public class VnoteDetails {
        /**
         * The first file state when the form supports it or when it equals 30; otherwise 0.
         */
        private int mediaType;
        /**
         * senderName when that is non-empty, otherwise senderAddress. It is used for the avatar
         * lookup, the address line and the blocked-number check.
         */
        private String senderNumber;
        protected boolean showAvatar;
        protected boolean showSender;
        protected boolean showPlayer;
        protected boolean showDetails;
        private int fileCount;
        /**
         * label and playbackDirName are comma-separated lists taken from the mailbox and recipient
         * ids; loadPlaybackInfo splits them into fileNames.
         */
        private String label;
        private String playbackDirName;
        private String forwardedBy;
        private String senderName;
        private String senderAddress;
        private String contactName;
        /**
         * Holds the first cached timestamp. The display code multiplies it by 1000 before
         * formatting it as a date and time, and treats zero as having no timestamp.
         */
        private long durationMs;
        private int playedSeconds;
        /**
         * Comes from the cached duration; updateProgress clamps playedSeconds to it and divides by
         * it only when it is positive.
         */
        private int totalSeconds;
        /**
         * The file matching flag 4, or failing that flag 128, from the cached file list; it is
         * empty when neither matches.
         */
        private String transcriptFile;
        /**
         * The first name in the cached file list; it is also tested against the welcome and
         * getting-started message keys.
         */
        private String senderFile;
        /**
         * The parsed transcription, taken from the cache or parsed lazily from transcriptFile;
         * once set, loadTranscript reuses it instead of parsing again.
         */
        private XmlResponseParser.XmlResponse xmlResponse;
        /**
         * Bit set built from the file states by loadPlaybackInfo; hasFlag tests it.
         */
        private int flags = 0;
        /**
         * Cached message flags. Bits 0x200 and 0x8000, when both are set, enable the subscribe
         * text in updateUpsell.
         */
        private long messageFlags = 0L;
        private boolean loaded = false;
        /**
         * Tokens from label followed by tokens from playbackDirName. Element 0 stands in for the
         * sender in directories 1 and 2.
         */
        private Vector<String> fileNames = new Vector<>();
        /**
         * vttFile and amrFile receive the files matching flags 8 and 1 in loadPlaybackInfo.
         */
        private String vttFile = null;
        private String amrFile = null;
        private String pendingFile = null;
        /**
         * Both ids stay at -1 until setIds; isSameVnote compares both.
         */
        protected int vnoteId = -1;
        private int playbackDir = -1;

        /**
         * Null text becomes empty. It makes sure the views exist, tints the thumb icons, and sets
         * the layout visibility by mode. Expiry-notice senders show the response's display name as
         * HTML with tappable links, falling back to the plain text when that name is blank; all
         * others show the message as plain text. loadTranscript wraps this call in a catch, so a
         * failure here is logged rather than thrown on.
         */
        private void updateTranscriptText(String msg) {
            CharSequence text = msg;
            if (msg == null) {
                msg = "";
                text = msg;
            }

            inflateTranscriptionViews();

            ImageView thumbUp = (ImageView) findViewById(R.id.thumbUp);
            if (thumbUp != null) {
                ThemeDrawableTinter.tintImageView(getContext(), thumbUp);
            }
            ImageView thumbDown = (ImageView) findViewById(R.id.thumbDown);
            if (thumbDown != null) {
                ThemeDrawableTinter.tintImageView(getContext(), thumbDown);
            }

            boolean welcomeText = VnoteHelper.isVttExpiryNotice(this.senderAddress);

            if (inlineMode) {
                transcriptionLayout.setVisibility(View.VISIBLE);
            }
            else {
                transcriptionLayout.setVisibility(View.GONE);
            }
            if (welcomeText) {
                String sender = VnoteHelper.resolveDisplayName(xmlResponse);
                transcribedText.setText(!StringUtil.isBlank(sender) ? Html.fromHtml(sender) : text);
                transcribedText.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                transcribedText.setText(msg);
            }

            // Directory 1 skips the form's custom text-selection callback.
            if (this.playbackDir == 1) {
                return;
            }
            ActionMode.Callback customHandler = form.createSelectionCallback(transcribedText);
            transcribedText.setCustomSelectionActionModeCallback(customHandler);
        }

        /**
         * ORs in new bits, so flags only accumulate; loadPlaybackInfo is the only place that
         * replaces the whole set.
         */
        private void addFlags(int newFlags) {
            this.flags |= newFlags;
        }

        /**
         * Every listed file must exist in the SD-card or normal vnote directory. An empty array
         * passes, and a null array fails.
         */
        private boolean hasVnoteFiles(int playbackDir, String[] vnoteFiles) {
            if (vnoteFiles == null) {
                DebugLog.logError(6, "Vnote vnoteFiles is null for vnoteid " + this.vnoteId);
                return false;
            }
            String fileDir;
            if (VnoteHelper.isExternalDirectory(playbackDir)) {
                fileDir = VnoteHelper.getSdCardSmvvmPath();
            } else {
                fileDir = VnoteHelper.getVnoteStorageDir();
            }

            // External directories resolve names against the SD-card path and all others against
            // internal storage. The first missing file returns false at once.
            for(String vnoteFile: vnoteFiles) {
                File exists = new File(fileDir, vnoteFile);
                if (!exists.exists()) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Works like the outer loadVnote, but a cache hit whose files are missing on disk is
         * treated as a miss and rebuilt from the database. For example, a cached entry that lists
         * a deleted file fails hasVnoteFiles and is read again from the cursor. On a real hit,
         * MIME info is also refreshed when message keys are empty or the file and state counts
         * differ. A missing cursor or row returns null with errorCode 27.
         */
        private CachedVnoteInfo loadVnoteInfo(Context context, int vnoteId, int playbackDir, IntHolder errorCode) {
            VnoteCache vnoteCache = VnoteManager.getVnoteCache(playbackDir);
            CachedVnoteInfo cached = vnoteCache.getItemById(vnoteId);
            if (cached == null || !hasVnoteFiles(playbackDir, cached.getFileNames())) {
                Cursor vnoteCursor = vnoteCache.queryVnote(context, vnoteId, SM_VnoteLazyLoadActivity.EXTENDED_PROJECTION);
                if (vnoteCursor != null) {
                    if (vnoteCursor.moveToFirst()) {
                        cached = new CachedVnoteInfo();
                        MessageEntry info = VnoteHelper.readVnoteFromCursor(vnoteCursor);
                        VnoteCache.fillCacheItem(context, info, cached);
                        VnoteCache.updateMimeInfo(context, vnoteId, playbackDir, cached);
                        vnoteCursor.close();
                        vnoteCache.putItemDirect(vnoteId, cached);
                    } else {
                        vnoteCursor.close();
                        DebugLog.logError(6, "Vnote retrieve failed " + vnoteId);
                        errorCode.value = 27;
                        return null;
                    }
                } else {
                    DebugLog.logError(6, "Vnote retrieve failed " + vnoteId + " from cache dir " + vnoteCache.dirId + " playback dir is " + this.playbackDir);
                    errorCode.value = 27;
                    return null;
                }
            } else {
                String summary = cached.getSummary();
                if (!TextUtils.isEmpty(summary)) {
                    if (cached.getMessageKeys() == null || cached.getMessageKeys().length == 0 || cached.getFileNames().length != cached.getStates().length) {
                        VnoteCache.updateMimeInfo(context, vnoteId, playbackDir, cached);
                    }
                } else {
                    if (cached.getStates().length == 1)
                        VnoteCache.updateMimeInfo(context, vnoteId, playbackDir, cached);
                }
            }
            return cached;
        }

        // Picks the file whose extension matches the given content flag
        private String findFileWithType(String[] contents, int fileType) {
            // Returns an empty string unless the flag is set or the list is empty. Matching is a
            // case-insensitive substring test, so the first name containing the suffix anywhere
            // wins. Flags 2, 4 and 128 all look for ".txt". For example, names {"a.AMR", "b.txt"}
            // with flag 1 give "a.AMR". A flag not listed maps to an empty suffix, which every
            // name contains, so the first name is returned.
            if (!hasFlag(fileType)) {
                return "";
            }
            String substr;
            switch (fileType) {
                case 1:
                    substr = ".amr";
                    break;
                case 2:
                case 4:
                    substr = ".txt";
                    break;
                case 8:
                    substr = ".ADF";
                    break;
                case 64:
                    substr = ".mp4";
                    break;
                case 128:
                    substr = ".txt";
                    break;
                default:
                    substr = "";
                    break;
            }
            substr = substr.toLowerCase();
            for (String name : contents) {
                if (name.toLowerCase().contains(substr)) {
                    return name;
                }
            }
            return "";
        }

        /**
         * Directories 1 and 2 look up the first fileNames entry and return null when that list is
         * empty. Every other directory looks up senderNumber. The int array is passed through to
         * resolveContact unchanged.
         */
        private ContactLookup.ContactInfo resolveAvatarSource(int[] avatarType) {
            if ((playbackDir != 1) && (playbackDir != 2)) {
                return VnoteHelper.resolveContact(this.senderNumber, avatarType);
            }
            if (fileCount > 0) {
                return VnoteHelper.resolveContact(fileNames.get(0), avatarType);
            }
            return null;
        }

        /**
         * Flag 4 or 128 requires a non-empty transcriptFile. Without those, flag 2 requires a
         * non-empty senderFile, and with none of the three the result is false. updateUpsell hides
         * the subscribe and help prompts when this returns true.
         */
        boolean hasPlayableText() {
            if (!hasFlag(4) && !hasFlag(128)) {
                if (hasFlag(2)) {
                    return !TextUtils.isEmpty(senderFile);
                }
                return false;
            }
            return !TextUtils.isEmpty(transcriptFile);
        }

        boolean isSameVnote(int vnoteId, int playbackDir) {
            return (vnoteId == this.vnoteId && playbackDir == this.playbackDir);
        }

        public boolean hasFlag(int flag) {
            return (flag & this.flags) != 0;
        }

        /**
         * Moves the thumb to the bar's maximum and stores that maximum in playedSeconds; the value
         * is not a count of seconds until updateProgress overwrites it.
         */
        void initSeekBar() {
            int maxProgress = this.playedSeconds = seekBar.getMax();
            seekBar.setProgress(maxProgress);
        }

        /**
         * Needs loadPlaybackInfo to have run and the layout to be bound. It reads importance from
         * the cache and decides avatar, sender, player and date visibility per directory, then
         * refreshes the sender views. Last it routes the transcript by flag: with 4, 32 or 128 it
         * loads transcriptFile; otherwise it tries 2 (load senderFile), 8 (transcription area), 64
         * (hide the scroll area), and with none of these it falls through to updateUpsell.
         */
        void setDetails() {
            this.showAvatar = true;
            this.showSender = true;
            this.showDetails = true;
            IntHolder errorCode = new IntHolder();
            CachedVnoteInfo cached = loadVnoteInfo(form, this.vnoteId, this.playbackDir, errorCode);
            importance = cached.getImportance();
            importanceNote = cached.getImportanceNote();
            int dir = this.playbackDir;
            boolean noDuration = false;

            // Directories 1, 6 and 7 hide the player; all others show it.
            if (dir != 1 && dir != 6 && dir != 7) {
                this.showPlayer = true;
            } else {
                this.showPlayer = false;
            }

            String dateTxt = "";
            int dateVisibility = View.VISIBLE;
            boolean isWelcome = false;
            boolean hasUnknownAddress = false;
            boolean isMySender = false;
            // Directories 3, 6, 7 and the external (SD-card) ones read sender details from the
            // message. For 1 and 2 they come from the first file-list entry.
            if (dir != 3 && dir != 6 && dir != 7 && !VnoteHelper.isExternalDirectory(dir)) {
                // In directories 1 and 2 with at least one list entry, the sender line is always
                // hidden, and the avatar too when the first entry is not a global number. The date
                // shows time above date unless durationMs is zero, which hides it. Other
                // directories in this branch keep the defaults and an empty date.
                if (this.playbackDir == 1 || this.playbackDir == 2) {
                    String date = CalendarDate.formatDate(durationMs * 1000L, 1, 1);
                    String time = CalendarDate.formatTime(durationMs * 1000L, form.getTimeFormat());
                    if (fileCount > 0) {
                        if (!ContactValidator.isGlobalNumber(fileNames.get(0))) {
                            this.showAvatar = false;
                            this.showSender = false;
                        }
                        if (durationMs != 0L) {
                            dateTxt = time + "\n" + date;
                        } else {
                            dateVisibility = View.GONE;
                        }
                        this.showSender = false;
                    }
                }
            } else {
                // A zero timestamp hides the avatar, the sender line and the date.
                noDuration = durationMs == 0L;
                isWelcome = VnoteHelper.isVttExpiryNotice(this.senderAddress);
                if (noDuration) {
                    this.showAvatar = false;
                    this.showSender = false;
                    dateVisibility = View.GONE;
                } else {
                    if (senderNumber != null) {
                        hasUnknownAddress = senderNumber.startsWith("unknown@");
                        String ownNumber = CM_App.getDeviceMdn();
                        // Sender numbers starting with the own number count as the user's own
                        // message, which hides the sender line. An unknown own number matches none.
                        isMySender = (!TextUtils.isEmpty(ownNumber) && senderNumber.startsWith(ownNumber))
                                || TextUtils.isEmpty(senderNumber);
                        if (!ContactValidator.isGlobalNumber(senderNumber) || hasUnknownAddress || isWelcome) {
                            this.showAvatar = false;
                            this.showSender = false;
                        }
                    }
                }
                boolean hasActivationMessage = VnoteHelper.isWelcomeMessageKey(new String[]{this.senderFile});
                boolean isDeferredMessage = VnoteHelper.isGettingStartedMessageKey(new String[]{this.senderFile});
                // Recomputes showSender and overrides the assignments above. The sender line shows
                // only when the first file is neither a welcome nor a getting-started key, and
                // none of these hold: zero timestamp, own number, unknown address, expiry notice.
                this.showSender = !hasActivationMessage && !isDeferredMessage && !noDuration && !isMySender
                        && !hasUnknownAddress && !isWelcome;
                // Time above date, separated by a newline, the same order as in the branch for
                // directories 1 and 2.
                dateTxt = !noDuration ? CalendarDate.formatTime(this.durationMs * 1000L, form.getTimeFormat())
                        + "\n" + CalendarDate.formatDate(this.durationMs * 1000L, 1, 1) : "";
            }

            dateText.setVisibility(dateVisibility);
            dateText.setText(dateTxt);

            // updateSenderViews applies its own per-directory rules; it does not read showAvatar
            // or showSender.
            updateSenderViews();

            // Flags 4, 32 and 128 lead to the final path, which loads transcriptFile. Only when
            // none of them is set are flags 2, 8 and 64 tried, in that order, and each of those
            // branches returns.
            if (!hasFlag(4) && !hasFlag(32) && !hasFlag(128)) {
                if (hasFlag(2)) {
                    loadTranscript(senderFile);
                    return;
                }
                if (hasFlag(8)) {
                    inflateTranscriptionViews();
                    if (!TextUtils.isEmpty(this.transcriptFile)) {
                        if (transcribedText != null) {
                            transcriptionLayout.setVisibility(View.VISIBLE);
                            loadTranscript("");
                        }
                    } else {
                        if (transcribedText != null) {
                            transcriptionLayout.setVisibility(View.GONE);
                        }
                    }
                    hasFlag(32);
                    return;
                }
                if (hasFlag(64)) {
                    findViewById(R.id.scroll).setVisibility(View.GONE);
                    return;
                }
                if (transcribedText != null) {
                    transcriptionLayout.setVisibility(View.GONE);
                }

                // When flag 1 is the only bit set, the fallback layout is hidden before the upsell
                // is shown.
                if (this.flags == 1 && fallbackLayout != null) {
                    fallbackLayout.setVisibility(View.GONE);
                }

                updateUpsell();
                return;
            }
            String contents = transcriptFile;
            if (!noDuration && !isMySender && !hasUnknownAddress && !isWelcome) {
                hasFlag(32);
            }
            DebugLog.logDebug(6, "TransMsg: in setDetails() : file = " + this.transcriptFile);
            loadTranscript(contents);
        }

        /**
         * Acts only when both buttons exist. true shows play and hides pause, and false does the
         * reverse, so exactly one of them is visible.
         */
        void setPlayButtonVisible(boolean visible) {
            if (playButton != null) {
                if (pauseButton != null) {
                    if (visible) {
                        pauseButton.setVisibility(View.GONE);
                        playButton.setVisibility(View.VISIBLE);
                        return;
                    }
                    playButton.setVisibility(View.GONE);
                    pauseButton.setVisibility(View.VISIBLE);
                }
            }
        }

        void setIds(int vnoteId, int playbackDir) {
            this.vnoteId = vnoteId;
            this.playbackDir = playbackDir;
        }

        void markLoaded() {
            this.loaded = true;
        }

        /**
         * Resets the avatar state and image, then builds a name line and an address line for the
         * directory. An empty name falls back to the address, and the address line is hidden when
         * it is empty or equals the name. A forwarded message appends the forward marker to the
         * name. An asynchronous blocked-number lookup may then replace the avatar or the name.
         */
        void updateSenderViews() {
            // Nothing is updated without the message info layout, which bindVnote looks up after
            // inflating.
            if (messageInfoLayout == null) {
                return;
            }

            avatarShown = false;
            contactResolved = false;
            contactImage.setImageResource(R.drawable.user_avatar);

            String nameLine;
            String addressLine;
            // Directories 1 and 2 take the sender from the first fileNames entry, and 3, 6, 7 and
            // external directories use senderNumber with contact lookups. Any other directory, or
            // an empty list, gets empty lines.
            if (this.playbackDir != 3 &&
                    this.playbackDir != 6 &&
                    this.playbackDir != 7 &&
                    !VnoteHelper.isExternalDirectory(this.playbackDir)) {
                if ((this.playbackDir != 1 && this.playbackDir != 2) || fileCount <= 0) {
                    nameLine = "";
                    addressLine = "";
                } else {
                    String calleridname = fileNames.get(0);
                    boolean isActivation = VnoteHelper.isActivationSender(calleridname);
                    boolean isAvatarActivation = VnoteHelper.isAnimatesActivationMessage(calleridname);
                    // Activation senders show a fixed activation title, no address and a
                    // non-clickable avatar; the animated activation variant gets its own title.
                    // Other senders get a looked-up name and an address line.
                    if (isActivation) {
                        VnoteHelper.getContactAvatar(form, null, false, R.drawable.user_avatar, VnoteHelper.MessageType.ACTIVATION_MESSAGE_TYPE.value);
                        nameLine = form.getString(R.string.voicemail_activation_message);
                        contactImage.setClickable(false);
                        addressLine = "";
                    } else if (!isAvatarActivation) {
                        int messageType = VnoteHelper.MessageType.REGULARVOICEMAIL_MESSAGE_TYPE.value;
                        ContactLookup.ContactInfo info = resolveAvatarSource(new int[1]);
                        nameLine = VnoteHelper.lookupValidAddress(calleridname);
                        if (info != null) {
                            Bitmap image = VnoteHelper.getContactAvatar(form, info, false,
                                    R.drawable.user_avatar, messageType);
                            if (image != null) {
                                contactImage.setImageBitmap(image);
                                contactImage.setContentDescription(this.contactName);
                            } else {
                                // Without a photo, the first character of the contact's display
                                // name is drawn as a letter avatar; a display name starting with
                                // "M" shows "M".
                                String initials = info.displayName.substring(0, 1);
                                LetterAvatarDrawable defaultImage =
                                        new LetterAvatarDrawable(getContext(), initials);
                                contactImage.setImageDrawable(defaultImage);
                                contactImage.setContentDescription(info.displayName);
                            }
                            contactImage.setOnClickListener(null);
                        }
                        if (nameLine == null)
                            nameLine = "";
                        if (calleridname != null) {
                            // A global number is shown formatted; any other caller id is shown as
                            // it is.
                            addressLine = ContactValidator.isGlobalNumber(calleridname)
                                    ? VnoteHelper.formatAddress(calleridname) : calleridname;
                        } else {
                            addressLine = "";
                        }
                    } else {
                        VnoteHelper.getContactAvatar(form, null, false, R.drawable.user_avatar, VnoteHelper.MessageType.ACTIVATION_MESSAGE_TYPE.value);
                        nameLine = form.getString(R.string.avatar_activation_message);
                        contactImage.setClickable(false);
                        addressLine = "";
                    }
                }
            } else {
                boolean isActivationMessage = VnoteHelper.isWelcomeMessageKey(new String[]{ this.senderFile });
                boolean isDeferredMessage = VnoteHelper.isGettingStartedMessageKey(new String[]{ this.senderFile });
                // isAudio is true exactly when durationMs is zero. Together with the expiry-notice
                // test and the two key tests it picks the message type, and any of the four sends
                // the message to the generic-avatar branch.
                boolean isAudio = (durationMs == 0L);
                boolean isTranscription = VnoteHelper.isVttExpiryNotice(this.senderAddress);

                int messageType = VnoteHelper.messageTypeFor(isAudio, isTranscription, isActivationMessage, isDeferredMessage);

                // Only ordinary messages look up a contact. avatarShown is set only when a real
                // photo is drawn, so the lookup callback will not replace that photo.
                if (!isAudio && !isTranscription && !isDeferredMessage && !isActivationMessage) {
                    ContactLookup.ContactInfo info = resolveAvatarSource(new int[1]);
                    if (info != null) {
                        Bitmap image = VnoteHelper.getContactAvatar(form, info, false,
                                R.drawable.user_avatar, messageType);
                        if (image != null) {
                            avatarShown = true;
                            contactImage.setImageBitmap(image);
                            contactImage.setContentDescription(this.contactName);
                        } else {
                            String initials = info.displayName.substring(0, 1);
                            LetterAvatarDrawable defaultImage =
                                    new LetterAvatarDrawable(getContext(), initials);
                            contactImage.setImageDrawable(defaultImage);
                            contactImage.setContentDescription(info.displayName);
                        }
                        contactImage.setOnClickListener(null);
                    }
                    // The address line is a formatted global number, or the localized
                    // unknown-sender string for addresses starting with "unknown@" in any letter
                    // case, or the raw number.
                    if (ContactValidator.isGlobalNumber(senderNumber)) {
                        addressLine = VnoteHelper.formatAddress(senderNumber);
                    } else if (senderNumber != null && senderNumber.toLowerCase().startsWith("unknown@")) {
                        addressLine = form.getString(R.string.unknown_sender);
                    } else {
                        addressLine = senderNumber;
                    }
                    // resolveDisplayName may set contactResolved, which stops the lookup callback
                    // from replacing the name.
                    nameLine = resolveDisplayName(this.contactName, senderNumber, info);
                } else {
                    contactImage.setOnClickListener(null);
                    contactImage.setImageResource(R.drawable.user_avatar);
                    // Special messages show the generic avatar. A zero-timestamp message uses
                    // contactName as its name; the others show nothing.
                    if (isAudio) {
                        nameLine = this.contactName;
                        addressLine = "";
                    } else {
                        nameLine = "";
                        addressLine = "";
                    }
                }
                if (nameLine == null) {
                    nameLine = "";
                }
            }

            // Example: an empty name with the address "555 0100" shows the address as the name,
            // and the sender line is hidden because both lines are equal.
            if (nameLine.equals(""))
                nameLine = addressLine;
            senderText.setVisibility(addressLine.equals(nameLine) || addressLine.equals("") ? View.GONE : View.VISIBLE);
            String forwarded = this.forwardedBy;
            // The forward marker is appended only when forwardedBy is non-empty.
            String shownName = forwarded != null && forwarded.length() > 0
                    ? nameLine.concat(" " + form.getString(R.string.vnote_fwd_prefix)) : nameLine;

            nameText.setText(shownName);
            senderText.setText(addressLine);

            // Label as Scam if needed
            if (!TextUtils.isEmpty(senderNumber)) {
                // The two flags are copied into finals so the callback sees their values as of
                // this call.
                final boolean contactResolvedFinal = contactResolved;
                final boolean avatarShownFinal = avatarShown;
                // View changes are posted to the main thread through VnoteManager rather than made
                // inside the callback. A positive spam report count replaces the avatar with the
                // warning icon. Otherwise the lookup photo is used only when no contact photo was
                // shown, and the lookup name only when no contact name was resolved.
                BlockedNumbersStore.lookup(senderNumber, new BlockedNumbersStore.Callback() {
                    @Override
                    public void onResult(String phoneNumber, NuisanceResult s) {
                        if (s != null) {
                            if (s.getSpamReportCount() > 0) {
                                VnoteManager.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        contactImage.setImageResource(R.drawable.smcallservices_scam_warning);
                                    }
                                });
                            } else if (!avatarShownFinal && s.getPhoto() != null) {
                                VnoteManager.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Bitmap avatar = s.getPhoto();
                                        if (avatar != null) {
                                            contactImage.setImageBitmap(avatar);
                                        }
                                    }
                                });
                            }
                        }
                        if (s != null && !TextUtils.isEmpty(s.getName()) && !contactResolvedFinal) {
                            VnoteManager.postToMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (s != null) {
                                        nameText.setText(s.getName());
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }

        /**
         * "Earpiece", "Speaker" or "Bluetooth" each leave exactly one of the three route buttons
         * visible; any other string leaves them unchanged. The argument must not be null, because
         * a switch on a null String throws.
         */
        void updateSpeakerIcon(String activeAudioRouteInfo) {
            switch (activeAudioRouteInfo) {
                case "Earpiece":
                    speakerOnButton.setVisibility(View.GONE);
                    speakerOffButton.setVisibility(View.VISIBLE);
                    bluetoothButton.setVisibility(View.GONE);
                    DebugLog.logInfo(0, "SpeakerIconSwitch DetailView: EARPIECE");
                    break;
                case "Speaker":
                    speakerOnButton.setVisibility(View.VISIBLE);
                    speakerOffButton.setVisibility(View.GONE);
                    bluetoothButton.setVisibility(View.GONE);
                    DebugLog.logInfo(0, "SpeakerIconSwitch DetailView: SPEAKER");
                    break;
                case "Bluetooth":
                    speakerOnButton.setVisibility(View.GONE);
                    speakerOffButton.setVisibility(View.GONE);
                    bluetoothButton.setVisibility(View.VISIBLE);
                    DebugLog.logInfo(0, "SpeakerIconSwitch DetailView: BLUETOOTH");
                    break;
                default:
                    break;
            }
        }

        /**
         * Clamps the elapsed seconds to totalSeconds, shows the remaining time and sets the bar as
         * a percentage. Example: 30 of 120 seconds shows 90 seconds left and progress 25; 150 is
         * clamped to 120, giving 0 left and 100. A total of zero keeps the progress at 0 and
         * avoids a division by zero.
         */
        void updateProgress(int secondsElapsed) {
            if (secondsElapsed > totalSeconds) {
                secondsElapsed = totalSeconds;
            }

            this.playedSeconds = secondsElapsed;
            playTimeText.setText(CalendarDate.formatDuration(totalSeconds - playedSeconds));

            seekBar.setProgress(totalSeconds > 0 ? (100 * playedSeconds) / totalSeconds : 0);
        }

        /**
         * Decides the upgrade prompt, trial image, help or subscribe text, and the learn-more and
         * subscribe links. It works from the form's trial state, whether a transcript exists, and
         * whether the message is a special one. It returns early when there are no transcription
         * views. It ends either by showing the importance note or by setting up the trial links,
         * inflating any stubs it needs.
         */
        void updateUpsell() {
            boolean noTranscript = TextUtils.isEmpty(transcriptFile);
            boolean hasActivationMessage = VnoteHelper.isWelcomeMessageKey(new String[]{ this.senderFile });
            boolean isDeferredMessage = VnoteHelper.isGettingStartedMessageKey(new String[]{ this.senderFile });
            // Here isAudio also covers welcome and getting-started messages, not only a zero
            // timestamp.
            boolean isAudio = (durationMs == 0L || hasActivationMessage || isDeferredMessage);
            boolean isTranscription = VnoteHelper.isVttExpiryNotice(this.senderAddress);

            if (!hasTranscriptionViews()) return;

            upgradePrompt = (TextView) findViewById(R.id.upgradePrompt);
            upgradePromptLayout = (LinearLayout) findViewById(R.id.upgradePromptLayout);
            // The prompt's links become tappable only when airplane mode is off.
            if (!CellularNetworkHelper.isAirplaneModeOn()) {
                LinkSpan.linkifyAll(upgradePrompt, upsellClickListener);
            }

            int availForm = form.getTrialState();
            int showUpsell = View.GONE;
            // The trial image shows only in trial state 1, for a message that is not an expiry
            // notice and has no transcript.
            if (availForm == 1 && !isTranscription && noTranscript) {
                showUpsell = View.VISIBLE;
            }

            // Later assignments override earlier ones. The prompt first follows the trial state
            // and whether the transcription area is visible, and special messages force it visible
            // when the state is non-zero. Vnote type 256, or FeatureFlags.trialOff being false,
            // forces it hidden.
            if (upgradePromptLayout != null) {
                if (availForm != 0) {
                    if (transcriptionLayout == null ||
                            transcriptionLayout.getVisibility() != View.VISIBLE) {
                        upgradePromptLayout.setVisibility(View.VISIBLE);
                    } else {
                        upgradePromptLayout.setVisibility(View.GONE);
                    }
                } else {
                    upgradePromptLayout.setVisibility(View.GONE);
                }
                if (isAudio && availForm != 0) {
                    upgradePromptLayout.setVisibility(View.VISIBLE);
                }
                // Disabled during a purchase or without a network; nothing here enables it again.
                if (form.isPurchaseInProgress() || !form.isNetworkAvailable()) {
                    upgradePrompt.setEnabled(false);
                }
                // Reads the stored record on every call to check its vnote type.
                MessageEntry message = VnoteHelper.loadVnoteRecord(getContext(), playbackDir, vnoteId);
                if (message != null && message.getVnoteType() == 256) {
                    upgradePromptLayout.setVisibility(View.GONE);
                }
                if (!FeatureFlags.trialOff) {
                    upgradePromptLayout.setVisibility(View.GONE);
                }
            }

            int showSubscribe;
            int showHelp;
            // Subscribe text needs an untranscribed ordinary message in directory 3 whose
            // messageFlags have both 0x200 and 0x8000 set. Help shows whenever subscribe does not
            // and the trial state is non-zero. Example: flags 0x8200 in directory 3 pick
            // subscribe, while 0x0200 alone falls to help when the state is 1.
            if (!hasPlayableText()) {
                if (!isTranscription && !isAudio && noTranscript && playbackDir == 3) {
                    long flagsValue = this.messageFlags;
                    if ((flagsValue & 0x200L) > 0L && (flagsValue & 0x8000L) > 0L) {
                        showSubscribe = View.VISIBLE;
                    } else {
                        showSubscribe = View.GONE;
                    }
                } else {
                    showSubscribe = View.GONE;
                }
                showHelp = showSubscribe != View.VISIBLE && availForm != 0 ? View.VISIBLE : View.GONE;
            } else {
                showSubscribe = View.GONE;
                showHelp = View.GONE;
            }

            // trialImage is created by showFreeTrialStub, so the stub is inflated before the image
            // is shown.
            if (showUpsell == View.VISIBLE) {
                if (trialImage == null) {
                    showFreeTrialStub();
                }
                trialImage.setVisibility(showUpsell);
            } else if (trialImage != null) {
                trialImage.setVisibility(showUpsell);
            }

            // Skipped for transcription-only vnotes, those with flag 8 and without flag 32.
            if (!isTranscriptionOnly() && (showSubscribe == View.VISIBLE || showHelp == View.VISIBLE)) {
                if (helpText == null) {
                    showFreeTrialStub();
                }
                if (!isAudio && !noTranscript) {
                    helpText.setVisibility(View.GONE);
                }
                if (showSubscribe == View.VISIBLE) {
                    helpText.setVisibility(View.GONE);
                    // The subscribe case replaces the transcript text with a fixed HTML message.
                    String subscribeMsg = form.getString(R.string.message_transcribed);
                    transcribedText.setText(Html.fromHtml(subscribeMsg));
                } else if (!noTranscript) {
                    helpText.setVisibility(View.GONE);
                    transcriptionLayout.setVisibility(View.VISIBLE);
                } else {
                    // nextInt(3) returns 0, 1 or 2, so one of upsell_2, upsell_3 or upsell_4 is
                    // chosen at random on each call. It is then made tappable through the shared
                    // upsell listener.
                    int indexStr = new Random().nextInt(3);
                    String upsellMessage = form.getString(R.string.upsell_1);
                    switch (indexStr) {
                        case 0:
                            upsellMessage = form.getString(R.string.upsell_2);
                            break;
                        case 1:
                            upsellMessage = form.getString(R.string.upsell_3);
                            break;
                        case 2:
                            upsellMessage = form.getString(R.string.upsell_4);
                            break;
                        case 3:
                            upsellMessage = form.getString(R.string.upsell_5);
                            break;
                        default:
                            break;
                    }
                    helpText.setText(upsellMessage);
                    LinkSpan.linkifyAll(helpText, upsellClickListener);
                    transcriptionLayout.setVisibility(View.GONE);
                }
            } else if (helpText != null) {
                helpText.setVisibility(View.GONE);
            }

            // Subscribe buttons only for untranscribed messages while the trial is offered or live
            if ((!isTranscription && !isAudio) || (availForm != 1 && availForm != 2)) {
                if (subscribeSpacer != null) {
                    subscribeSpacer.setVisibility(View.GONE);
                }
                if (learnMoreText != null) {
                    learnMoreText.setVisibility(View.GONE);
                }
                // The subscribe link is hidden for an expiry notice or any trial state other than
                // 1; otherwise its visibility is left as it was.
                if (subscribeText != null &&
                        (VnoteHelper.isVttExpiryNotice(senderAddress) || availForm != 1)) {
                    subscribeText.setVisibility(View.GONE);
                }
                // Only this path shows the importance editor; the trial-link path below returns
                // without it.
                showImportanceNote();
                return;
            }
            // Reaching this point means a special message with trial state 1 or 2; the buttons
            // stub is inflated the first time it is needed.
            if (subscribeSpacer == null) {
                showVoiceToTextButtons();
            }
            // Captions switch to Spanish when a special message shows one of the Spanish titles,
            // or when an expiry notice's parsed response has a Spanish locale; otherwise they stay
            // English.
            boolean isSpanish;
            if (isAudio) {
                isSpanish = isWelcomeText();
            } else if (isTranscription) {
                if (this.xmlResponse != null) {
                    isSpanish = VnoteHelper.isSpanishLocale(this.xmlResponse);
                } else {
                    isSpanish = false;
                }
            } else {
                isSpanish = false;
            }

            subscribeSpacer.setVisibility(View.VISIBLE);
            // State 1 shows learn-more and, except for an expiry notice, a start-trial link; state
            // 2 hides both.
            if (availForm == 1) {
                learnMoreText.setVisibility(View.VISIBLE);
                String learnMoreText1 = form.getString(isSpanish ? R.string.button_learn_about_trail_es
                        : R.string.button_learn_about_trail_en);
                learnMoreText.setText(Html.fromHtml("<a href=''>" + learnMoreText1 + "</a>"));

                if (VnoteHelper.isVttExpiryNotice(senderAddress)) {
                    subscribeText.setVisibility(View.GONE);
                    return;
                }
                subscribeText.setVisibility(View.VISIBLE);
                String buttonCaption = form.getString(isSpanish ? R.string.button_start_month_trail_es
                        : R.string.button_start_month_trail_en);
                subscribeText.setText(Html.fromHtml("<a href=''>" + buttonCaption + "</a>"));
                return;
            }
            learnMoreText.setVisibility(View.GONE);
            subscribeText.setVisibility(View.GONE);
        }

        /**
         * Reads the transcript, shows it, and always refreshes the upsell afterwards. Without
         * flags 4 and 256 the file is read as bytes, and carriage returns become spaces. Otherwise
         * an XML response is parsed if not yet set; its display name is the text, followed by its
         * note after a blank line when one exists. An exception, or an empty file name, counts as
         * failure, which hides the transcription area.
         */
        void loadTranscript(String transcriptFile) {
            if (TimedEvent.isDebugging()) {
                TimedEvent.post(new VnoteLogFactory.GetTextFileLog(transcriptFile));
            }
            boolean success = false;

            if (!TextUtils.isEmpty(transcriptFile)) {
                DebugLog.logDebug(6, "TransMsg: Filename = " + transcriptFile);
                String textMsg = null;
                try {
                    if (!hasFlag(4) && !hasFlag(256)) {
                        String fileDir = null;
                        // External directories read from the SD-card path; a null fileDir means
                        // the default vnote storage.
                        if (VnoteHelper.isExternalDirectory(this.playbackDir)) {
                            fileDir = VnoteHelper.getSdCardSmvvmPath();
                        }
                        FileInputStream stream;
                        if (fileDir == null) {
                            stream = VnoteFiles.openFileInput(transcriptFile);
                        } else {
                            stream = VnoteFiles.openFileInputInDir(fileDir, transcriptFile);
                        }
                        long filesize = fileDir == null ? VnoteFiles.getFileSize(transcriptFile) :
                                VnoteFiles.getFileSizeInDir(fileDir, transcriptFile);
                        // The buffer is sized from the reported file size, and new String decodes
                        // the bytes with the platform default charset.
                        byte[] buf = new byte[(int) filesize];
                        stream.read(buf);
                        stream.close();
                        textMsg = new String(buf).replace('\r', ' ');
                    } else {
                        // Parsed only when loadPlaybackInfo or updateVttText has not already set
                        // the response.
                        if (xmlResponse == null) {
                            if (VnoteHelper.isExternalDirectory(this.playbackDir)) {
                                xmlResponse = XmlResponseParser.parseAsset(VnoteHelper.getSdCardSmvvmPath(), transcriptFile);
                            } else {
                                xmlResponse = XmlResponseParser.parseFile(transcriptFile);
                            }
                        }
                        if (xmlResponse != null) {
                            String note = VnoteHelper.getContactName(xmlResponse);
                            textMsg = VnoteHelper.getContactDisplayName(xmlResponse);
                            if (!TextUtils.isEmpty(note)) {
                                textMsg = textMsg + "\n\n" + note;
                            }
                        }
                    }
                    success = true;
                } catch (Exception e) {
                    DebugLog.logError(6, "Exception in getVnoteText: " + e);
                }
                if (success) {
                    // Display errors are caught separately, so the read still counts as a success
                    // and the area is not hidden.
                    try {
                        updateTranscriptText(textMsg);
                    } catch (Exception e) {
                        DebugLog.logError(6, "Exception in getVnoteText: " + e);
                    }
                }
            }
            if (TimedEvent.isDebugging()) {
                TimedEvent.post(new VnoteLogFactory.GetTextLog(success));
            }
            if (!success) {
                if (transcribedText != null) {
                    transcriptionLayout.setVisibility(View.GONE);
                }
            }
            updateUpsell();
        }

        void applyFlags(int newFlags) {
            addFlags(newFlags);
        }

        /**
         * Replaces the transcript file and response, then reloads. loadTranscript parses only when
         * the response is null, so a non-null vttResponse is used as given. The flags are
         * unchanged, so which read path runs still depends on flags 4 and 256.
         */
        void updateVttText(String vttFile, XmlResponseParser.XmlResponse vttResponse) {
            this.transcriptFile = vttFile;
            this.xmlResponse = vttResponse;
            DebugLog.logDebug(6, "TransMsg: in updateVttText() : file = " + vttFile);
            loadTranscript(this.transcriptFile);
        }

        public boolean isTranscriptionOnly() {
            return !hasFlag(32) && hasFlag(8);
        }

        /**
         * Always the exact negation of isTranscriptionOnly.
         */
        public boolean isMessageOnly() {
            return hasFlag(32) || !hasFlag(8);
        }

        /**
         * Applies to each view that exists. Play and pause, and the three route buttons, change
         * only when every button in their group exists.
         */
        void setFocusable(boolean focusable) {
            if (transcribedText != null) {
                transcribedText.setFocusable(focusable);
            }
            if (helpText != null) {
                helpText.setFocusable(focusable);
            }
            if (learnMoreText != null) {
                learnMoreText.setFocusable(focusable);
            }
            if (subscribeText != null) {
                subscribeText.setFocusable(focusable);
            }
            if (seekBar != null) {
                seekBar.setFocusable(focusable);
            }
            if (playButton != null && pauseButton != null) {
                playButton.setFocusable(focusable);
                pauseButton.setFocusable(focusable);
            }
            if (speakerOnButton != null && speakerOffButton != null && bluetoothButton != null) {
                speakerOnButton.setFocusable(focusable);
                speakerOffButton.setFocusable(focusable);
                bluetoothButton.setFocusable(focusable);
            }
        }

        String getSenderFile() {
            return this.senderFile;
        }

        public int getMediaType() {
            return this.mediaType;
        }

        /**
         * Fills this object from the cache; when loading fails it finishes the form and returns
         * false. From the file list it derives the flags, the transcript, vtt and amr files, the
         * media type and the sender file. It then copies the message fields. With flag 4 it parses
         * and caches a missing transcription. Last it rebuilds fileNames from the two comma lists.
         */
        boolean loadPlaybackInfo() {
            IntHolder errCode = new IntHolder();
            CachedVnoteInfo info = loadVnoteInfo(form, this.vnoteId, this.playbackDir, errCode);
            if (info == null || errCode.value != 0) {
                DebugLog.logError(6, "Invalid playbackInfo");
                form.finish();
                return false;
            }

            String[] fileNames = info.getFileNames();
            long[] timestamps = info.getTimestamps();
            // An empty file list leaves the flags, files and media type as they were.
            if (fileNames.length > 0) {
                this.flags = VnoteHelper.buildMessageFlags(info.getStates());
                this.transcriptFile = findFileWithType(fileNames, 4);
                // A flag 128 file is the fallback when no flag 4 file exists.
                if (TextUtils.isEmpty(transcriptFile)) {
                    transcriptFile = findFileWithType(fileNames, 128);
                }
                this.vttFile = findFileWithType(fileNames, 8);
                this.amrFile = findFileWithType(fileNames, 1);
                // The first state sets the media type; a state the form does not support becomes
                // 0, except 30, which is kept.
                int mmsType = info.getStates()[0];
                if (form.isSupportedMediaType(mmsType) || (mmsType == 30)) {
                    this.mediaType = mmsType;
                } else {
                    this.mediaType = 0;
                }
                this.senderFile = fileNames[0];
            }

            this.totalSeconds = (int) info.getDuration();
            this.messageFlags = info.getFlags();
            this.loaded = VnoteHelper.isRead(this.messageFlags);

            this.label = info.getMailboxId();
            this.playbackDirName = info.getRecipientId();
            this.forwardedBy = info.getForwardedBy();
            this.senderName = info.getSender();
            this.senderAddress = info.getAddress();
            // senderName wins when it is non-empty; an empty name with an address set gives the
            // address.
            this.senderNumber = TextUtils.isEmpty(this.senderName) ? this.senderAddress : this.senderName;
            this.durationMs = timestamps[0];
            this.contactName = info.getContactName();
            this.xmlResponse = info.getTranscription();
            if (hasFlag(4) && (this.xmlResponse == null) &&
                !TextUtils.isEmpty(this.transcriptFile)) {
                if (VnoteHelper.isExternalDirectory(this.playbackDir)) {
                    this.xmlResponse = XmlResponseParser.parseAsset(VnoteHelper.getSdCardSmvvmPath(), this.transcriptFile);
                } else {
                    this.xmlResponse = XmlResponseParser.parseFile(this.transcriptFile);
                }
                if (this.xmlResponse != null) {
                    info.setTranscription(this.xmlResponse);
                }
            }
            // The item is written back so later lookups reuse any transcription parsed above.
            VnoteManager.getVnoteCache(this.playbackDir).putItemDirect(this.vnoteId, info);

            // Example: label "a,b" and recipient "c" give fileNames [a, b, c] and fileCount 3.
            // StringTokenizer skips empty tokens, so "a,,b" yields two.
            this.fileNames.clear();
            if (this.label != null && !this.label.equals("")) {
                StringTokenizer st = new StringTokenizer(this.label, ",");
                while (st.hasMoreTokens())
                    this.fileNames.add(st.nextToken());
            }

            if (this.playbackDirName != null && !this.playbackDirName.equals("")) {
                StringTokenizer st = new StringTokenizer(this.playbackDirName, ",");
                while (st.hasMoreTokens())
                    this.fileNames.add(st.nextToken());
            }
            this.fileCount = this.fileNames.size();

            return true;
        }

        int getPlayedSeconds() {
            return this.playedSeconds;
        }

        String getPlaybackDirName() {
            return this.playbackDirName;
        }

        String getLabel() {
            return this.label;
        }

        Vector<String> getFileList() {
            return this.fileNames;
        }

        String getSenderNumber() {
            return this.senderNumber;
        }

        String getSenderAddress() {
            return this.senderAddress;
        }

        String getSenderName() {
            return this.senderName;
        }

        String getContactName() {
            return this.contactName;
        }

        /**
         * With no name and a number starting with "unknown@", it returns the unknown-sender
         * string. Otherwise the order is: the contact's display name, which also sets
         * contactResolved; then the given name; then the number. The name and the number are
         * formatted when they are global numbers. A number that is not global is returned raw and
         * may be null.
         */
        String resolveDisplayName(String name, String number, ContactLookup.ContactInfo info) {
            if (TextUtils.isEmpty(name) && number != null && number.startsWith("unknown@")) {
                return form.getString(R.string.unknown_sender);
            }
            String suggestedName;
            if (info != null) {
                suggestedName = VnoteHelper.getContactDisplayName(info);
                contactResolved = true;
            } else {
                VnoteHelper.resolveContact(number, null);
                suggestedName = "";
            }
            if (!TextUtils.isEmpty(suggestedName)) {
                return suggestedName;
            }
            if (!TextUtils.isEmpty(name)) {
                return ContactValidator.isGlobalNumber(name) ?
                        VnoteHelper.formatAddress(name) : name;
            }
            if (ContactValidator.isGlobalNumber(number)) {
                return VnoteHelper.formatAddress(number);
            }
            return number;
        }

        long getDurationMs() {
            return this.durationMs;
        }

        int getTotalSeconds() {
            return this.totalSeconds;
        }

        String getTranscriptFile() {
            return this.transcriptFile;
        }

        public int getFlags() {
            return this.flags;
        }

        /**
         * Returns false when flag 2 is set, even if senderFile exists.
         */
        boolean hasSenderFile() {
            if (hasFlag(2)) {
                return false;
            }
            return !TextUtils.isEmpty(senderFile);
        }

        boolean isLoaded() {
            return this.loaded;
        }

        /**
         * Compares the shown name with two fixed Spanish titles; updateUpsell uses the result to
         * choose Spanish captions for special messages.
         */
        boolean isWelcomeText() {
            String currentText = nameText.getText().toString();
            return (currentText.equals("Bienvenido al correo de voz") ||
                    currentText.equals("Acerca del Correo de Voz a Texto"));
        }
    }

    /**
     * A non-empty note saves importance 1 with that text. An empty note clears the importance to 0
     * only when the stored importance is 1; otherwise nothing is written. When the note editor has
     * not been shown, it only logs.
     */
    public void saveImportanceNote() {
        if (importanceNoteEdit != null) {
            String note = String.valueOf(importanceNoteEdit.getText());
            importanceNote = note;
            if (!note.isEmpty()) {
                VnoteHelper.setImportanceWithId(getContext(), form.getVnoteId(), form.getPlaybackDir(), 1, note);
                return;
            }
            if (note.isEmpty() && importance == 1) {
                VnoteHelper.setImportanceWithId(getContext(), form.getVnoteId(), form.getPlaybackDir(), 0, "");
            }
            return;
        }
        DebugLog.logDebug(6, "saveImportanceNote mImportanceEditText is null, view not found");
    }

    /**
     * Runs only when importance is enabled. It reveals the transcription importance stub if
     * present, otherwise the message stub. It then fills the note editor from importanceNote and
     * ties it to the spinner: typing selects Note (2), and clearing the text while Note is
     * selected switches to None (3).
     */
    public void showImportanceNote() {

        if (!VnoteHelper.isImportanceEnabled(getContext())) {
            return;
        }
        View inflateView = findViewById(R.id.stub_importance_transcription);
        if (inflateView != null) {
            inflateView.setVisibility(View.VISIBLE);
            DebugLog.logDebug(6, "setImportanceNoteView inflate stub_importance_transcription");
        } else {
            findViewById(R.id.stub_importance_message).setVisibility(View.VISIBLE);
            DebugLog.logDebug(6, "setImportanceNoteView inflate stub_importance_message");
        }
        importanceNoteEdit = (SM_AppCompatEditText) findViewById(R.id.importanceNote);
        importanceNoteEdit.setText(importanceNote);

        importanceNoteEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (importanceSpinner != null) {
                    if (!TextUtils.isEmpty(s.toString())) {
                        importanceSpinner.setSelection(2); // set importance to Note.
                    } else {
                        // remove the Note mark when the text field is cleared
                        if (importanceSpinner.getSelectedItemId() == 2) {
                            importanceSpinner.setSelection(3);
                        }
                    }
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    /**
     * Sets up the spinner passed in. When importance is disabled it hides the spinner. Otherwise
     * it themes the popup and tint, fills four fixed entries and selects the entry for the stored
     * importance. The listener acts only on a position that differs from the last handled one,
     * kept in the spinner tag, and logs an analytics event for each choice.
     */
    public void setImportanceFlagSpinnerView(Spinner spinner) {
        DebugLog.logDebug(6, "setImportanceFlagSpinnerView importance=" + importance);
        DebugLog.logDebug(6, "setImportanceFlagSpinnerView importanceNote=" + importanceNote);
        final Context context = getContext();
        importanceSpinner = spinner;

        if (!VnoteHelper.isImportanceEnabled(getContext())) {
            importanceSpinner.setVisibility(View.GONE);
            return;
        }
        // One TypedValue is reused for two theme attributes; each resolveAttribute call overwrites
        // it before it is read.
        TypedValue themeValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.dialogBackground_attr, themeValue, true);
        importanceSpinner.setPopupBackgroundResource(themeValue.resourceId);
        context.getTheme().resolveAttribute(R.attr.playbackActionBarColor_attr, themeValue, true);
        importanceSpinner.setBackgroundTintList(ColorStateList.valueOf(context.getColor(themeValue.resourceId)));

        String importanceLow = context.getString(R.string.importance_low);    // index 0
        String importanceHigh = context.getString(R.string.importance_high);  // index 1
        String importanceNote = context.getString(R.string.importance_note);  // index 2
        String importanceNone = context.getString(R.string.importance_none);  // index 3

        String[] statusName = {importanceLow, importanceHigh, importanceNote, importanceNone};

        ImportanceAdapter flagSpinnerAdapter = new ImportanceAdapter(context, statusName);
        importanceSpinner.setAdapter(flagSpinnerAdapter);

        // Stored codes map to positions as 1 to Note (2), 2 to Low (0), 3 to High (1), and 0 or
        // any other value to None (3). The listener uses the reverse mapping for Low and High.
        if (importance == 1) {
            importanceSpinner.setSelection(2);
        } else if (importance == 2) {
            importanceSpinner.setSelection(0);
        } else if (importance == 3) {
            importanceSpinner.setSelection(1);
        } else if (importance == 0) {
            importanceSpinner.setSelection(3);
        } else {
            importanceSpinner.setSelection(3);
        }

        // Returning false lets the spinner handle the touch as usual; only the press-down is
        // logged.
        importanceSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    VvmAnalytics.logEvent("VVM_IMPORTANCE_BUTTON_CLICKED");
                }
                return false;
            }
        });

        // The tag holds the last handled position
        importanceSpinner.setTag(importanceSpinner.getSelectedItemPosition());
        importanceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView,
                                       View selectedItemView, int position, long id) {

                // the spinner reports a selection even if it isn't tapped
                if ((int)importanceSpinner.getTag() != position) {
                    DebugLog.logDebug(6, "setImportanceFlagSpinnerView spinner onItemSelected position=" + position);
                    // The tag is updated before acting, so a repeated report for the same position
                    // is ignored.
                    importanceSpinner.setTag(importanceSpinner.getSelectedItemPosition());
                    Map<String, String> params = new HashMap<>();

                    if (position == 0 /*importanceLow position*/) {
                        importanceValue = 2;
                        form.onImportanceChanged();
                        params.put("IMPORTANCE", "LOW");
                        VvmAnalytics.logEventWithParams("VVM_IMPORTANCE", params);
                    } else if (position == 1 /*importanceHigh position*/) {
                        importanceValue = 3;
                        form.onImportanceChanged();
                        params.put("IMPORTANCE", "HIGH");
                        VvmAnalytics.logEventWithParams("VVM_IMPORTANCE", params);
                    } else if (position == 2 /*importanceNote position*/) {
                        // Note only gives the editor a 10-pixel outline; it neither sets
                        // importanceValue nor notifies the form, and it does nothing when the
                        // editor is absent.
                        if (importanceNoteEdit != null) {
                            ShapeDrawable d = new ShapeDrawable(new RectShape());
                            d.getPaint().setColor(getResources().getColor(R.color.importance_note, context.getTheme()));
                            d.getPaint().setStyle(Paint.Style.STROKE);
                            d.getPaint().setStrokeWidth(10);
                            importanceNoteEdit.setBackground(d);
                            params.put("IMPORTANCE", "NOTE");
                            VvmAnalytics.logEventWithParams("VVM_IMPORTANCE", params);
                        }
                    } else if (position == 3 /*important none*/) {
                        // None hands the clearing to the form.
                        form.clearImportance();
                        params.put("IMPORTANCE", "NONE");
                        VvmAnalytics.logEventWithParams("VVM_IMPORTANCE", params);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
    }

    /**
     * Stores the ids and loads the playback info, then looks up the cache item. It inflates the
     * video layout for a single video state, or the standard form otherwise. It collects view
     * references, wires the controls to the form or disables them for invalid items, shows the
     * save indicator, and finally calls setDetails. If the lookup fails, no layout is inflated.
     */
    public void bindVnote(int vnoteId, int playbackDirectory) {
        VnoteDetails info = (VnotePlaybackView.VnoteDetails)this.getTag();

        info.setIds(vnoteId, playbackDirectory);
        // Must run before loadVnote. On success it has already cached the item, so the lookup
        // below is a cache hit; on failure it finishes the form.
        info.loadPlaybackInfo();

        CachedVnoteInfo item = loadVnote(vnoteId, new IntHolder(), playbackDirectory);

        if (item != null) {
            long flags = item.getFlags();
            boolean isWelcomeMessage = ((0x200L & flags) > 0L);
            boolean supportsTranscription = ((flags & 0x8000L) > 0L);
            int[] codes = item.getStates();
            // A single video state selects the video layout and sets videoMode; the other two
            // branches inflate the same standard form.
            if (codes.length == 1 && BaseVnoteHelper.isVideoType(codes[0])) {
                LayoutInflater.from(getContext()).inflate(
                        R.layout.vnotes_playback_video_form, this);
                videoMode = true;
            } else if (isWelcomeMessage &&
               supportsTranscription ||
                    !TextUtils.isEmpty(info.transcriptFile)) {
                LayoutInflater.from(getContext()).inflate(
                        R.layout.vnotes_playback_form, this);
            } else {
                LayoutInflater.from(getContext()).inflate(
                    R.layout.vnotes_playback_form, this);
            }

            this.playButton = ((ImageButton) this.findViewById(R.id.playBtn));
            this.pauseButton = ((ImageButton) this.findViewById(R.id.pauseBtn));

            this.speakerOnButton = ((ImageButton) this.findViewById(R.id.speakerOnBtn));
            this.speakerOffButton = ((ImageButton) this.findViewById(R.id.speakerOffBtn));
            this.bluetoothButton = ((ImageButton) this.findViewById(R.id.buttonBluetooth));
            this.seekBar = (SM_AppCompatSeekBar) this.findViewById(R.id.seekBar);
            this.contactImage = (ImageView) this.findViewById(R.id.contactImage);
            this.nameText = (TextView) this.findViewById(R.id.nameText);
            this.senderText = (TextView) this.findViewById(R.id.senderAddress);

            this.dateText = (TextView) this.findViewById(R.id.dateText);

            // An invalid item still gets its layout, but every control is disabled and gets no
            // listener.
            if (VnoteListAdapter.isValidVnoteInfo(item)) {
                // Set the listeners for the playback UI
                this.playButton.setOnClickListener(form);
                this.pauseButton.setOnClickListener(form);
                this.speakerOnButton.setOnClickListener(form);
                this.speakerOffButton.setOnClickListener(form);
                this.bluetoothButton.setOnClickListener(form);
                this.seekBar.setOnSeekBarChangeListener(form);
            } else {
                this.playButton.setEnabled(false);
                this.pauseButton.setEnabled(false);
                this.speakerOnButton.setEnabled(false);
                this.speakerOffButton.setEnabled(false);
                this.bluetoothButton.setEnabled(false);
                this.seekBar.setEnabled(false);
            }

            this.playTimeText = (TextView) this.findViewById(R.id.playTimeText);

            this.messageInfoLayout = (LinearLayout) this.findViewById(R.id.messageInfo);

            this.progressbarLayout = (RelativeLayout) this.findViewById(R.id.progressbarLayout);
            progressbarLayout.setSelected(true);
            progressbarLayout.setSelected(false);

            permaSaveState = item.getReadStatus();
            permaSaveIndicator = this.findViewById(R.id.playbackPermaSaveIndicator);
            if ((permaSaveState == 1) && (permaSaveIndicator != null)) {
                permaSaveIndicator.setVisibility(View.VISIBLE);
            }
            // Runs last because it fills the views found above.
            info.setDetails();
        }
    }

    /**
     * Only updates the state flags and, when debugging, posts a log event; no audio is controlled
     * here.
     */
    public void startPlayback() {
        if (TimedEvent.isDebugging()) {
            TimedEvent.post(new VnoteLogFactory.PlaybackStartCallLog());
        }
        this.playing = true;
        this.paused = false;
    }

    public void pausePlayback() {
        if (TimedEvent.isDebugging()) {
            TimedEvent.post(new VnoteLogFactory.PlaybackPauseCallLog());
        }
        this.playing = false;
        this.paused = true;
    }

    /**
     * Sets the same state as pausePlayback without posting a debug event.
     */
    public void markPaused() {
        this.playing = false;
        this.paused = true;
    }

    public void stopPlaybackView() {
        stopPlayback();
    }

    /**
     * Clears both flags, so isPlaying and isPaused both return false. When debugging, a stop event
     * is posted before the change and a completion event after it.
     */
    public void stopPlayback() {
        if (TimedEvent.isDebugging()) {
            TimedEvent.post(new VnoteLogFactory.PlaybackStopCallLog());
        }
        this.playing = false;
        this.paused = false;
        if (TimedEvent.isDebugging()) {
            TimedEvent.post(new VnoteLogFactory.PlaybackStopLog(true));
        }
    }
}
