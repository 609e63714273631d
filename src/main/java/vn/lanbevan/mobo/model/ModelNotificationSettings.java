/*
 * Process-wide notification preferences, with Gson keys remind, me_button, event, game, chat and
 * gm. Every flag starts true except meButton. Setters exist for all six flags, but getters exist
 * only for remind, meButton, event and game.
 */
package vn.lanbevan.mobo.model;

import com.google.gson.annotations.SerializedName;

public class ModelNotificationSettings {

	private static ModelNotificationSettings instance;
	@SerializedName("remind") private boolean remind = true;
	@SerializedName("me_button") private boolean meButton = false;
	@SerializedName("event") private boolean event = true;
	@SerializedName("game") private boolean game = true;
	@SerializedName("chat") private boolean chat = true;
	@SerializedName("gm") private boolean gm = true;
	private boolean notifyEnabled = true;
	
	/**
	 * Constructor ModelNotificationSettings
	 */
	private ModelNotificationSettings(){
		this.meButton = false;
	}
	
	/**
	 * Created lazily on first call. An instance Gson builds separately does not replace this one,
	 * since nothing here can set the shared instance.
	 */
	public static ModelNotificationSettings getInstance() {
		if (instance == null) {
			instance = new ModelNotificationSettings();
		}
		
		return instance;
	}
	
	/**
	 * Setters
	 */
	
	public void setRemind(boolean need){
		this.remind = need;
	}
	
	public void setMeButton(boolean meBtn){
		this.meButton = meBtn;
	}
	
	public void setEvent(boolean eve){
		this.event = eve;
	}
	
	public void setGame(boolean need){
		this.game = need;
	}
	
	public void setChat(boolean need){
		this.chat = need;
	}
	
	public void setGm(boolean need){
		this.gm = need;
	}
	
	/**
	 * Getters
	 */
	
	public boolean isAlwaysEnabled(){
		return true;
	}
	
	public boolean isAlwaysAvailable() {
		return true;
	}
	
	public boolean isRemind(){
		return this.remind;
	}
	
	public boolean isMeButton(){
		return this.meButton;
	}
	
	public boolean isEvent(){
		return this.event;
	}
	
	public boolean isGame(){
		return this.game;
	}
}
