/*
 * Stores push-notification preferences as four independent flags: enabled, sound and vibrate
 * default to on, night mode defaults to off; each setter changes one flag with no cross-checks.
 */
package com.torlevel.token.model;

public class PNConfig {
	private boolean enable = true;
	private boolean sound = true;
	private boolean vibrate = true;
	private boolean nightMode = false;

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public boolean isSound() {
		return sound;
	}

	public void setSound(boolean sound) {
		this.sound = sound;
	}

	public boolean isNightMode() {
		return nightMode;
	}

	public void setNightMode(boolean nightMode) {
		this.nightMode = nightMode;
	}

	public boolean isVibrate() {
		return vibrate;
	}

	public void setVibrate(boolean vibrate) {
		this.vibrate = vibrate;
	}
}
