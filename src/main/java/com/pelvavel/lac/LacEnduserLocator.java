/*
 * Calls the activation service over SOAP with Apache Axis. The no-argument port getter reads the
 * lac.endpoint system property again on each call, turns it into a URL and passes it to the
 * URL-taking getter. That getter returns a port whose two operations both go through invoke.
 * invoke builds a new Call for every request, names the operation in the urn:LacEnduser namespace,
 * declares two string inputs and maps SoapResponseLicense as the return type.
 */
package com.pelvavel.lac;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;
import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.XMLType;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;

/**
 * Locates the License Activation Center's SOAP service. Its address is the
 * system property lac.endpoint; without it the service can't be reached.
 */
public class LacEnduserLocator extends Service implements LacEnduser {

    public static final String ENDPOINT_PROPERTY = "lac.endpoint";
    private static final String NAMESPACE = "urn:LacEnduser";

    @Override
    public String getLac_EnduserPortaddress() {
        return System.getProperty(ENDPOINT_PROPERTY);
    }

    @Override
    public LacEnduserPort getLac_EnduserPort() throws ServiceException {
        // A missing property fails here with a ServiceException naming the property, instead of
        // failing later on a null URL.
        String address = getLac_EnduserPortaddress();
        if (address == null)
            throw new ServiceException(ENDPOINT_PROPERTY + " is not set");
        try {
            return getLac_EnduserPort(new URL(address));
        } catch (MalformedURLException e) {
            // A malformed address is also wrapped, so callers of this getter only have to handle
            // ServiceException.
            throw new ServiceException(e);
        }
    }

    @Override
    public LacEnduserPort getLac_EnduserPort(URL portAddress) throws ServiceException {
        // The port keeps only portAddress, and each operation opens its own Call through invoke,
        // so separate requests share no call state.
        return new LacEnduserPort() {

            @Override
            public SoapResponseLicense createLicenseRequest(String activationKey, String hostids) throws RemoteException {
                return invoke(portAddress, "createLicenseRequest", activationKey, hostids);
            }

            @Override
            public SoapResponseLicense getLicense(String activationKey, String hostids) throws RemoteException {
                return invoke(portAddress, "getLicense", activationKey, hostids);
            }
        };
    }

    private SoapResponseLicense invoke(URL portAddress, String operation, String activationKey, String hostids)
            throws RemoteException {
        try {
            // createCall is the Service factory method; the cast to the Axis Call gives access to
            // registerTypeMapping and setReturnType.
            Call call = (Call) createCall();
            call.setTargetEndpointAddress(portAddress);
            call.setOperationName(new QName(NAMESPACE, operation));
            call.addParameter("activationKey", XMLType.XSD_STRING, ParameterMode.IN);
            call.addParameter("hostids", XMLType.XSD_STRING, ParameterMode.IN);
            QName responseType = new QName(NAMESPACE, "SoapResponseLicense");
            // The bean serializer and deserializer map the response element onto
            // SoapResponseLicense through its getters and setters, using its no-argument
            // constructor.
            call.registerTypeMapping(SoapResponseLicense.class, responseType,
                    BeanSerializerFactory.class, BeanDeserializerFactory.class);
            call.setReturnType(responseType, SoapResponseLicense.class);
            // The argument array must follow the addParameter order: activationKey first, then
            // hostids.
            return (SoapResponseLicense) call.invoke(new Object[] { activationKey, hostids });
        } catch (ServiceException e) {
            // Only ServiceException from building the call is converted here; call.invoke already
            // declares RemoteException, so those failures pass through unchanged.
            throw new RemoteException(operation, e);
        }
    }
}
