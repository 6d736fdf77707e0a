/*
 * Keeps the app's login details, product and server choices, flags and IP lists in one private
 * SharedPreferences file, behind a single shared instance. Each setter writes through one reused
 * editor and commits at once. Scalar getters fall back to an empty string or false when a key was
 * never saved. The checked IP list is stored as a JSON array and the IP use history as a JSON
 * object of string pairs, and each read rebuilds a fresh Java collection from that text.
 */
package com.beldanix.haionvietnam.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 설정값 관리 클래스
public class ConfigManager
{	
	private SharedPreferences mSharedPrefs;
	/**
	 * Created once in the constructor and shared by every setter, so each commit flushes whatever
	 * edits this editor holds at that moment.
	 */
	private SharedPreferences.Editor mEditor;
	
	private static final String SETTINGS_NAME = "haionvietnam_settings";
	private static final String userid_key = "USERID";
	private static final String password_key = "PASSWORD";
	private static final String dynamic_product_key = "DYNAMMICPRODUCT";
	private static final String service_type_key = "SERVICETYPE";
	private static final String server_key = "SERVER";
	private static final String dynamic_product_type_key = "DYNAMICTYPE";
	private static final String last_manager_ip_port_key = "MANAGER_IPPORT";
	private static final String idpass_save_key = "IDPASS_SAVE";
	private static final String autologin_key = "AUTOLOGIN";
	private static final String lineage_block_key = "LINEAGE_BLOCK";
	private static final String last_use_ip = "LAST_USE_IP";
	private static final String checked_ip_key = "CHECKED_IP";
	private static final String ip_use_history_key = "IP_USE_HISTORY";

	private static ConfigManager mInstance;
	
	/**
	 * Only the first caller's context opens the preferences; contexts passed once the instance
	 * exists are ignored.
	 */
	public static ConfigManager getInstance(Context context)
	{
		if(mInstance == null)
			mInstance = new ConfigManager(context);
		return mInstance;
	}
	
	private ConfigManager(Context context)
	{
		mSharedPrefs = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
		mEditor = mSharedPrefs.edit();
	}
	
	public String getUserid()
	{
		// Unset string keys read as "", so callers cannot tell an unset value from one saved as
		// empty.
		return mSharedPrefs.getString(userid_key, "");
	}
	
	public void setUserid(String userid)
	{		
		// commit writes synchronously and returns a success flag that none of these setters check.
		mEditor.putString(userid_key, userid);
		mEditor.commit();
	}
	
	public String getPassword()
	{
		return mSharedPrefs.getString(password_key, "");
	}
	
	public void setPassword(String password)
	{		
		mEditor.putString(password_key, password);
		mEditor.commit();
	}
	
	public String getDynamicProduct()
	{
		return mSharedPrefs.getString(dynamic_product_key, "");
	}
	
	public void setDynamicProduct(String dynamicproduct)
	{
		mEditor.putString(dynamic_product_key, dynamicproduct);
		mEditor.commit();
	}
	
	public String getServiceType()
	{
		return mSharedPrefs.getString(service_type_key, "");
	}
	
	public void setServiceType(String servicetype)
	{
		mEditor.putString(service_type_key, servicetype);
		mEditor.commit();
	}
	
	public String getServer()
	{
		return mSharedPrefs.getString(server_key, "");
	}
	
	public void setServer(String server)
	{
		mEditor.putString(server_key, server);
		mEditor.commit();
	}
	
	public String getDynamicProductType()
	{
		return mSharedPrefs.getString(dynamic_product_type_key, "");
	}
	
	public void setDynamicProductType(String dynamicProductType)
	{
		mEditor.putString(dynamic_product_type_key, dynamicProductType);
		mEditor.commit();
	}
	
	public String getLastManagerIPPort()
	{
		return mSharedPrefs.getString(last_manager_ip_port_key, "");
	}
	
