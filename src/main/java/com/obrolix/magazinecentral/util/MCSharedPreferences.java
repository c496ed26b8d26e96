package com.obrolix.magazinecentral.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * This class is for accessing application preferences
 *
 */
public class MCSharedPreferences {
	private SharedPreferences.Editor editor;
	private SharedPreferences sp;

	/**
	 * To create new Default Shared Preferences
	 * @param appContext
	 */
	public MCSharedPreferences(Context appContext) {
		if (sp == null) {
			sp = appContext.getSharedPreferences("MagazineCentral", Context.MODE_PRIVATE);
		}
	}

	/**
	 * To create new Specific Shared Preferences
	 * @param appContext
	 * @param fileName Specific Shared Preferences name
	 */
	public MCSharedPreferences(Context appContext, String fileName) {
		if (sp == null) {
			sp = appContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		}
	}


	/**
	 * To store string values in shared preference
	 * @param key key of type string
	 * @param value value of type string
	 */
	public void putString(String key, String value) {
		editor = sp.edit();
		editor.putString(key, value);
		editor.commit();
	}


	/**
	 * To get string value from shared preference
	 * @param key key of this variable
	 * @return string value for key else empty string
	 */
	public String getString(String key) {
		return sp.getString(key, "");
	}



	/**
	 * To store integer values in shared preference
	 * @param key key of type string
	 * @param value value of type integer
	 */
	public void putInt(String key, int value) {
		editor = sp.edit();
		editor.putInt(key.toString(), value);
		editor.commit();
	}

	/**
	 * To get integer value from shared preference
	 * @param key key of this variable
	 * @return integer for key else -1
	 */
	public int getInt(String key) {
		return sp.getInt(key, -1);
	}



	/**
	 * To store boolean values in shared preference
	 * @param key key of type string
	 * @param value value of type boolean
	 */
	public void putBoolean(String key, boolean value) {
		editor = sp.edit();
		editor.putBoolean(key.toString(), value);
		editor.commit();
	}

	/**
	 * To get boolean value from shared preference
	 * @param key key of this variable
	 * @return boolean for key else false
	 */
	public boolean getBoolean(String key) {
		return sp.getBoolean(key, false);
	}



	/**
	 * To remove specified variable from shared preference
	 * @param key key of this variable
	 */
	public void remove(String key) {
		editor = sp.edit();
		editor.remove(key);
		editor.commit();
	}
	
	/*
	 * To Clear all preferences
	 */
	
	public void clear() {
		editor = sp.edit();
		editor.clear();
		editor.commit();
	}

	}
