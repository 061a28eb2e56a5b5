/*
 * Sends license management commands to the current server and reads each reply as a JSON Boolean,
 * treating anything but an explicit true as failure. activateKey ties the steps together. It
 * collects host ids from the server and passes them with the key to JLicenseActivator. On success
 * it stores the key with the current Unix time in seconds and saves the returned license text as
 * the key plus ".lic". On failure it writes a readable status into the given ActivationKey and
 * returns false.
 */
package com.pelvavel;

import com.google.gson.Gson;
import com.pelvavel.lac.JLicenseActivator;
import com.pelvavel.lac.SoapResponseLicense;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LicenseManagementUtils {

	public static boolean saveLicenseFile(String filename, String file_data) {
		Gson gson = new Gson();
		
		String urlEncodedFilename = "";
		try {
			// The encoded name goes into the URL, while the content is sent as a Gson-quoted JSON
			// string in params.
			urlEncodedFilename = URLEncoder.encode(filename, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			urlEncodedFilename = filename;
		}
		
		return Boolean.TRUE.equals(gson.fromJson(
			HttpPage.get(LicserverClient.getCurrentServerAddress() + "?json=SaveLicenseFile&licenseFilename=" + 
				urlEncodedFilename, "licenseContent="+gson.toJson(file_data)),
			Boolean.class));
	}


	public static class ActivationKey {
		public String activationKey;
		public String activationStatus;
		public String activationTime;
		public Boolean action;
	}

	public static boolean setActivationKey(String activationKey, String activationTime) {
		// An empty key sends nothing and returns false.
		if (!activationKey.isEmpty()) {
				Gson gson = new Gson();
				return Boolean.TRUE.equals(gson.fromJson(HttpPage.get(LicserverClient.getCurrentServerAddress() + "?json=SetActivationKey",
						"activationKey=" + activationKey + "&activationTime=" + activationTime), Boolean.class));
			}
		return false;
    }

	class Hostid {
		public String type;
		public String description;
		public String value;
	}
	

	public static boolean activateKey(ActivationKey activationKey) {
		JLicenseActivator lac = new JLicenseActivator();
		String commaSeparatedHostids = getCommaSeparatedHostids();
		SoapResponseLicense result = lac.activateLicense(activationKey.activationKey, commaSeparatedHostids);

		// Success needs result code 0 and a non-empty result string.
		if (result.getResult_code()==0 && !(result.getResult_string().isEmpty())){
			// Set activation key and activation time
			setActivationKey(activationKey.activationKey, String.valueOf(System.currentTimeMillis()/1000));
			// Save lic file
			return saveLicenseFile(activationKey.activationKey+".lic", result.getResult_string());
		} else {
			// Code 0 with an empty result string is reported with the no-internet message; any
			// other code is shown together with the result string.
			if (result.getResult_code()==0)
				activationKey.activationStatus=ApplicationResourcesBundle.getText("tab.licenseManagement.activationMsg.noInternet");
			else
				activationKey.activationStatus=ApplicationResourcesBundle.getText("tab.licenseManagement.activationMsg.error")+" "+
						result.getResult_code().toString()+", "+ApplicationResourcesBundle.getText("tab.licenseManagement.activationMsg.code")+" "+result.getResult_string();
			return false;
		}
	}

	//get hostids from license server and parse them into a string separated by comma
	private static String getCommaSeparatedHostids() {
		String commaSeparatedHostids = "";
		Hostid[] hostids = JsonRequest.get(Hostid[].class, "GetHostids");
		if (hostids == null)
			return commaSeparatedHostids;
		for (Hostid hostid : hostids) {
			// Each id becomes type=value followed by ", ", and the trailing separator is cut
			// afterwards, so two ids give "A=1, B=2". A null or empty array gives an empty string.
			commaSeparatedHostids+=hostid.type+"="+hostid.value+", ";
		}
		if (commaSeparatedHostids.length() != 0)
			commaSeparatedHostids = commaSeparatedHostids.substring(0, commaSeparatedHostids.length()-2);
		return commaSeparatedHostids;
	}

}
