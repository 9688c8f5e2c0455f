// Stand-in for the COS SDK's result base (outside code of the maker): 0 and the server's message
// on success, else the server's HTTP code, or -1 when no answer came.
package com.tencent.cos.model;

public class COSResult {
	public int code;
	public String msg;
}
