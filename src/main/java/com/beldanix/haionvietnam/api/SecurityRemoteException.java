/*
 * Defines a RemoteException subtype whose only member is a serial version id.
 */
package com.beldanix.haionvietnam.api;

import android.os.RemoteException;

public class SecurityRemoteException extends RemoteException {
	private static final long serialVersionUID = 1L;

}
