/*
 * Static helpers for the chat screens of the SDK. They convert dates and pixel sizes, normalise
 * phone numbers from the device contacts, and open the companion app or its web link. They also
 * drive the connection banner, keyboard and emoticon panel, and read or fetch group membership.
 * Most helpers reach the host activity through MoboSDK.getInstance().getActivity(), so that
 * activity must be set before any of them run. Group lookups first try the local ModelManagement
 * store. On a miss they chain two ChatAPI requests through the shared static fields mgi and
 * members, then cache the result.
 */
package vn.lanbevan.mobo.sdk.chat.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.Editable;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import vn.lanbevan.mobo.common.MoboLogger;
import vn.lanbevan.mobo.model.ModelMoboUserInfo;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.sdk.chat.ChatAPI;
import vn.lanbevan.mobo.sdk.chat.adapter.EmoticonFactory;
import vn.lanbevan.mobo.sdk.chat.adapter.EmotionListener;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelFriend;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelGroupMember;
import vn.lanbevan.mobo.sdk.chat.management.ModelManagement;
import vn.lanbevan.mobo.sdk.chat.management.SessionManagement;
import vn.lanbevan.mobo.sdk.chat.model.ModelFriend;
import vn.lanbevan.mobo.sdk.chat.model.ModelGroupInfo;
import vn.lanbevan.mobo.sdk.chat.model.ModelMember;
import vn.lanbevan.mobo.sdk.chat.model.ModelMoboChat;
import vn.lanbevan.mobo.util.DialogManager;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.ResultListener;
import vn.lanbevan.sdk.lib.SecurityUtils;

/**
 * Mostly stateless utilities, plus a lazily created instance that exists only to carry the per-app
 * broadcast action string.
 */
public class ChatUtils {

    private static String TAG = ChatUtils.class.getSimpleName();
    /**
     * Shared toggle state for the emoticon panel. setUpEmoticon flips it on every call, so it must
     * stay in step with what DialogManager actually shows.
     */
    public static boolean isEmoticonDisplayed = false;
    private static String MOBO_PACKAGE_NAME = "vn.me.mobo";
    private static ChatUtils instance;
    public String chatReceiverAction = "vn.lanbevan.mobo.sdk.chat.chataction";
    /**
     * The formatters are shared statics used by birthdayCount, dateConvert and timeConvert. They
     * format and parse in the device's default time zone.
     */
    private static DateFormat ddMMyyyy = new SimpleDateFormat("dd/MM/yyyy");
    private static DateFormat yyyyMMdd = new SimpleDateFormat("yyyy-MM-dd");
    private static DateFormat HHmm = new SimpleDateFormat("HH:mm");
    /**
     * Cached once by hideKeyboard, hideKeyboardWithoutEdittext or showKeyboard, and reassigned on
     * every isKeyboardDisplayed call.
     */
    private static InputMethodManager imm;
    /**
     * Appends the host app's name resource to the base action, so the action string carries that
     * app's name. This reads the SDK activity, so getInstance must not be called before it is set.
     */
    public ChatUtils(){
        String appName = MoboSDK.getInstance().getActivity().getString(R.string.mdk_app_name);
        chatReceiverAction = chatReceiverAction + appName;
    }

    /**
     * Computes whole years of age from a yyyy-MM-dd string by subtracting the years, then taking
     * one off if this year's birthday hasn't come yet. With a year difference of 24, and a
     * birthday on the 20th of the current month while today is the 10th, the result is 23. An
     * unparseable string is logged and yields 0.
     */
    public static int birthdayCount(String birthdate) {
        int age = 0;
        try {
            Date ngaysinh = yyyyMMdd.parse(birthdate);
            Calendar dateOfBirth = Calendar.getInstance();
            dateOfBirth.setTime(ngaysinh);
            Calendar today = Calendar.getInstance();
            age = today.get(Calendar.YEAR) - dateOfBirth.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based on both sides, so comparing the raw values is
            // consistent.
            if (today.get(Calendar.MONTH) < dateOfBirth.get(Calendar.MONTH)) {
                age--;
            } else if (today.get(Calendar.MONTH) == dateOfBirth.get(Calendar.MONTH)
                    && today.get(Calendar.DAY_OF_MONTH) < dateOfBirth.get(Calendar.DAY_OF_MONTH)) {
                age--;
            }
        } catch (ParseException e) {
            MoboLogger.getInstance().error(TAG, "birthdayConvert Error: " + e.getMessage());
        }
        return age;
    }

