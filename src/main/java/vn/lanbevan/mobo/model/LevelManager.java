/*
 * Keeps one shared level, which arrives as a string under the JSON key level and is read back as
 * an int. setInstance lets a parsed object replace the lazily created default.
 */
package vn.lanbevan.mobo.model;

import com.google.gson.annotations.SerializedName;

public class LevelManager {
	private static LevelManager instance;
	@SerializedName("level")
	private String level;

	public static void setInstance(LevelManager instance) {
		LevelManager.instance = instance;
	}

	public static LevelManager getInstance() {
		if (instance == null) {
			instance = new LevelManager();
		}
		return instance;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	/**
	 * Falls back to 2 in two ways. A null or empty level is overwritten with "2" in the field, and
	 * a value Integer.valueOf rejects, such as "3.5", stays as is but still yields 2. A value of
	 * "5" yields 5.
	 */
	public int getLevel() {
		if (level == null || level.equals("")) {
			level = "2";
		}
		int l = 2;
		try {
			l = Integer.valueOf(level);
		} catch (Exception e) {

		}
		return l;
	}

	@Override
	public String toString() {
		return "ModelLevel [level=" + level + "]";
	}

}
