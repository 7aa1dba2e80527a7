/*
 * Holds the app's settings in one lazily created instance. The control center address, user name,
 * password and city are loaded from private shared preferences on first use, and each of their
 * setters writes all four back together. The user id, SIP info and audio gains live only in memory
 * and start from fixed values with each new instance. Setters and getInstance are synchronized,
 * while getters are not. ApplicationChiamaTaxi must already supply a context when getInstance is
 * first called.
 */
package it.selbera.chiamataxiclient;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsChiamaTaxi {

	private final static String SETTINGS_NAME = "ChiamaTaxiSettings";

	/**
	 * Each stored setting pairs a preference key with the default that is returned while nothing
	 * has been saved under that key.
	 */
	private final static String SETTINGS_CONTROL_CENTER_URL_KEY = "controlcenterurl";
	private final static String SETTINGS_CONTROL_CENTER_URL_DEFVALUE = "http://controlcenter.example:8097/chiamataxiclient/controlcenter.asmx";
	private String controlcenterurl;
	
	private final static String SETTINGS_CONTROL_CENTER_USERNAME_KEY = "controlcenterusername";
	private final static String SETTINGS_CONTROL_CENTER_USERNAME_DEFVALUE = "CONTROL_CENTER_USERNAME";
	private String controlcenterusername;
	
	private final static String SETTINGS_CONTROL_CENTER_PASSWORD_KEY = "controlcenterpassword";
	private final static String SETTINGS_CONTROL_CENTER_PASSWORD_DEFVALUE = "CONTROL_CENTER_PASSWORD";
	private String controlcenterpassword;

	private final static String SETTINGS_CITY_KEY = "city";
	private final static String SETTINGS_CITY_DEFVALUE = "Roma";
	private String city;

	/**
	 * Not stored; it stays null until setUserId is called.
	 */
	private String userid;
	
	private SipInfo sipinfo;
	
	private int micgain;
	private float eargain;
	private float eargainspeakerphone;
	
	private static SettingsChiamaTaxi instance = null;

	private SettingsChiamaTaxi(Context context) {
		
		SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
		
		controlcenterurl = settings.getString(SETTINGS_CONTROL_CENTER_URL_KEY, SETTINGS_CONTROL_CENTER_URL_DEFVALUE);
		controlcenterusername = settings.getString(SETTINGS_CONTROL_CENTER_USERNAME_KEY, SETTINGS_CONTROL_CENTER_USERNAME_DEFVALUE);
		controlcenterpassword = settings.getString(SETTINGS_CONTROL_CENTER_PASSWORD_KEY, SETTINGS_CONTROL_CENTER_PASSWORD_DEFVALUE);
		city = settings.getString(SETTINGS_CITY_KEY, SETTINGS_CITY_DEFVALUE);

		userid = null;
		
		sipinfo = null;
		
		// The gains start at these values on every new instance, and no setter saves them.
		micgain = 1;
		eargain = 1;
		eargainspeakerphone = 0.1f;

	}

	/**
	 * Rewrites all four stored values in one edit, even when only one has changed; commit returns
	 * only once the write has finished.
	 */
	private void set(Context context) {
		
		SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = settings.edit();

        editor.putString(SETTINGS_CONTROL_CENTER_URL_KEY, controlcenterurl);
        editor.putString(SETTINGS_CONTROL_CENTER_USERNAME_KEY, controlcenterusername);
        editor.putString(SETTINGS_CONTROL_CENTER_PASSWORD_KEY, controlcenterpassword);
        editor.putString(SETTINGS_CITY_KEY, city);
        
        editor.commit();
        
	}
	
	public String getControlCenterUrl() { return controlcenterurl; }
	public synchronized void setControlCenterUrl(String controlcenterurl) { this.controlcenterurl = controlcenterurl; set(ApplicationChiamaTaxi.getContext()); }
	
	public String getControlCenterUsername() { return controlcenterusername; }
	public synchronized void setControlCenterUsername(String controlcenterusername) { this.controlcenterusername = controlcenterusername; set(ApplicationChiamaTaxi.getContext()); }
	
	public String getControlCenterPassword() { return controlcenterpassword; }
	public synchronized void setControlCenterPassword(String controlcenterpassword) { this.controlcenterpassword = controlcenterpassword; set(ApplicationChiamaTaxi.getContext()); }
	
	public String getCity() { return city; } 
	public synchronized void setCity(String city) { this.city = city; set(ApplicationChiamaTaxi.getContext()); }
	
	public String getUserId() { return userid; }
	public synchronized void setUserId(String userid) { this.userid = userid; }
	
	public SipInfo getSipInfo() { return sipinfo; }
	public synchronized void setSipInfo(SipInfo sipinfo) { this.sipinfo = sipinfo; }
	
	public int getMicGain() { return micgain; }
	public synchronized void setMicGain(int micgain) { this.micgain = micgain; }
	
	/**
	 * The flag selects one of two separate gains, so setEarGain(true, 0.5f) changes only the
	 * speakerphone value and leaves the earpiece gain at 1.
	 */
	public float getEarGain(boolean speakerphone) { return speakerphone ? eargainspeakerphone : eargain; }
	public synchronized void setEarGain(boolean speakerphone, float eargain) { 
		if (speakerphone)
			eargainspeakerphone = eargain;
		else
			this.eargain = eargain;
	}

	/**
	 * Synchronizing on the class keeps two threads from building two instances; only the first
	 * call reads preferences from storage.
	 */
	public synchronized static SettingsChiamaTaxi getInstance() {
		if (SettingsChiamaTaxi.instance == null)
			SettingsChiamaTaxi.instance = new SettingsChiamaTaxi(ApplicationChiamaTaxi.getContext());
		return SettingsChiamaTaxi.instance;
	}
	
}
