/*
 * Declares a JAX-RPC service that supplies a LacEnduserPort, either at its configured address or
 * at a given URL.
 */
package com.pelvavel.lac;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface LacEnduser extends Service {

    public String getLac_EnduserPortaddress();

    public LacEnduserPort getLac_EnduserPort() throws ServiceException;

    public LacEnduserPort getLac_EnduserPort(URL portAddress) throws ServiceException;

}
