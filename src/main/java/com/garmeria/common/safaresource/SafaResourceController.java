/*
 * Registers resources with a remote security service and reads permissions from it, using JSON
 * bodies sent by HTTP POST to securityAddress followed directly by an operation name. Every
 * request carries a freshly built signature from the stored credentials and key, along with the
 * stored cookie. newResource drives the flow: it asks checkExistResource which children are
 * missing under the parent, then whether the parent exists. Next it posts either the parent
 * together with the missing children (addResourceWithParent) or only those children (addResource),
 * and records the outcome in availableResources.
 */
package com.garmeria.common.safaresource;

import com.garmeria.common.CryptoUtil;
import com.garmeria.common.HttpUtil;

import java.util.ArrayList;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SafaResourceController {

	/**
	 * Credentials and key are kept raw; getSignature re-encrypts them into a new signature object
	 * on every request instead of caching one.
	 */
	private String userName;
	private String password;
	private String key;
	private String securityAddress;
	private Cookie cookie;
	/**
	 * Written only by newResource; stays false until a call either adds resources successfully or
	 * finds all of them already present.
	 */
	private boolean availableResources;

	public SafaResourceController(String userName, String password, String key,
			String securityAddress, Cookie cookie) {
		this.userName = userName;
		this.password = password;
		this.key = key;
		this.securityAddress = securityAddress;
		this.cookie = cookie;
		this.availableResources = false;
	}

	/**
	 * Returns the service's response body as a raw string without parsing it; defaultAuthorized is
	 * always sent as false.
	 */
	public String getPermisions(String UserGUID, String ParentResource)
			throws JSONException {

		JSONObject param = new JSONObject();

		param.put("userGUID", UserGUID);
		param.put("parentResource", ParentResource);
		param.put("signature", getSignature(userName, password, key));
		param.put("defaultAuthorized", false);

		return HttpUtil.post(securityAddress
				+ "GetUserResourcePermissionsWithParent", param.toString(),
				cookie);
	}

	/**
	 * Only GUID and Name come from the resource; every other field is sent as null or 0.
	 */
	private JSONObject getResource(SafaResource resource) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("AppVersion", null);
		json.put("GUID", resource.getGUID());
		json.put("Icon", null);
		json.put("Name", resource.getName());
		json.put("NodeLevel", 0);
		json.put("ResourcePath", null);
		json.put("ResourceType", 0);
		json.put("ResouceType1", null);
		return json;
	}

	/**
	 * The user name is encrypted with a constant salt and the password with itself as salt, while
	 * the key is sent unencrypted as sequenceId.
	 */
	public JSONObject getSignature(String UserName, String Password, String key)
			throws JSONException {
		JSONObject json = new JSONObject();
		String salt = "YOUR_SALT_HERE";
		json.put("UserName", CryptoUtil.encrypt(UserName, salt, key));
		json.put("Password", CryptoUtil.encrypt(Password, Password, key));
		json.put("sequenceId", key);
		return json;
	}

	/**
	 * parentResource must be non-null because its GUID is read unconditionally, but a null or
	 * empty resources array just means no children. Example: children A and B, where A already
	 * exists under an existing parent, post only B through addResource.
	 */
	public boolean newResource(SafaResource parentResource,
			SafaResource... resources) throws JSONException {
		ArrayList<JSONObject> jChildResources = new ArrayList<JSONObject>();
		boolean result = false;

		if (resources != null && resources.length > 0)
			for (SafaResource nresource : resources) {
				if (!checkExistResource(parentResource.getGUID(),
						nresource.getGUID(), SafaResource.ResourceType.CHILD))
					jChildResources.add(getResource(nresource));
			}

		// The parent is checked against getMainGUID at top level; if it is missing, it is created
		// with the missing children (possibly none).
		if (!checkExistResource(getMainGUID(), parentResource.getGUID(),
				SafaResource.ResourceType.PARENT))
			result = addResourceWithParent(getResource(parentResource),
					jChildResources);
		else if (jChildResources.size() > 0)
			result = addResource(parentResource.getGUID(), jChildResources);
		else if (jChildResources.size() == 0) {
			// everything already exists: resources are available, but nothing was added
			this.availableResources = true;
			return false;
		}
		
		// A failed post stores false here, so isAvailableResources reflects the latest call only.
		this.availableResources = result;
		return result;
	}

	/**
	 * Success means the response array has the same length as the list sent: 3 children posted and
	 * 3 entries returned give true. A response that is not a JSON array throws JSONException.
	 */
	private boolean addResource(String ParentGuid,
			ArrayList<JSONObject> jChildResources) throws JSONException {
		JSONArray jChilds = new JSONArray();

		for (int i = 0; i < jChildResources.size(); i++)
			jChilds.put(jChildResources.get(i));

		JSONObject jData = new JSONObject();

		jData.put("pNewResourceList", jChilds);
		jData.put("pParentGuid", ParentGuid);
		jData.put("signature", getSignature(userName, password, key));
		jData.put("checkDublicate", false);
		jData.put("CheckFromNamePath", false);

		JSONArray resultJSON = new JSONArray(HttpUtil.post(securityAddress
				+ "AddResource", jData.toString(), cookie));

		boolean result = false;

		if (resultJSON.length() == jChilds.length())
			result = true;

		return result;
	}

	/**
	 * Same length test as addResource; when no children are sent, only an empty response array
	 * counts as success.
	 */
	private boolean addResourceWithParent(JSONObject JParentResource,
			ArrayList<JSONObject> jChildResources) throws JSONException {
		JSONArray jChilds = new JSONArray();

		for (int i = 0; i < jChildResources.size(); i++)
			jChilds.put(jChildResources.get(i));

		JSONObject jData = new JSONObject();

		jData.put("pNewResourceList", jChilds);
		jData.put("pParent", JParentResource);
		jData.put("signature", getSignature(userName, password, key));
		jData.put("checkDudlicate", false);
		jData.put("CheckFromNamePath", false);

		JSONArray resultJSON = new JSONArray(HttpUtil.post(securityAddress
				+ "AddResourceWithParent", jData.toString(), cookie));

		boolean result = false;

		if (resultJSON.length() == jChilds.length())
			result = true;

		return result;
	}

	/**
	 * PARENT queries GetResourcesInLevel at nodeLevel 0, and CHILD queries GetResources with
	 * resourceType 0. The result is true as soon as one returned entry's GUID equals Guid exactly,
	 * so letter case matters.
	 */
	public boolean checkExistResource(String ParentGuid, String Guid,
			SafaResource.ResourceType type) throws JSONException {
		String POSTResource = "";
		String nodeKewWord = "";

		if (type == SafaResource.ResourceType.PARENT) {
			POSTResource = "GetResourcesInLevel";
			nodeKewWord = "nodeLevel";
		} else if (type == SafaResource.ResourceType.CHILD) {
			POSTResource = "GetResources";
			nodeKewWord = "resourceType";
		}
			
		JSONObject param = new JSONObject();
		param.put("parentGuid", ParentGuid);
		param.put(nodeKewWord, 0);
		param.put("signature", getSignature(userName, password, key));

		JSONArray JResources = new JSONArray(HttpUtil.post(securityAddress
				+ POSTResource, param.toString(), cookie));

		boolean result = false;

		for (int i = 0; i < JResources.length(); i++) {
			// getString throws JSONException if any entry scanned before a match has no GUID
			// field.
			if (JResources.getJSONObject(i).getString("GUID").equals(Guid)) {
				result = true;
				break;
			}
		}

		return result;
	}

	public boolean isAvailableResources() {
		return this.availableResources;
	}

	/**
	 * Constant GUID passed as the parent when checking whether a parent resource exists at top
	 * level.
	 */
	public String getMainGUID(){
		return "00000000-0000-0000-0000-000000000000";
	}
}
