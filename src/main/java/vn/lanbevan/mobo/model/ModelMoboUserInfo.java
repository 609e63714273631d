/*
 * Process-wide record of the signed-in user. It holds the account identity, token and active
 * state, a separate Facebook login block, the account level, display and server details, a
 * one-shot flash value and two flags. Most fields start as empty strings or false rather than
 * null, and two clear methods reset different subsets. moveFromDBToModelMoboUserInfo and syncDB
 * move five fields (id, full name, phone, access token, active) between the object and the SDK
 * Preference store under mobo_sdk_* keys. Every other field lives only in memory.
 */
package vn.lanbevan.mobo.model;

import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.util.SdkUtils;
import vn.lanbevan.sdk.lib.Logger;
import vn.lanbevan.sdk.lib.Preference;

public class ModelMoboUserInfo {

	/**
	 * The MoboUserInfo information
	 */

	Logger mLogger = new Logger(SdkUtils.getSdkVersion());
	
	private String userId;
	private String userServiceId;
	private String userPhoneNo;
	private String userFullName;
	private String userPassword;
	private String userAccessToken;
	private String userAvatar;
	private String userDeviceToken;
	private boolean isUserActive;
	
	private String userFbId;
	private String userFbFullName;
	private String userFbAvatar;
	private String userFbAccessToken;
	private boolean isUserFbLogin;
	
	private String accountLevel;
	
	private String moboFullName;
	private String moboMediaURL;
	private String moboSmartfoxIp;
	
	private String flash;

	private boolean multi;
	private boolean map;
	
	/**
	 * Created lazily by getInstance; the private constructor leaves this as the only instance.
	 */
	private static ModelMoboUserInfo instance;
	/**
	 * Unlike most fields this starts null, as does userServiceId, because the constructor does not
	 * set them.
	 */
	private String appsflyer;
	
	private ModelMoboUserInfo(){
		mLogger.setDomainURL(ModelDomain.getInstance().getUrlLogSdk());
		
		this.userId = "";
		this.userPhoneNo = "";
		this.userFullName = "";
		this.userPassword = "";
		this.userAccessToken = "";
		this.userAvatar = "";
		this.userDeviceToken = "";
		this.isUserActive = false;
		
		this.userFbId = "";
		this.userFbFullName = "";
		this.userFbAvatar = "";
		this.userFbAccessToken = "";
		this.isUserFbLogin = false;
		
		// accountLevel is kept as a string; getAccountLevel falls back to this same "2" when it is
		// empty.
		this.accountLevel = "2"; //Default level
		
		this.moboFullName = "";
		this.moboMediaURL = "";
		this.moboSmartfoxIp = "";
		
		this.flash = "";

		this.multi = false;
		this.map = false;
	}
	
	public static ModelMoboUserInfo getInstance(){
		if(instance == null){
			instance = new ModelMoboUserInfo();
		}
		return instance;
	}
	
	/**
	 * Resets only the Facebook block and leaves the main account and the level untouched.
	 */
	public void clearUserFbInfo(){
		userFbId = "";
		userFbFullName = "";
		userFbAvatar = "";
		userFbAccessToken = "";
		isUserFbLogin = false;
	}
	
	/**
	 * Resets the eight core account fields. userServiceId, the Facebook block, the level and the
	 * Mobo display fields are kept.
	 */
	public void clearUserInfo(){
		this.userId = "";
		this.userPhoneNo = "";
		this.userFullName = "";
		this.userPassword = "";
		this.userAccessToken = "";
		this.userAvatar = "";
		this.userDeviceToken = "";
		this.isUserActive = false;
	}
	
	/**
	 * Lighter reset: it drops the token, avatar, device token, password and active state but keeps
	 * userId, phone and full name. An identity therefore remains for getSayHelloUser after this
	 * call.
	 */
	public void clearUserInfo2(){
		this.userAccessToken = "";
		this.userAvatar = "";
		this.userDeviceToken = "";
		this.userPassword = "";
		this.isUserActive = false;
	}
	
