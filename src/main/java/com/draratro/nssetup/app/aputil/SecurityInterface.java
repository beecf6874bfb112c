package com.draratro.nssetup.app.aputil;

/**
 * A security type chosen in the security spinner.
 */
public interface SecurityInterface {

	/**
	 * @return The position of this security in the spinner.
	 */
	int getId();

	/**
	 * @return One of the SoapXmlConstants.SECURITY_* strings.
	 */
	String getSecurity();
}
