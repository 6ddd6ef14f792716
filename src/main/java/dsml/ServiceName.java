/*
 * Maps fixed service identifier strings to enum constants, with an exact lookup that raises a
 * bad-request ServiceException for unknown identifiers.
 */
package dsml;

import dsml.exceptionhandler.ErrorType;
import dsml.exceptionhandler.ResponseCode;
import dsml.exceptionhandler.ServiceException;

public enum ServiceName {
	ANALYTICS("zohoreports"),
	ME_ANALYTICS_PLUS("meaplus"),
	API_TESTER("APITester"),
	ZROP("zrop");

	String service;

	ServiceName(String service){
		this.service = service;
	}

	public String getName()
	{
		return this.service;
	}

	/**
	 * The argument is matched case-sensitively against each constant's service string, e.g. "zrop"
	 * returns ZROP, while "ZROP" or null throws.
	 */
	public static ServiceName getServiceName(String zuid) throws ServiceException{
		for (ServiceName serviceName : ServiceName.values()) {
			if(serviceName.service.equals(zuid)){
				return serviceName;
			}
		}
		throw new ServiceException(ResponseCode.BAD_REQUEST,ErrorType.SERVICE_NAME_INVALID,"Invalid service name specified");
	}

}
