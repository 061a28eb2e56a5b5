/*
 * Remote JAX-RPC port: both calls send an activation key and host ids, returning a
 * SoapResponseLicense.
 */
package com.pelvavel.lac;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface LacEnduserPort extends Remote {

    public SoapResponseLicense createLicenseRequest(String activationKey, String hostids) throws RemoteException;

    public SoapResponseLicense getLicense(String activationKey, String hostids) throws RemoteException;

}
