/*
 * Keeps one process-wide Application object that screens reach through getInstance() to share
 * session values and to hand lists or maps to each other. Every field starts null and stays null
 * until some screen sets it.
 */
package com.elvatia.esale;

import android.app.Application;

import java.util.HashMap;
import java.util.List;

/**
 * Holds the signed-in session and the values that screens hand to each other.
 */
public class MyApp extends Application {
	/**
	 * Assigned only in onCreate, so getInstance() returns null until the platform has created the
	 * application.
	 */
	private static MyApp instance;

	private String username;
	private String loginGuid;
	private String authorizeCode;
	private List<String> permissions;
	/**
	 * Set and read by other screens; this class never copies the list or map, so every holder
	 * shares the same object.
	 */
	private List<HashMap<String, Object>> list;
	private HashMap<String, Object> map;

	public static MyApp getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setLoginGuid(String loginGuid) {
		this.loginGuid = loginGuid;
	}

	public String getAuthorizeCode() {
		return authorizeCode;
	}

	public void setAuthorizeCode(String authorizeCode) {
		this.authorizeCode = authorizeCode;
	}

	public List<String> getPermissions() {
		return permissions;
	}

	public void setPermissions(List<String> permissions) {
		this.permissions = permissions;
	}

	public List<HashMap<String, Object>> getList() {
		return list;
	}

	public void setList(List<HashMap<String, Object>> list) {
		this.list = list;
	}

	public HashMap<String, Object> getMap() {
		return map;
	}

	public void setMap(HashMap<String, Object> map) {
		this.map = map;
	}
}