	/**
	 * Normalizes the stored number in place and returns it. For example "+84912345678" becomes
	 * "84912345678", and because the branches are exclusive, only a later call turns that into
	 * "0912345678". A null or empty number is logged and becomes "".
	 */
	public String formatPhoneNumber(){
		if(userPhoneNo == null || "".equals(userPhoneNo)){
			mLogger.e("ModelMoboUserInfo", "Userphone No is null");
			userPhoneNo = "";
		} else {
			if(userPhoneNo.startsWith("+")){
				// "+" must be escaped, replaceFirst takes a regular expression
				this.userPhoneNo = userPhoneNo.replaceFirst("\\+", "");
			} else if(userPhoneNo.startsWith("84")){
				this.userPhoneNo = userPhoneNo.replaceFirst("84", "0");
			}
		}
		
		return userPhoneNo;
	}
	
	public String getAccountLevel(){
		// Matches only when accountLevel is the empty string, so an empty level reverts to "2" and
		// is stored that way.
		if("".endsWith(accountLevel)){
			accountLevel = "2";
		}
		return accountLevel;
	}
	
	public String getAppsflyer(){
		return this.appsflyer;
	}
	
	/**
	 * One-shot read: it returns the stored value and clears it, so a second call returns "" until
	 * setFlash runs again.
	 */
	public String getFlash(){
		String flashId = flash;
		flash = "";
		return flashId;
	}
	
	public String getMoboFullName(){
		return moboFullName;
	}
	
	public String getMoboMediaURL(){
		return moboMediaURL;
	}
	
	public String getMoboSmartfoxIp(){
		return moboSmartfoxIp;
	}
	
	/**
	 * For an active user this returns the full name, falling back to the phone. Otherwise it
	 * returns userId, falling back to the phone. The phone here is the raw field, not passed
	 * through formatPhoneNumber.
	 */
	public String getSayHelloUser(){
		if(isUserActive){
			return userFullName != null && !"".equals(userFullName) ? userFullName : userPhoneNo;
		}else {
			return userId != null && !"".equals(userId) ? userId : userPhoneNo;
		}
	}
	
	public String getUserAccessToken(){
		return this.userAccessToken;
	}
	
	public String getUserAvatar(){
		return this.userAvatar;
	}
	
	public String getUserDeviceToken(){
		return this.userDeviceToken;
	}
	
	public String getUserFbAccessToken(){
		return this.userFbAccessToken;
	}
	
	public String getUserFbAvatar(){
		return this.userFbAvatar;
	}
	
	public String getUserFbFullName(){
		return this.userFbFullName;
	}
	
	public String getUserFbId(){
		return this.userFbId;
	}
	
	public String getUserFullName(){
		return this.userFullName;
	}
	
	public String getUserId(){
		return this.userId;
	}
	
	public String getUserPassword(){
		return this.userPassword;
	}
	
	/**
	 * Reading the number also rewrites the stored field through formatPhoneNumber, which changes
	 * what syncDB later saves.
	 */
	public String getUserPhoneNo(){
		return formatPhoneNumber();
	}
	
	public String getUserServiceId(){
		return this.userServiceId;
	}
	
	public boolean isMap() {
		return map;
	}
	
	public boolean isMulti() {
		return multi;
	}
	
	public boolean isUserActive(){
		return this.isUserActive;
	}
	
	public boolean isUserFbLogin(){
		return this.isUserFbLogin;
	}
	
	/**
	 * Copies each saved value into the singleton only when it is non-empty, so in-memory values
	 * survive missing keys. The active flag is only ever set to true here, never reset to false.
	 * Any exception is logged, and the keys after the failing step are skipped.
	 */
	public void moveFromDBToModelMoboUserInfo(){
		try {
			// Called for its effect only: the returned object is discarded, and the next line
			// fetches the instance without a context.
			Preference.getInstance(MoboSDK.getInstance().getActivity().getApplicationContext());
			Preference pref = Preference.getInstance();
			String tmpUserId = pref.get("mobo_sdk_user_id");
			if(!(tmpUserId == null || "".equals(tmpUserId))){
				getInstance().setUserId(tmpUserId);
			}
			
			String tmpFullName = pref.get("mobo_sdk_fullname");
			if(!(tmpFullName == null || "".equals(tmpFullName))){
				getInstance().setUserFullName(tmpFullName);
			}
			
			String tmpToken = pref.get("mobo_sdk_access_token");
			if(!(tmpToken == null || "".equals(tmpToken))){
				getInstance().setUserAccessToken(tmpToken);
			}
			
			String tmpPhone = pref.get("mobo_sdk_phone_number");
			if(!(tmpPhone == null || "".equals(tmpPhone))){
				getInstance().setUserPhoneNo(tmpPhone);
			}
			
			String tmpIsActive = pref.get("mobo_sdk_is_active");
			// Only the literal "1" counts as active, which matches what syncDB writes.
			if(tmpIsActive != null && "1".equals(tmpIsActive)){
				getInstance().setUserActive(true);
			}
		} catch (Exception e) {
			mLogger.e("ModelMoboUserInfo", "Get info from db error: " + e.getMessage());
		}
	}
	
