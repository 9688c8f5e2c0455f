// Stand-in for the IM SDK's error codes (outside code of the maker).
package com.tencent.openqq;

public enum IMError {
	/** The server refused the request. */
	REFUSED,
	TIMEOUT,
}
