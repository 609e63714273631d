/*
 * Holds fixed size and background colour values for an invite screen, and getInstance lazily
 * creates a second object kept in this object's own instance field. configData does nothing.
 */
package vn.lanbevan.sdk.event.model;

public class InviteFriendScreenModel {
	private String backGroundColor = "#FF45tf";
	private float width = 200F;
	private float height = 200F;
	
	InviteFriendScreenModel instance;
	public InviteFriendScreenModel() {
	}
	
	public String getBackGroundColor() {
		return backGroundColor;
	}
	public float getHeight() {
		return height;
	}
	public float getWidth() {
		return width;
	}
	
	public InviteFriendScreenModel getInstance(){
		if (instance == null) {
			instance = new InviteFriendScreenModel();
		}
		return instance;
	}
	
	public void configData(String data){
		
	}
}
