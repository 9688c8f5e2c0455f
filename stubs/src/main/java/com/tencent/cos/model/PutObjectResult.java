// Stand-in for the COS SDK's upload result (outside code of the maker): the URLs the server gives
// the stored object.
package com.tencent.cos.model;

public class PutObjectResult extends COSResult {
	public String access_url;
	public String resource_path;
	public String source_url;
	public String url;
}