    /**
     * Maps the shared connection status onto the banner. Status 0 shows the lost-connection text,
     * 2 shows connecting, and 3 hides the banner. Status 1 shows connected for two seconds and
     * then hides the banner.
     */
    public static void checkConnectionStatus(final RelativeLayout rlConnectionStatus, final TextView tvConnectionStatus) {
        try {
            switch (ModelMoboChat.getInstance().getConnectionStatus()) {
                case 0:
                    updateConnectionStatus(0, rlConnectionStatus, tvConnectionStatus);
                    break;
                case 1:
                    updateConnectionStatus(1, rlConnectionStatus, tvConnectionStatus);
                    // Blocks the calling thread for the two-second pause. The UI changes
                    // themselves are posted to the UI thread by updateConnectionStatus, so the
                    // banner can still redraw in between.
                    Thread.sleep(2000);
                    updateConnectionStatus(3, rlConnectionStatus, tvConnectionStatus);
                    break;
                case 2:
                    updateConnectionStatus(2, rlConnectionStatus, tvConnectionStatus);
                    break;
                case 3:
                    updateConnectionStatus(3, rlConnectionStatus, tvConnectionStatus);
                    break;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Reports the isGroup flag for a conversation id. A cached row is trusted only when it was
     * stored under the current session id; otherwise the group is fetched remotely and cached. The
     * listener is called asynchronously on the fetch path.
     */
    public static void checkIsGroup(String id, final ResultListener<Integer> listenner) {
        try {
            DBModelGroupMember dbmg = ModelManagement.getInstance().getGroupMember(id);
            if (dbmg != null && SessionManagement.getInstance().getSessionId().equals(dbmg.getSessionId())) {
                listenner.onSuccess(dbmg.getIsGroup());
            } else {
                // getGroupInfo fills the static mgi and members fields before calling back true,
                // so this callback reads them rather than receiving them as arguments.
                getGroupInfo(id, new ResultListener<Boolean>() {
                    @Override
                    public void onFail(String s) {
                        MoboLogger.getInstance().error(TAG, "getGroupInfo onFail: " + s);
                        listenner.onFail(s);
                    }

                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        // onSuccess is called only when the fetch succeeded and produced a
                        // non-empty member list; otherwise this callback returns without calling
                        // the listener.
                        if (aBoolean == true && mgi != null && members != null && !members.isEmpty()) {
                            String strMembers = Message.GSON.toJson(members.toArray());
                            // isPage and isSupport default to 0 unless the server string is
                            // numeric. For example, a value of "1" gives 1, and null or "" gives
                            // 0. isGroup is parsed without that guard.
                            int isPage = 0, isSupport = 0;
                            if (mgi.getIsPage() != null && isStringNumeric(mgi.getIsPage()))
                                isPage = Integer.parseInt(mgi.getIsPage());
                            if (mgi.getIsSupport() != null && isStringNumeric(mgi.getIsSupport()))
                                isSupport = Integer.parseInt(mgi.getIsSupport());
                            // The row is stamped with the current time and session id, so a later
                            // checkIsGroup in the same session is answered from the database.
                            DBModelGroupMember dbmg = new DBModelGroupMember(System.currentTimeMillis(),
                                    id, mgi.getName(), mgi.getAvatar(), strMembers,
                                    Integer.parseInt(mgi.getIsGroup()),
                                    SessionManagement.getInstance().getSessionId(),isPage,isSupport);
                            ModelManagement.getInstance().addOrUpdateGroupMember(dbmg);
                            listenner.onSuccess(dbmg.getIsGroup());
                        }
                    }
                });
            }
        } catch (Exception e) {
            MoboLogger.getInstance().error(TAG, "checkIsGroup Error: " + e.toString());
        }
    }

    /**
     * Database-only lookup that returns 0 for a null or empty id, a missing row or any error.
     * Unlike checkIsGroup, it does not compare the stored session id.
     */
    public static int checkIsGroupFromDB(String id) {
        int isGroup = 0;
        try {
            if (id != null && !id.isEmpty()) {
                DBModelGroupMember dbmg = ModelManagement.getInstance().getGroupMember(id);
                if (dbmg != null)
                    isGroup = dbmg.getIsGroup();
            }
        } catch (Exception e) {
            MoboLogger.getInstance().error(TAG, "Check is group from db error: " + e.getMessage());
        }
        return isGroup;
    }

    public static String dateConvert(long milliseconds) {
        Date date = new Date(milliseconds);
        return ddMMyyyy.format(date);
    }

    /**
     * Launches the installed companion app identified by ModelMoboChat's package name. If that app
     * isn't installed, it opens the configured link in a browser. An empty or null link makes this
     * do nothing.
     */
    public static void downloadMoboApp() {
        try {
            String packageName = ModelMoboChat.getInstance().getPackageName();
            if (isPackageInstalled(packageName, MoboSDK.getInstance().getActivity())) {
                //Open app
                PackageManager manager = MoboSDK.getInstance().getActivity().getPackageManager();
                Intent i = manager.getLaunchIntentForPackage(packageName);
                MoboSDK.getInstance().getActivity().startActivity(i);
            } else {
                //Open browser
                String moboLink = ModelMoboChat.getInstance().getMoboLink();
                if (moboLink != null && !moboLink.isEmpty()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(moboLink));
                    MoboSDK.getInstance().getActivity().startActivity(intent);
                }
            }
        } catch (Exception ex) {
            MoboLogger.getInstance().error(TAG, "Open app error: " + ex.getMessage());
        }
    }

    /**
     * Same as the no-argument overload. When the app is installed, it also passes a "data" extra
     * that packs the user's access token, the conversation type, its id and the mobo id into a
     * query-style string.
     */
    public static void downloadMoboApp(String convid,String type,String moboId) {
        try {
            String packageName = ModelMoboChat.getInstance().getPackageName();
            if (isPackageInstalled(packageName, MoboSDK.getInstance().getActivity())) {
                //Open app
                PackageManager manager = MoboSDK.getInstance().getActivity().getPackageManager();
                Intent i = manager.getLaunchIntentForPackage(packageName);
                i.putExtra("data","sdk_open_mobo://?device_token=" + ModelMoboUserInfo.getInstance().getUserAccessToken()
                        + "&type=" + type + "&id=" + convid + "&moboid=" + moboId );
                MoboSDK.getInstance().getActivity().startActivity(i);
            } else {
                //Open browser
                String moboLink = ModelMoboChat.getInstance().getMoboLink();
                if (moboLink != null && !moboLink.isEmpty()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(moboLink));
                    MoboSDK.getInstance().getActivity().startActivity(intent);
                }
            }
        } catch (Exception ex) {
            MoboLogger.getInstance().error(TAG, "Open app error: " + ex.getMessage());
        }
    }

