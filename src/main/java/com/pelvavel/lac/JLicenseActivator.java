package com.pelvavel.lac;

public class JLicenseActivator {

	private LacEnduserPort soapProxy;

	public JLicenseActivator() {
		try {
			LacEnduserLocator enduserLocator = new LacEnduserLocator();
			// If this lookup throws, soapProxy stays null and every activation ends in the catch,
			// returning code 0.
			soapProxy = enduserLocator.getLac_EnduserPort();
		} catch (Exception e) {
		}
	}

	public SoapResponseLicense activateLicense(String activationKey, String hostids) {
		SoapResponseLicense soapResponse = new SoapResponseLicense(0, "");
		try {
			soapResponse = soapProxy.createLicenseRequest(activationKey, hostids);
			if (soapResponse.getResult_code() != 0)
				return soapResponse;

			// Poll until the license is no longer pending (result code 1)
			for (int i = 0; i < 150; ++i) {
				soapResponse = soapProxy.getLicense(activationKey, hostids);
				if (soapResponse.getResult_code() != 1)
					return soapResponse;
				// At most 150 polls 2 s apart, about 5 minutes, blocking the caller; if still
				// pending, the code 1 response is returned.
				Thread.sleep(2000);
			}
		} catch (Exception e) {
			// no answer of the service: reported as not reached, not as an earlier call's answer
			soapResponse = new SoapResponseLicense(0, "");
		}
		return soapResponse;
	}

}
