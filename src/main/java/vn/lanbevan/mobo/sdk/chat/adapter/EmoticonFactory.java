/*
 * Turns emoticon text codes into inline images inside Android text. Three tables share one
 * ordering: position i in EMOTIONS_SMILE, the pattern mapped to e_i in getMapEmotions, and entry i
 * of getListEmotionsResId all describe the same emoticon, so an index from isEmoticon can be used
 * directly against the drawable list. getSmiledText and applyEmoticon both lead into addSmiles,
 * which scans a Spannable once per pattern and attaches a scaled ImageSpan over each match. The
 * map and the list are built on first use, kept in static fields and reused on every later call.
 */
package vn.lanbevan.mobo.sdk.chat.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import vn.lanbevan.mobo.sdk.R;

/**
 * Factory class for managing and applying emoticons in the chat.
 */
public class EmoticonFactory {

    /**
     * Order is significant: the 55 codes here line up index for index with drawables e_0 to e_54
     * in getMapEmotions and getListEmotionsResId, so adding or reordering a code means editing all
     * three together. The array is public and not final, and initEmotionDelimiters reads it only
     * once before caching its result.
     */
    public static String[] EMOTIONS_SMILE    = new String[] {":)", "o.O", ":-(", "3:-)", ":(", ":-O", "8-)", ":D", ">(", "<3", "^_^",
            ":v", "(U)", "-_-", "8|",
            ":P", ":-/", ";)", ":*", "(y)", ":~", ":B", ":|", ":+",
            ":$", ":X", ":Z", ":'(", ":-|",
            ":-H", "(w)", ":-F", ";P", ";D", ";O", ";G", "|-)",
            ":!", ":L", ":>", ":;", ";-S", ":?", ";-X", ";-!", "/--",
            "&-(", ">-|", ":--|", "X-)",";-A", "8*","(shit)","(n)","(ok)"};
    /**
     * Shared factory that getSmiledText uses to create the Spannable that receives the image
     * spans.
     */
    private static final Spannable.Factory spannableFactory = Spannable.Factory.getInstance();
    /**
     * Null until getMapEmotions first runs; from then on the same map of literal patterns to
     * drawable ids is returned.
     */
    private static Map<Pattern, Integer> mapEmotion = null;
    /**
     * Null until getListEmotionsResId first runs; the single list built then is handed to every
     * caller, so a change made through one reference is seen by all later callers.
     */
    private static List<Integer> listEmotionsResId = null;

