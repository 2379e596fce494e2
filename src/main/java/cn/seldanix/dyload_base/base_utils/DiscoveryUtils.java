/*
 * Looks up a service URL from a discovery server and returns null on any failure. The
 * four-argument overload packs its values into name/value pairs and passes them, with the fixed
 * discovery address, to the general overload. That overload appends the pairs as a query string,
 * fetches the response through HttpCommunication and parses it as JSON. A URL comes back only when
 * "ajaxResult" is "success".
 */
package cn.seldanix.dyload_base.base_utils;

import android.util.Log;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscoveryUtils {

	private static final String TAG = "DiscoveryUtils";
	
	/**String 	DISCOVERY_BASEURL
	 * 发现服务器的地址 */
	public static final String DISCOVERY_BASEURL = "https://discovery.service.example/entrance_v1.php";
	
	/**getUrlFromDiscovery(String timestamp, String token, String category, String subtype)
	 * 从发现服务器获取接口地址
	 * 需要四个参数：
	 * timestamp	时间戳
	 * token	token
	 * category	类别
	 * subtype	子类型
	 * return	接口地址（url），如果发现服务器返回失败，则返回null */
	public static String getUrlFromDiscovery(String timestamp, String token, String category, String subtype)
	{
		ArrayList<NameValuePair> nvpList = new ArrayList<NameValuePair>();
		nvpList.add(new BasicNameValuePair("timestamp", timestamp));
		nvpList.add(new BasicNameValuePair("token", token));
		nvpList.add(new BasicNameValuePair("category", category));
		nvpList.add(new BasicNameValuePair("subtype", subtype));
		
		return getUrlFromDiscovery(DISCOVERY_BASEURL, nvpList);
	}
	
	public static String getUrlFromDiscovery(String baseUrl, ArrayList<NameValuePair> nvpList)
	{
		String discovery_str=null;
		
		try {
			StringBuilder url_builder = new StringBuilder(baseUrl);
			//add params list
			for (int i=0; i<nvpList.size(); i++)
			{
				// The first pair gets "?" and later ones "&", and names and values are appended
				// exactly as given; pairs a=1 and b=2 give baseUrl?a=1&b=2, while an empty list
				// leaves baseUrl unchanged.
				if (i==0) url_builder.append("?");
				else url_builder.append("&");
				url_builder.append(nvpList.get(i).getName()+"="+nvpList.get(i).getValue());
			}
			//Request
			Log.d(TAG, "getUrlFromDiscovery(): url="+url_builder.toString());
			discovery_str = HttpCommunication.getFileStringFromServer(url_builder.toString());
		} catch (Exception e) {
			// The exception is only logged, so discovery_str stays null and the method returns
			// null below.
			Log.e(TAG, "getUrlFromDiscovery(): get error");
		}// end of try
		
		Log.i(TAG, "getUrlFromDiscovery(): response="+discovery_str);
		
		if (discovery_str == null) return null;
		
		// The "failed" default means a JSON parse error or a missing "ajaxResult" key still forces
		// a null result.
		String ajaxResult = "failed";
		String url = null;
		try {
			JSONObject discoveryJson = new JSONObject(discovery_str);
			ajaxResult = discoveryJson.getString("ajaxResult");
			url = discoveryJson.getString("url");
		} catch (JSONException je) {
			Log.e(TAG, "getUrlFromDiscovery(): JSON error");
		} // end of try
		
		if (!ajaxResult.equals("success")) url = null;
		
		return url;
		
	}
	
}