	public void setAccountLevel(String accountLevel){
		this.accountLevel = accountLevel;
	}
	
	public void setAppsflyer(String appsflyerId) {
		this.appsflyer = appsflyerId;
	}
	
	public void setFlash(String flashId) {
		this.flash = flashId;
	}

	public void setMap(boolean map) {
		this.map = map;
	}

	public void setMoboFullName(String moboFullName){
		this.moboFullName = moboFullName;
	}
	
	public void setMoboMediaURL(String mediaURL){
		this.moboMediaURL = ModelDomain.getInstance().getUrlMoboMedia();
	}
	
	public void setMoboSmartfoxIp(String moboIp){
		this.moboSmartfoxIp = moboIp;
	}
	
	public void setMultiFlag(boolean multiFlag) {
		this.multi = multiFlag;
	}
	
	public void setUserAccessToken(String accessToken){
		this.userAccessToken = accessToken;
	}
	
	public void setUserActive(boolean actived){
		this.isUserActive = actived;
	}
	
	public void setUserAvatar(String userAvatar){
		this.userAvatar = userAvatar;
	}
	
	public void setUserDeviceToken(String deviceToken){
		this.userDeviceToken = deviceToken;
	}
	
	public void setUserFbAccessToken(String fbAccessToken){
		this.userFbAccessToken = fbAccessToken;
	}
	
	public void setUserFbAvatar(String fbAvatar){
		this.userFbAvatar = fbAvatar;
	}
	
	public void setUserFbFullName(String fbFullName){
		this.userFbFullName = fbFullName;
	}
	
	public void setUserFbId(String fbId){
		this.userFbId = fbId;
	}
	
	public void setUserFbLogin(boolean fbLogin){
		this.isUserFbLogin = fbLogin;
	}
	
	public void setUserFullName(String fullName){
		this.userFullName = fullName;
	}
	
	public void setUserId(String userId){
		this.userId = userId;
	}
	
	public void setUserPassword(String password){
		this.userPassword = password;
	}
	
	public void setUserPhoneNo(String phoneNo){
		this.userPhoneNo = phoneNo;
	}
	
	public void setUserServiceId(String userServiceId){
		this.userServiceId = userServiceId;
	}
	
	/**
	 * Saves the same five fields that moveFromDBToModelMoboUserInfo reads, with the active state
	 * stored as "1" or "0". userPhoneNo is saved as currently held, so it is normalized only if
	 * getUserPhoneNo or formatPhoneNumber ran earlier.
	 */
	public void syncDB(){
		Preference pref = Preference.getInstance();
		pref.save("mobo_sdk_user_id", userId);
		pref.save("mobo_sdk_fullname", userFullName);
		pref.save("mobo_sdk_phone_number", userPhoneNo);
		pref.save("mobo_sdk_access_token", userAccessToken);
		pref.save("mobo_sdk_is_active", isUserActive == true ? "1" : "0");
	}
	
	@Override
	public String toString(){		
		return "ModelMoboUserInfo [userId=" + userId + ", userServiceId=" + userServiceId + ", userPhoneNo=" + userPhoneNo
				+ ", userFullName=" + userFullName + ", userPassword=" + userPassword
				+ ", userAccessToken=" + userAccessToken + ", userAvatar=" + userAvatar
				+ ", userDeviceToken=" + userDeviceToken + ", isUserActive="
				+ isUserActive + ", userFbId=" + userFbId + ", userFbFullName="
				+ userFbFullName + ", userFbAvatar=" + userFbAvatar
				+ ", userFbAccessToken=" + userFbAccessToken
				+ ", isUserFbLogin=" + isUserFbLogin + ", moboFullName="
				+ moboFullName + ", moboMediaURL=" + moboMediaURL
				+ ", moboSmartfoxIp=" + moboSmartfoxIp + ", flash=" + flash
				+ "]";
		}
}
