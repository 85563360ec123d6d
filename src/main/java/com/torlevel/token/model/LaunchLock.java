/*
 * Holds the app's launch-lock settings: a master lock flag, separate gesture and digit lock flags,
 * the password string for each, and a retry limit; it is a plain holder with no checks, so nothing
 * here keeps the flags and passwords consistent with each other.
 */
package com.torlevel.token.model;

public class LaunchLock {
	private boolean locked = false;
	private boolean gestureLocked = false;
	private boolean digitalLocked = false;
	private String gesturePassword;
	private String digitalPassword;
	/**
	 * Starts at 5; the setter accepts any value, including zero or negatives.
	 */
	private int tryLimit = 5;

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public boolean isGestureLocked() {
		return gestureLocked;
	}

	public void setGestureLocked(boolean gestureLocked) {
		this.gestureLocked = gestureLocked;
	}

	public boolean isDigitalLocked() {
		return digitalLocked;
	}

	public void setDigitalLocked(boolean digitalLocked) {
		this.digitalLocked = digitalLocked;
	}

	public String getGesturePassword() {
		return gesturePassword;
	}

	public void setGesturePassword(String gesturePassword) {
		this.gesturePassword = gesturePassword;
	}

	public String getDigitalPassword() {
		return digitalPassword;
	}

	public void setDigitalPassword(String digitalPassword) {
		this.digitalPassword = digitalPassword;
	}

	public int getTryLimit() {
		return tryLimit;
	}

	public void setTryLimit(int tryLimit) {
		this.tryLimit = tryLimit;
	}

}