    /**
     * Add smiles to any text source (Spannable)
     *
     * @param mSpannable text to add smiles
     * @return true if at least one emoticon was set
     */
    private static boolean addSmiles(Context context, Spannable mSpannable, int emoticonSize) {
        boolean hasChanges = false;
        if (mSpannable != null) {
            // Patterns are visited in HashMap order, not declaration order; the span check below
            // lets a match that fully covers an earlier span replace it either way, but for partly
            // overlapping matches whichever pattern is visited first keeps its span.
            for (Map.Entry<Pattern, Integer> entry : getMapEmotions().entrySet()) {
                Matcher matcher = entry.getKey().matcher(mSpannable);
                while (matcher.find()) {
                    boolean set = true;
                    // Any ImageSpan lying wholly inside the current match is dropped so the new
                    // image replaces it; a span reaching outside the match makes this match be
                    // skipped, and the loop stops at the first such span.
                    for (ImageSpan span : mSpannable.getSpans(matcher.start(), matcher.end(), ImageSpan.class))
                        if (mSpannable.getSpanStart(span) >= matcher.start()
                                && mSpannable.getSpanEnd(span) <= matcher.end())
                            mSpannable.removeSpan(span);
                        else {
                            set = false;
                            break;
                        }
                    if (set) {
                        // Set even when the removed span covered exactly the same range, so
                        // running this again on text that already has its images still reports
                        // true.
                        hasChanges = true;

                        // Converts the size from density-independent units to pixels with 160 dpi
                        // as the baseline, truncating toward zero: densityDpi 480 with
                        // emoticonSize 24 gives 480 * 24 / 160 = 72 pixels.
                        int size = (int) ((float) context.getResources().getDisplayMetrics().densityDpi * emoticonSize / 160.0);
                        // A drawable is fetched for every match and given square bounds, because
                        // ImageSpan takes the drawn size from these bounds.
                        Drawable d = context.getResources().getDrawable(entry.getValue());
                        d.setBounds(0, 0, size, size);
                        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed right before or after the code
                        // outside the image span.
                        mSpannable.setSpan(new ImageSpan(d), matcher.start(),
                                matcher.end(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }
        return hasChanges;
    }

    /**
     * Works on the EditText's own Editable in place, so the images appear in the field directly;
     * the result is addSmiles' flag telling whether any span was set.
     */
    public static boolean applyEmoticon(Context context, EditText text, int emoticonSize) {
        return addSmiles(context, text.getEditableText(), emoticonSize);
    }

    public static List<Integer> getListEmotionsResId() {
        // The list is built once; entry i is the drawable for EMOTIONS_SMILE[i], which is how a
        // position picked from this list maps back to a text code.
        if (listEmotionsResId != null)
            return listEmotionsResId;
        listEmotionsResId = new ArrayList<Integer>();
        listEmotionsResId.add(R.drawable.e_0);
        listEmotionsResId.add(R.drawable.e_1);
        listEmotionsResId.add(R.drawable.e_2);
        listEmotionsResId.add(R.drawable.e_3);
        listEmotionsResId.add(R.drawable.e_4);
        listEmotionsResId.add(R.drawable.e_5);
        listEmotionsResId.add(R.drawable.e_6);
        listEmotionsResId.add(R.drawable.e_7);
        listEmotionsResId.add(R.drawable.e_8);
        listEmotionsResId.add(R.drawable.e_9);
        listEmotionsResId.add(R.drawable.e_10);
        listEmotionsResId.add(R.drawable.e_11);
        listEmotionsResId.add(R.drawable.e_12);
        listEmotionsResId.add(R.drawable.e_13);
        listEmotionsResId.add(R.drawable.e_14);
        listEmotionsResId.add(R.drawable.e_15);
        listEmotionsResId.add(R.drawable.e_16);
        listEmotionsResId.add(R.drawable.e_17);
        listEmotionsResId.add(R.drawable.e_18);
        listEmotionsResId.add(R.drawable.e_19);
        listEmotionsResId.add(R.drawable.e_20);
        listEmotionsResId.add(R.drawable.e_21);
        listEmotionsResId.add(R.drawable.e_22);
        listEmotionsResId.add(R.drawable.e_23);
        listEmotionsResId.add(R.drawable.e_24);
        listEmotionsResId.add(R.drawable.e_25);
        listEmotionsResId.add(R.drawable.e_26);
        listEmotionsResId.add(R.drawable.e_27);
        listEmotionsResId.add(R.drawable.e_28);
        listEmotionsResId.add(R.drawable.e_29);
        listEmotionsResId.add(R.drawable.e_30);
        listEmotionsResId.add(R.drawable.e_31);
        listEmotionsResId.add(R.drawable.e_32);
        listEmotionsResId.add(R.drawable.e_33);
        listEmotionsResId.add(R.drawable.e_34);
        listEmotionsResId.add(R.drawable.e_35);
        listEmotionsResId.add(R.drawable.e_36);
        listEmotionsResId.add(R.drawable.e_37);
        listEmotionsResId.add(R.drawable.e_38);
        listEmotionsResId.add(R.drawable.e_39);
        listEmotionsResId.add(R.drawable.e_40);
        listEmotionsResId.add(R.drawable.e_41);
        listEmotionsResId.add(R.drawable.e_42);
        listEmotionsResId.add(R.drawable.e_43);
        listEmotionsResId.add(R.drawable.e_44);
        listEmotionsResId.add(R.drawable.e_45);
        listEmotionsResId.add(R.drawable.e_46);
        listEmotionsResId.add(R.drawable.e_47);
        listEmotionsResId.add(R.drawable.e_48);
        listEmotionsResId.add(R.drawable.e_49);
        listEmotionsResId.add(R.drawable.e_50);
        listEmotionsResId.add(R.drawable.e_51);
        listEmotionsResId.add(R.drawable.e_52);
        listEmotionsResId.add(R.drawable.e_53);
        listEmotionsResId.add(R.drawable.e_54);
        return listEmotionsResId;
    }

    /**
     * Lazy method for getting emotions images
     */
    public static Map<Pattern, Integer> getMapEmotions() {
        // Built on first call only; each code goes through Pattern.quote so characters such as ( )
        // | * ? in codes like ":-(" or ":?" match literally.
        if (mapEmotion != null)
            return mapEmotion;
        mapEmotion = new HashMap<Pattern, Integer>();
        mapEmotion.put(Pattern.compile(Pattern.quote(":)")), R.drawable.e_0);
        mapEmotion.put(Pattern.compile(Pattern.quote("o.O")), R.drawable.e_1);
        mapEmotion.put(Pattern.compile(Pattern.quote(":-(")), R.drawable.e_2);
        mapEmotion.put(Pattern.compile(Pattern.quote("3:-)")), R.drawable.e_3);
        mapEmotion.put(Pattern.compile(Pattern.quote(":(")), R.drawable.e_4);
        mapEmotion.put(Pattern.compile(Pattern.quote(":-O")), R.drawable.e_5);
        mapEmotion.put(Pattern.compile(Pattern.quote("8-)")), R.drawable.e_6);
        mapEmotion.put(Pattern.compile(Pattern.quote(":D")), R.drawable.e_7);
        mapEmotion.put(Pattern.compile(Pattern.quote(">(")), R.drawable.e_8);
        mapEmotion.put(Pattern.compile(Pattern.quote("<3")), R.drawable.e_9);
        mapEmotion.put(Pattern.compile(Pattern.quote("^_^")), R.drawable.e_10);
        mapEmotion.put(Pattern.compile(Pattern.quote(":v")), R.drawable.e_11);
        mapEmotion.put(Pattern.compile(Pattern.quote("(U)")), R.drawable.e_12);
        mapEmotion.put(Pattern.compile(Pattern.quote("-_-")), R.drawable.e_13);
        mapEmotion.put(Pattern.compile(Pattern.quote("8|")), R.drawable.e_14);
        mapEmotion.put(Pattern.compile(Pattern.quote(":P")), R.drawable.e_15);
        mapEmotion.put(Pattern.compile(Pattern.quote(":-/")), R.drawable.e_16);
        mapEmotion.put(Pattern.compile(Pattern.quote(";)")), R.drawable.e_17);
        mapEmotion.put(Pattern.compile(Pattern.quote(":*")), R.drawable.e_18);
        mapEmotion.put(Pattern.compile(Pattern.quote("(y)")), R.drawable.e_19);
        mapEmotion.put(Pattern.compile(Pattern.quote(":~")), R.drawable.e_20);
        mapEmotion.put(Pattern.compile(Pattern.quote(":B")), R.drawable.e_21);
        mapEmotion.put(Pattern.compile(Pattern.quote(":|")), R.drawable.e_22);
        mapEmotion.put(Pattern.compile(Pattern.quote(":+")), R.drawable.e_23);
        mapEmotion.put(Pattern.compile(Pattern.quote(":$")), R.drawable.e_24);
        mapEmotion.put(Pattern.compile(Pattern.quote(":X")), R.drawable.e_25);
        mapEmotion.put(Pattern.compile(Pattern.quote(":Z")), R.drawable.e_26);
        mapEmotion.put(Pattern.compile(Pattern.quote(":'(")), R.drawable.e_27);
        mapEmotion.put(Pattern.compile(Pattern.quote(":-|")), R.drawable.e_28);
        mapEmotion.put(Pattern.compile(Pattern.quote(":-H")), R.drawable.e_29);
        mapEmotion.put(Pattern.compile(Pattern.quote("(w)")), R.drawable.e_30);
        mapEmotion.put(Pattern.compile(Pattern.quote(":-F")), R.drawable.e_31);
        mapEmotion.put(Pattern.compile(Pattern.quote(";P")), R.drawable.e_32);
        mapEmotion.put(Pattern.compile(Pattern.quote(";D")), R.drawable.e_33);
        mapEmotion.put(Pattern.compile(Pattern.quote(";O")), R.drawable.e_34);
        mapEmotion.put(Pattern.compile(Pattern.quote(";G")), R.drawable.e_35);
        mapEmotion.put(Pattern.compile(Pattern.quote("|-)")), R.drawable.e_36);
        mapEmotion.put(Pattern.compile(Pattern.quote(":!")), R.drawable.e_37);
        mapEmotion.put(Pattern.compile(Pattern.quote(":L")), R.drawable.e_38);
        mapEmotion.put(Pattern.compile(Pattern.quote(":>")), R.drawable.e_39);
        mapEmotion.put(Pattern.compile(Pattern.quote(":;")), R.drawable.e_40);
        mapEmotion.put(Pattern.compile(Pattern.quote(";-S")), R.drawable.e_41);
        mapEmotion.put(Pattern.compile(Pattern.quote(":?")), R.drawable.e_42);
        mapEmotion.put(Pattern.compile(Pattern.quote(";-X")), R.drawable.e_43);
        mapEmotion.put(Pattern.compile(Pattern.quote(";-!")), R.drawable.e_44);
        mapEmotion.put(Pattern.compile(Pattern.quote("/--")), R.drawable.e_45);
        mapEmotion.put(Pattern.compile(Pattern.quote("&-(")), R.drawable.e_46);
        mapEmotion.put(Pattern.compile(Pattern.quote(">-|")), R.drawable.e_47);
        mapEmotion.put(Pattern.compile(Pattern.quote(":--|")), R.drawable.e_48);
        mapEmotion.put(Pattern.compile(Pattern.quote("X-)")), R.drawable.e_49);
        mapEmotion.put(Pattern.compile(Pattern.quote(";-A")), R.drawable.e_50);
        mapEmotion.put(Pattern.compile(Pattern.quote("8*")), R.drawable.e_51);
        mapEmotion.put(Pattern.compile(Pattern.quote("(shit)")), R.drawable.e_52);
        mapEmotion.put(Pattern.compile(Pattern.quote("(n)")), R.drawable.e_53);
        mapEmotion.put(Pattern.compile(Pattern.quote("(ok)")), R.drawable.e_54);
        return mapEmotion;
    }

    /**
     * Replace smile text by its drawables in any text source
     * @param text source
     * @return Spannable with its emoticons
     */
    public static Spannable getSmiledText(Context mContext, CharSequence text, int emoticonSize) {
        // An empty Spannable is the result for null input, so callers never get null back.
        Spannable returnText = spannableFactory.newSpannable("");
        if (text == null)
            return returnText;
        else
            returnText = spannableFactory.newSpannable(text);
        // The flag from addSmiles is not needed here because the Spannable is returned whether or
        // not any image was set.
        addSmiles(mContext, returnText, emoticonSize);
        return returnText;
    }

    /**
     * Cached delimiter regex, null until initEmotionDelimiters builds it; once set it is not
     * rebuilt even if EMOTIONS_SMILE is later replaced.
     */
    static String Emotion_Delimiters = null;

    /**
     * Builds one regex that matches the empty positions just before and just after every code by
     * joining a lookbehind and a lookahead per code with |; splitting text on it would separate
     * codes from the words around them. For ":)" the escaped code is :\) and contributes
     * (?<=:\))|(?=:\))|.
     */
    private static void initEmotionDelimiters() {
        if (Emotion_Delimiters != null)
            return;
        String tmp = "";
        for (String o : EMOTIONS_SMILE) {
            // Backslash-escapes these eight characters so they count literally inside the
            // lookarounds.
            String emotion = o.replace(")", "\\)").replace("(", "\\(")
                    .replace("|", "\\|").replace("*", "\\*")
                    .replace("+", "\\+").replace("?", "\\?")
                    .replace(">", "\\>").replace("^", "\\^");
            tmp += "(?<=" + emotion + ")|(?=" + emotion + ")|";
        }
        // Drops the trailing | left by the loop; with an empty EMOTIONS_SMILE, tmp would be empty
        // and substring(0, -1) would throw StringIndexOutOfBoundsException.
        Emotion_Delimiters = tmp.substring(0, tmp.length() - 1);

    }

    /**
     * Returns the index of s in EMOTIONS_SMILE, or -1 if s is not an emoticon.
     */
    public static int isEmoticon(String s) {
        // List.indexOf compares with String.equals, so the match is exact and case-sensitive: ":)"
        // gives 0 and ":P" gives 15, while ":p" or ":) " give -1.
        int sum = Arrays.asList(EMOTIONS_SMILE).indexOf(s);
        return sum;
    }
}
