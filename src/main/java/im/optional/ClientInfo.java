/*
 * Plain data holder for the IDs, server URLs and token used to register a channel.
 */
package im.optional;

import java.util.List;

public class ClientInfo {
	// channel info
	public int aid;
	public int fpid;
	public String appKey;
	public String installId;
	public String deviceId;
	public List<String> urls;
	public String token;
}
