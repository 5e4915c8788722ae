/*
 * Unchecked exception carrying a UPnP error code and description. It is built only through the
 * create factories, from an int, from a numeric string, or from a SOAP fault. getMessage returns
 * the stored description. The SOAP fault form reads its values through UpnpErrorDetail, and only
 * when the fault has a detail element.
 */
package app.upnp;

import javax.xml.soap.Detail;
import javax.xml.soap.SOAPFault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpnpException extends RuntimeException
{
	private static Logger logger = LoggerFactory.getLogger(app.upnp.UpnpException.class);

	public final int getErrorCode()
	{
		return errorCode;
	}

	private int errorCode;

	public final java.lang.String getErrorDescription()
	{
		return errorDescription;
	}

	private java.lang.String errorDescription;

	@Override
	public java.lang.String getMessage()
	{
		return errorDescription;
	}

	private UpnpException(int errorCode, java.lang.String errorDescription)
	{
		super(errorDescription);
		this.errorCode = 0;
		this.errorDescription = "";
		this.errorCode = errorCode;
		this.errorDescription = errorDescription;
		logger.debug((new StringBuilder()).append("errorCode=").append(errorCode).toString());
		logger.debug((new StringBuilder()).append("errorDescription=").append(errorDescription).toString());
	}

	private UpnpException(String errorCode, String description)
	{
		// A non-numeric code such as "abc" becomes 0 through parseErrorCode.
		this(parseErrorCode(errorCode, 0), description);
	}

	private UpnpException(SOAPFault soapFault)
	{
		errorCode = 0;
		errorDescription = "";
		Detail detail = soapFault.getDetail();
		// Without a detail element the code stays 0 and the description stays empty.
		if (detail != null)
		{
			logger.debug(detail.getTextContent());
			UpnpErrorDetail upnpError = UpnpErrorDetail.parse(detail);
			errorCode = upnpError.getErrorCode();
			errorDescription = upnpError.getErrorDescription();
		}
	}

	public static UpnpException create(int errorCode, String description)
	{
		return new UpnpException(errorCode, description);
	}

	public static UpnpException create(String errorCode, String description)
	{
		return new UpnpException(errorCode, description);
	}

	public static UpnpException create(SOAPFault soapFault)
	{
		return new UpnpException(soapFault);
	}

	private static int parseErrorCode(String errorCode, int defaultValue)
	{
		int result;
		try
		{
			// Any parse failure, including a null string, gives 0.
			result = Integer.parseInt(errorCode);
		} 
		catch (Exception e)
		{
			result = 0;
		}
		return result;
	}

}
