/*
 * Holds the service base URLs as one process-wide instance. Gson can fill it from JSON, the
 * individual setters can set each URL, and loadUrls can read all of them from PreferenceStore.
 * saveUrls writes the current values back to PreferenceStore. setInstance lets a separately built
 * object, such as one Gson parsed, become the shared one, after which getInstance hands it to
 * every caller. Preference keys equal the JSON keys, so the stored form and the wire form use the
 * same names.
 */
package vn.lanbevan.mobo.model;

import com.google.gson.annotations.SerializedName;

import vn.lanbevan.mobo.util.PreferenceStore;

public class ModelDomain {
    @SerializedName("url_service_mobo")
    private String urlServiceMobo;
    @SerializedName("url_log_sdk")
    private String urlLogSdk;
    @SerializedName("url_payment_service")
    private String urlPaymentService;
    @SerializedName("url_payment_mopay")
    private String urlPaymentMopay;
    @SerializedName("url_mobo_api")
    private String urlMoboApi;
    @SerializedName("url_mobo_media")
    private String urlMoboMedia;
    @SerializedName("url_mobo_ftp")
    private String urlMoboFtp;
    @SerializedName("url_mobo_sfs")
    private String urlMoboSfs;
    /**
     * Only this URL starts as an empty string; the others start null until something sets, parses
     * or loads them.
     */
    @SerializedName("url_graph_mobo")
    private String urlGraphMobo = "";

    /**
     * Shared instance, created lazily by getInstance or replaced outright by setInstance.
     */
    private static ModelDomain instance = null;

    /**
     * Constructor ModelDomain
     */
    private ModelDomain() {
    }
    
	/**
	 * Replaces the shared instance, so URLs set on the old one are no longer seen through
	 * getInstance. Passing null makes the next getInstance create an empty object.
	 */
	public static void setInstance(ModelDomain instance) {
		ModelDomain.instance = instance;
	}

	/**
	 * On first use this creates an instance whose URLs are null, except urlGraphMobo, until they
	 * are set or loaded.
	 */
	public static ModelDomain getInstance() {
        if (instance == null) {
            instance = new ModelDomain();
        }

        return instance;
    }

    /**
     * Setters
     */
    public void setUrlGraphMobo(String string){
    	urlGraphMobo = string;
    }
    
    public void setUrlServiceMobo(String string) {
        urlServiceMobo = string;
    }

    public void setUrlLogSdk(String string) {
        urlLogSdk = string;
    }

    public void setUrlPaymentService(String string) {
        urlPaymentService = string;
    }

    public void setUrlPaymentMopay(String string) {
        urlPaymentMopay = string;
    }

    public void setUrlMoboApi(String string) {
        urlMoboApi = string;
    }

    public void setUrlMoboMedia(String string) {
        urlMoboMedia = string;
    }

    public void setUrlMoboFtp(String string) {
        urlMoboFtp = string;
    }

    public void setUrlMoboSfs(String string) {
        urlMoboSfs = string;
    }

    /**
     * Getters
     */
    public String getUrlGraphMobo() {
    	return urlGraphMobo;
    }
    
    public String getUrlServiceMobo() {
        return urlServiceMobo;
    }

    public String getUrlLogSdk() {
        return urlLogSdk;
    }

    public String getUrlPaymentService() {
        return urlPaymentService;
    }

    public String getUrlPaymentMopay() {
        return urlPaymentMopay;
    }

    public String getUrlMoboApi() {
        return urlMoboApi;
    }

    public String getUrlMoboMedia() {
        return urlMoboMedia;
    }

    public String getUrlMoboSfs() {
        return urlMoboSfs;
    }

    /**
     * Each field is stored under the same key as its SerializedName, so loadUrls reads back the
     * values saved here. Fields that are still null are handed to PreferenceStore as they are.
     */
    public void saveUrls() {
    	PreferenceStore.getInstance().updateStringPreference("url_graph_mobo", urlGraphMobo);
    	PreferenceStore.getInstance().updateStringPreference("url_service_mobo", urlServiceMobo);
        PreferenceStore.getInstance().updateStringPreference("url_log_sdk", urlLogSdk);
        PreferenceStore.getInstance().updateStringPreference("url_payment_service", urlPaymentService);
        PreferenceStore.getInstance().updateStringPreference("url_payment_mopay", urlPaymentMopay);
        PreferenceStore.getInstance().updateStringPreference("url_mobo_api", urlMoboApi);
        PreferenceStore.getInstance().updateStringPreference("url_mobo_media", urlMoboMedia);
        PreferenceStore.getInstance().updateStringPreference("url_mobo_ftp", urlMoboFtp);
        PreferenceStore.getInstance().updateStringPreference("url_mobo_sfs", urlMoboSfs);
    }

    /**
     * Overwrites every field, including the empty default of urlGraphMobo, with whatever
     * PreferenceStore returns for its key. Values come back only if an earlier saveUrls stored
     * them.
     */
    public void loadUrls() {
    	urlGraphMobo = PreferenceStore.getInstance().getStringPreference("url_graph_mobo");
    	urlServiceMobo = PreferenceStore.getInstance().getStringPreference("url_service_mobo");
        urlLogSdk = PreferenceStore.getInstance().getStringPreference("url_log_sdk");
        urlPaymentService = PreferenceStore.getInstance().getStringPreference("url_payment_service");
        urlPaymentMopay = PreferenceStore.getInstance().getStringPreference("url_payment_mopay");
        urlMoboApi = PreferenceStore.getInstance().getStringPreference("url_mobo_api");
        urlMoboMedia = PreferenceStore.getInstance().getStringPreference("url_mobo_media");
        urlMoboFtp = PreferenceStore.getInstance().getStringPreference("url_mobo_ftp");
        urlMoboSfs = PreferenceStore.getInstance().getStringPreference("url_mobo_sfs");
    }

    @Override
    public String toString() {
        return "ModelDomain{" +
        		"urlGraphMobo='" + urlGraphMobo + '\'' +
        		", urlServiceMobo='" + urlServiceMobo + '\'' +
                ", urlLogSDK='" + urlLogSdk + '\'' +
                ", urlPaymentService='" + urlPaymentService + '\'' +
                ", urlPaymentMopay='" + urlPaymentMopay + '\'' +
                ", urlMoboApi='" + urlMoboApi + '\'' +
                ", urlMoboMedia='" + urlMoboMedia + '\'' +
                ", urlMoboFTP='" + urlMoboFtp + '\'' +
                ", urlMoboSFS='" + urlMoboSfs + '\'' +
                '}';
    }
}
