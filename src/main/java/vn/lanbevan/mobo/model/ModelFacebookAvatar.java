/*
 * Holds an avatar url and a silhouette flag. Only the url has a getter; the flag appears just in
 * toString.
 */
package vn.lanbevan.mobo.model;

public class ModelFacebookAvatar {
	private boolean silhouette;
	private String url;
	
	public String getUrl() {
		return url;
	}	
	
	@Override
	public String toString() {
		return "ModelFacebookAvatar [url=" + url + ", is_silhouette="
				+ silhouette + "]";
	}
}