    /**
     * Converts density-independent pixels using the activity's display metrics. At density 2.0, 10
     * dp gives 20 px. Fractional results are truncated by the int cast, so 10.5 becomes 10.
     */
    public static int dp2px(int dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                MoboSDK.getInstance().getActivity().getResources().getDisplayMetrics());
    }

    /**
     * Builds an order-independent id for a pair of numeric user ids by putting the numerically
     * smaller one first. Both ("10","9") and ("9","10") give "9_10", where a string comparison
     * would put "10" first. Non-numeric input is logged and returns "".
     */
    public static String genGroupId(String id1, String id2) {
        String id = "";
        try {
            int n1 = Integer.parseInt(id1);
            int n2 = Integer.parseInt(id2);
            if (n1 < n2)
                id = id1 + "_" + id2;
            else
                id = id2 + "_" + id1;
        } catch (Exception e) {
            MoboLogger.getInstance().error(TAG, "Gen group id error: " + e.getMessage());
        }
        return id;
    }

    /**
     * Falls back to the literal "Unknown" when the package info can't be found.
     */
    public static String getAppLable(Context pContext) {
        PackageManager lPackageManager = pContext.getPackageManager();
        ApplicationInfo lApplicationInfo = null;
        try {
            lApplicationInfo = lPackageManager.getApplicationInfo(pContext.getApplicationInfo().packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
        }
        // The cast to String assumes getApplicationLabel returns a String-typed CharSequence.
        return (String) (lApplicationInfo != null ? lPackageManager.getApplicationLabel(lApplicationInfo) : "Unknown");
    }

    /**
     * Collects one normalised phone number per contact that has a phone number. It returns null
     * when the address book is empty or any step throws, and an empty list when no number matches
     * a handled prefix.
     */
    public static List<String> getContact(Context pContext) {
        try {
            ContentResolver cr = pContext.getContentResolver();
            Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
            if (cur.moveToFirst()) {
                List<String> list = new ArrayList<>();
                Cursor pCur;
                do {
                    String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                    // HAS_PHONE_NUMBER is stored as a numeric string, so it is parsed before
                    // testing whether it is positive; contacts without a number skip the second
                    // query.
                    if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                        pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                new String[]{id}, null);
                        // only the first number of each contact is taken
                        if (pCur.moveToNext()) {
                            String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            // Numbers already starting with 0 are kept with whitespace removed. A
                            // leading +84 or 84 is replaced by 0, so "+84 90 123" becomes "0" +
                            // "90123" = "090123". Any other prefix is dropped.
                            if (phoneNo.startsWith("0")) {
                                list.add(removeAllSpaces(phoneNo.trim()));
                            } else if (phoneNo.startsWith("+84")) {
                                list.add("0" + removeAllSpaces(phoneNo.trim().substring(3)));
                            } else if (phoneNo.startsWith("84")) {
                                list.add("0" + removeAllSpaces(phoneNo.trim().substring(2)));
                            }
                        }
                        // The per-contact cursor is closed on every loop pass, whether or not a
                        // number was taken.
                        pCur.close();
                    }
                } while (cur.moveToNext());
                return list;
            }
        } catch (Exception e) {
            MoboLogger.getInstance().error(TAG, "getContact Error: " + e.getMessage());
        }
        return null;
    }

    /**
     * Parses the id as a long key, loads the stored row and deserialises its JSON into a
     * ModelFriend. A non-numeric id, a missing row or bad JSON all yield null.
     */
    public static ModelFriend getFriendFromId(String id) {
        ModelFriend mf = null;
        try {
            DBModelFriend dbmf = ModelManagement.getInstance().getFriend(new Long(id));
            if (dbmf != null)
                mf = Message.GSON.fromJson(dbmf.getFriend(), ModelFriend.class);
        } catch (Exception ex) {
            MoboLogger.getInstance().error(TAG, "getFriendFromId Error: " + ex.getMessage());
        }
        return mf;
    }

    /**
     * Deserialises the cached member JSON of a group into ModelFriend objects. A missing row
     * raises inside the try, so the caller gets an empty list rather than null.
     */
    public static List<ModelFriend> getFriendListInGroup(String id) {
        List<ModelFriend> list;
        try {
            DBModelGroupMember dbgm = ModelManagement.getInstance().getGroupMember(id);
            // The anonymous TypeToken subclass keeps the generic List<ModelFriend> type so Gson
            // can build typed elements.
            Type listType = new TypeToken<List<ModelFriend>>() {
            }.getType();
            list = Message.GSON.fromJson(dbgm.getMembers(), listType);
        } catch (Exception ex) {
            MoboLogger.getInstance().error(TAG, "getFriendListInGroup Error: " + ex.getMessage());
            list = new ArrayList<>();
        }
        return list;
    }
    /**
     * Results of the last successful getGroupInfo, shared with the callback in checkIsGroup. They
     * are assigned together only after both requests succeed.
     */
    private static ModelGroupInfo mgi = null;
    private static List<ModelMember> members = new ArrayList<>();

    /**
     * Chains two requests: group info first, then group members. Each response is a Message JSON
     * whose code must be "1", and whose data is RC4-decrypted with ModelMoboChat's private key
     * before parsing. The listener receives true only after both steps succeed, and it receives
     * the raw response on a non-"1" code or a transport failure.
     */
    private static void getGroupInfo(String id, final ResultListener<Boolean> listenner) {
        try {
            ChatAPI.getInstance().getGroupInfo(id, new ResultListener<String>() {
                @Override
                public void onFail(String s) {
                    MoboLogger.getInstance().error(TAG, "getGroupInfo onFail: " + s);
                    listenner.onFail(s);
                }

                @Override
                public void onSuccess(String s) {
                    try {
                        Message msg = Message.GSON.fromJson(s, Message.class);
                        if ("1".equals(msg.getCode())) {
                            String decryptData = SecurityUtils.decryptRC4(ModelMoboChat.getInstance().getPrivateKey(), msg.getData().toString());
                            final ModelGroupInfo info = Message.GSON.fromJson(decryptData, ModelGroupInfo.class);
                            if (info != null){
                                // The members request is made only when the info parsed to a
                                // non-null object, which is captured as final so the nested
                                // callback can publish it.
                                ChatAPI.getInstance().getGroupMembers(id, new ResultListener<String>() {
                                    @Override
                                    public void onFail(String s) {
                                        MoboLogger.getInstance().error(TAG, "getGroupMembers Error: " + s);
                                        listenner.onFail(s);
                                    }

                                    @Override
                                    public void onSuccess(String s) {
                                        try {
                                            Message memberMsg = Message.GSON.fromJson(s, Message.class);
                                            if ("1".equals(memberMsg.getCode())) {
                                                String mdata = SecurityUtils.decryptRC4(ModelMoboChat.getInstance().getPrivateKey(), memberMsg.getData().toString());
                                                Type listType = new TypeToken<List<ModelMember>>() {
                                                }.getType();
                                                List<ModelMember> list = Message.GSON.fromJson(mdata, listType);
                                                MoboLogger.getInstance().debug(TAG, "getGroupMembers: " + list.toString());
                                                // Both statics are set right before the listener
                                                // fires, so the listener sees a matching pair of
                                                // group info and members.
                                                mgi = info;
                                                members = list;
                                                listenner.onSuccess(true);
                                            } else {
                                                listenner.onFail(s);
                                            }
                                        } catch (Exception ex) {
                                            MoboLogger.getInstance().error(TAG, "getGroupMembers Error: " + ex.getMessage());
                                        }
                                    }
                                });
                            }
                            else{
                                MoboLogger.getInstance().error(TAG, "getGroupInfo Error: Data is empty");
                            }
                        } else {
                            listenner.onFail(s);
                        }
                    } catch (Exception ex) {
                        MoboLogger.getInstance().error(TAG, "getGroupInfo Error: " + ex.getMessage());
                    }
                }
            });
        } catch (Exception ex) {
            MoboLogger.getInstance().error(TAG, "getGroupInfo Error: " + ex.getMessage());
        }
    }

    /**
     * Lazy singleton without synchronisation; the first call must happen after the SDK activity
     * exists because the constructor reads it.
     */
    public static ChatUtils getInstance() {
        if (instance == null) {
            instance = new ChatUtils();
        }
        return instance;
    }

    /**
     * Returns the latitude of the first enabled provider that has a last known fix, as a decimal
     * string. It returns null when no provider has a fix or the call throws, for example when
     * location permission is missing.
     */
    public static String getLatitude(Context context) {
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : locationManager.getProviders(true)) {
                Location l = locationManager.getLastKnownLocation(provider);
                if (l == null) {
                    continue;
                }
                return Double.toString(l.getLatitude());
            }
        } catch (Exception ex) {
            MoboLogger.getInstance().error(TAG, "getLatitude Error: " + ex.getMessage());
        }
        return null;
    }

    /**
     * Mirror of getLatitude for longitude. It walks the enabled providers in the same order and
     * returns the first available fix.
     */
    public static String getLongitude(Context context) {
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : locationManager.getProviders(true)) {
                Location l = locationManager.getLastKnownLocation(provider);
                if (l == null) {
                    continue;
                }
                return Double.toString(l.getLongitude());
            }
        } catch (Exception ex) {
            MoboLogger.getInstance().error(TAG, "getLongitude Error: " + ex.getMessage());
        }
        return null;
    }

    /**
     * Configuration.ORIENTATION_PORTRAIT is 1, so portrait gives 1 and every other orientation,
     * including undefined, gives 0.
     */
    public static int getOrientation() {
        if (MoboSDK.getInstance().getActivity().getResources().getConfiguration().orientation != 1) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Relative paths are made absolute by prefixing the media base URL, so "img/a.png" becomes the
     * media URL followed by "img/a.png". Any value containing "http" passes unchanged, and null or
     * empty becomes "".
     */
    public static String getRightImageURL(String url) {
        if (url != null && !url.isEmpty()) {
            if (!url.contains("http"))
                url = ModelMoboChat.getInstance().getMediaURL() + url;
        } else
            url = "";
        return url;
    }

    /**
     * Uses the cached InputMethodManager, creating it from the SDK activity on first use. The
     * window token of the field identifies which window's keyboard to hide.
     */
    public static void hideKeyboard(EditText editText) {
        if(imm == null){
            imm = (InputMethodManager) MoboSDK.getInstance().getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Hides the keyboard for the whole activity window via its decor view, for screens where no
     * specific field is at hand.
     */
    public static void hideKeyboardWithoutEdittext(Activity activity) {
        if(imm == null){
            imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Always re-fetches the manager from the SDK activity. isAcceptingText reports whether a text
     * editor is currently connected to the input method.
     */
    public static boolean isKeyboardDisplayed() {
        imm = (InputMethodManager) MoboSDK.getInstance().getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isAcceptingText())
            return true;
        else
            return false;
    }

    /**
     * Package lookup throws NameNotFoundException when the package is absent, which is turned into
     * false.
     */
    private static boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Checks the string against locale digits: an optional leading minus sign, digits, and at most
     * one decimal separator after the first character. With '-' and '.', "-12.5" passes, "1.2.3"
     * fails at the second '.', and "" or null fails immediately.
     */
    public static boolean isStringNumeric(String str) {
        if ((str == null || str.isEmpty()))
            return false;

        DecimalFormatSymbols currentLocaleSymbols = DecimalFormatSymbols.getInstance();
        char localeMinusSign = currentLocaleSymbols.getMinusSign();

        // The first character is checked separately because it alone may be the minus sign.
        if (!Character.isDigit(str.charAt(0)) && str.charAt(0) != localeMinusSign) return false;

        boolean isDecimalSeparatorFound = false;
        char localeDecimalSeparator = currentLocaleSymbols.getDecimalSeparator();

        // The loop starts after the first character, so a lone minus sign also passes.
        for (char c : str.substring(1).toCharArray()) {
            if (!Character.isDigit(c)) {
                if (c == localeDecimalSeparator && !isDecimalSeparatorFound) {
                    isDecimalSeparatorFound = true;
                    continue;
                }
                return false;
            }
        }
        return true;
    }

    /**
     * \s+ removes every run of whitespace, including tabs and newlines, not just spaces.
     */
    public static String removeAllSpaces(String str) {
        return str.replaceAll("\\s+", "");
    }

    /**
     * Clears every screen-visible flag in SessionManagement, so that no screen is treated as
     * showing until one sets its own flag again.
     */
    public static void resetAllScreenVisibilityState() {
        SessionManagement.getInstance().setRecentChatVisible(false);
        SessionManagement.getInstance().setChatMainVisible(false);
        SessionManagement.getInstance().setAddFriendVisible(false);
        SessionManagement.getInstance().setAddMoreFriendVisible(false);
        SessionManagement.getInstance().setAdminMoboVisible(false);
        SessionManagement.getInstance().setAssistantMoboVisible(false);
        SessionManagement.getInstance().setChatVisible(false);
        SessionManagement.getInstance().setSettingGroupVisible(false);
        SessionManagement.getInstance().setSettingVisible(false);
        SessionManagement.getInstance().setListFriendVisible(false);
        SessionManagement.getInstance().setIsAdminMoboWebViewVisible(false);
        SessionManagement.getInstance().setIsListGroupFriendVisible(false);
    }

    /**
     * Stores the friend as JSON keyed by its numeric id under the current session. A non-numeric
     * id throws NumberFormatException to the caller.
     */
    public static void saveModelFriend(ModelFriend f) {
        ModelManagement.getInstance().addOrUpdateFriend(new DBModelFriend(Long.valueOf(f.getId()), Message.GSON.toJson(f), SessionManagement.getInstance().getSessionId()));
    }

    /**
     * Toggles the emoticon panel for the given field. It hides the soft keyboard first so the two
     * don't overlap, then registers a listener that edits the same field.
     */
    public static void setUpEmoticon(final EditText editText) {
        // Clearing focus before the panel opens keeps the field from pulling the keyboard back up.
        editText.clearFocus();
        DialogManager.getInstance().initEmoticons();
        if(isKeyboardDisplayed())
            hideKeyboard(editText);
        if(!isEmoticonDisplayed) {
            DialogManager.getInstance().showEmoticons();
            isEmoticonDisplayed = true;
        }else {

            DialogManager.getInstance().hideEmoticons();
            isEmoticonDisplayed = false;
        }

        DialogManager.getInstance().setEmotionListener(new EmotionListener() {
            @Override
            public void onClick(String str, int layoutCode) {
                // Inserts the emoticon text at the cursor. applyEmoticon then re-renders the
                // field's emoticon codes.
                int index = editText.getSelectionStart();
                Editable edit = editText.getText();
                edit.insert(index, str);
                EmoticonFactory.applyEmoticon(MoboSDK.getInstance().getActivity(), editText, 20);
            }

            @Override
            public void onDelClick() {
                // Action 0 is ACTION_DOWN with KEYCODE_DEL, so the field handles it like a
                // backspace and deletes the character before the cursor.
                KeyEvent keyEventDown = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                        KeyEvent.KEYCODE_ENDCALL);
                editText.dispatchKeyEvent(keyEventDown);
            }
        });
    }

    /**
     * SHOW_FORCED keeps the keyboard open until it is hidden explicitly. Focus is requested
     * afterwards so typed input lands in this field.
     */
    public static void showKeyboard(EditText editText) {
        if(imm == null){
            imm = (InputMethodManager) MoboSDK.getInstance().getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        imm.toggleSoftInputFromWindow(editText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
        editText.requestFocus();
    }

    /**
     * Formats the time of day as 24-hour HH:mm in the default time zone.
     */
    public static String timeConvert(long milliseconds) {
        Date date = new Date(milliseconds);
        return HHmm.format(date);
    }

    /**
     * Posts the change to the UI thread, so it can be called from background threads such as
     * socket callbacks or the sleeping checkConnectionStatus. Codes outside 0 to 3 leave the
     * banner unchanged.
     */
    public static void updateConnectionStatus(final int status, final RelativeLayout rlConnectionStatus, final TextView tvConnectionStatus) {
        MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (status) {
                    case 0:
                        rlConnectionStatus.setVisibility(View.VISIBLE);
                        tvConnectionStatus.setText(MoboSDK.getInstance().getActivity().getResources().getString(R.string.menu_chat_notify_lost_connection));
                        break;
                    case 1:
                        rlConnectionStatus.setVisibility(View.VISIBLE);
                        tvConnectionStatus.setText(MoboSDK.getInstance().getActivity().getResources().getString(R.string.menu_chat_notify_connected));
                        break;
                    case 2:
                        rlConnectionStatus.setVisibility(View.VISIBLE);
                        tvConnectionStatus.setText(MoboSDK.getInstance().getActivity().getResources().getString(R.string.menu_chat_notify_connecting));
                        break;
                    case 3:
                        rlConnectionStatus.setVisibility(View.GONE);
                        break;
                }
            }
        });
    }
}