	public void setLastManagerIPPort(String ipport)
	{
		mEditor.putString(last_manager_ip_port_key, ipport);
		mEditor.commit();
	}
	
	public boolean getIdpassSave()
	{
		// Boolean flags read as false until they are saved.
		return mSharedPrefs.getBoolean(idpass_save_key, false);
	}
	
	public void setIdpassSave(boolean save)
	{
		mEditor.putBoolean(idpass_save_key, save);
		mEditor.commit();
	}
	
	public boolean getAutoLogin()
	{
		return mSharedPrefs.getBoolean(autologin_key, false);
	}
	
	public void setAutologin(boolean autologin)
	{
		mEditor.putBoolean(autologin_key, autologin);
		mEditor.commit();
	}

	public boolean getLineageBlock()
	{
		return mSharedPrefs.getBoolean(lineage_block_key, false);
	}

	public void setLineageBlock(boolean lineageBlock)
	{
		mEditor.putBoolean(lineage_block_key, lineageBlock);
		mEditor.commit();
	}

	public String getLastUseIP()
	{
		return mSharedPrefs.getString(last_use_ip, "");
	}

	public void setLastUseIP(String ip) {
		mEditor.putString(last_use_ip, ip);
		mEditor.commit();
	}

	public ArrayList<String> getCheckedIP(){
		ArrayList<String> checkedIP = new ArrayList<>();
		// A missing or empty value yields an empty list, and so does text that is not a JSON
		// array, because the constructor fails before any entry is added.
		String data = mSharedPrefs.getString(checked_ip_key, null);
		if (data != null && data.isEmpty() == false) {
			try {
				JSONArray json_array = new JSONArray(data);
				for(int i = 0; i < json_array.length(); i++)
				{
					// optString converts each entry to text, so non-string entries still come back
					// as strings.
					String string = json_array.optString(i);
					checkedIP.add(string);
				}
			}catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return checkedIP;
	}
	public void setCheckedIP(ArrayList<String> checkedIP) {
		JSONArray json_array = new JSONArray();
		// The list is stored in its given order, and a later read returns the entries in that same
		// order.
		for(int i = 0; i < checkedIP.size(); i++){
			String string = checkedIP.get(i);
			json_array.put(string);
		}

		// An empty list stores null, which removes the key, so the next read takes the
		// missing-value path and returns an empty list.
		if(json_array.length() > 0)
			mEditor.putString(checked_ip_key, json_array.toString());
		else
			mEditor.putString(checked_ip_key, null);
		mEditor.commit();
	}

	public HashMap<String, String> getIPUseHistory(){
		HashMap<String, String> ipUseHistory = new HashMap<>();
		String data = mSharedPrefs.getString(ip_use_history_key, null);
		if (data != null && data.isEmpty() == false) {
			// Unparsable text prints a stack trace and leaves the map empty, since parsing fails
			// before any entry is added.
			try {
				JSONObject json_object = new JSONObject(data);
				Iterator<String> json_object_keys = json_object.keys();
				while(json_object_keys.hasNext()) {
					String key = json_object_keys.next();
					// The cast needs every stored value to be a JSON string; setIPUseHistory
					// writes only String values from its map.
					String value = (String) json_object.get(key);
					ipUseHistory.put(key, value);
				}
			}catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ipUseHistory;
	}
	public void setIPUseHistory(HashMap<String, String> ipUseHistory) {
		// Replaces the whole stored history with the given map rather than merging it; an empty
		// map removes the key altogether.
		JSONObject json_object = new JSONObject();
		Set<String> keys = ipUseHistory.keySet();
		for(String key : keys){
			String value = ipUseHistory.get(key);
			try {
				json_object.put(key,value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if(json_object.length() > 0)
			mEditor.putString(ip_use_history_key, json_object.toString());
		else
			mEditor.putString(ip_use_history_key, null);
		mEditor.commit();
	}

}
