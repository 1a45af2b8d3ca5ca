/*
 * Permission checks over Permission lists, plus JSON calls to a resource service. Each network
 * method appends a function name to the given url, posts a JSON body with the caller's signature
 * through HttpUtil.post with the cookie, and parses the reply. Any exception is printed and turned
 * into null, false or an empty list. getResource and getResourceInParent build on getRootResources
 * and getResources by scanning the returned array for a GUID.
 */
package com.garmeria.esupcommon;

import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.contracts.Permission;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONObject;

public class ResourceUtils
{
    private static final String LOG_TAG = "ResourceUtils";

    /**
     * A null list gives false. The scan returns on the first entry that both matches and is
     * authorized, so an unauthorized match is skipped rather than ending the search.
     */
    public static boolean hasPermission(List<Permission> permissions, UUID guid)
    {
        if (permissions != null)
            for (Permission item : permissions)
                if (item.getResource().getGUID().equals(guid) && item.isAuthorized())
                    return true;

        return false;
    }

    /**
     * Needs a non-null list, since it is iterated without a check. Path, name and authorization
     * must all match on one entry.
     */
    public static boolean hasPermissionInPath(List<Permission> permissions, String path, String value)
    {
        for (Permission item : permissions)
            if (item.getResource().getResourcePath().equals(path) && item.getResource().getName().equals(value) && item.isAuthorized())
                return true;

        return false;
    }

    /**
     * org.json's put with a null value removes the key, so AppVersion, Icon, ResouceType1 and a
     * null path are left out of the object rather than sent as null. Any exception, such as one
     * from a null id, gives null.
     */
    @Nullable
    public static JSONObject createResource(UUID id, String name, String path)
    {
        try
        {
            JSONObject res = new JSONObject();

            res.put("AppVersion", null);
            res.put("GUID", id.toString());
            res.put("Icon", null);
            res.put("Name", name);
            res.put("NodeLevel", 0);
            res.put("ResourcePath", path);
            res.put("ResourceType", 0);
            res.put("ResouceType1", null);

            return res;
        }
        catch (Exception e)
        {
            e.printStackTrace();

            return null;
        }
    }

    @Nullable
    public static JSONObject createResource(UUID id, String name)
    {
        return createResource(id, name, null);
    }

    /**
     * The url must end where a function name can follow: a base of api/ becomes api/GetResources.
     * A null parentGuid, a failed post or a reply that is not a JSON array gives null.
     */
    @Nullable
    public static JSONArray getResources(String url, JSONObject signature, Cookie cookie, UUID parentGuid)
    {
        try
        {
            final String functionName = "GetResources";
            final int resourceType = 0;

            JSONObject requestBody = new JSONObject();

            requestBody.put("parentGuid", parentGuid.toString());
            requestBody.put("resourceType", resourceType);
            requestBody.put("signature", signature);

            url += functionName;

            Log.d(LOG_TAG, url);

            String response = HttpUtil.post(url, requestBody.toString(), cookie);

            return new JSONArray(response);
        }
        catch (Exception e)
        {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Same request shape as getResources, but asks GetResourcesInLevel for level 0 under
     * EMPTY_UUID.
     */
    @Nullable
    public static JSONArray getRootResources(String url, JSONObject signature, Cookie cookie)
    {
        try
        {
            final String functionName = "GetResourcesInLevel";
            final int nodeLevel = 0;

            JSONObject requestBody = new JSONObject();

            requestBody.put("parentGuid", Constants.EMPTY_UUID.toString());
            requestBody.put("nodeLevel", nodeLevel);
            requestBody.put("signature", signature);

            url += functionName;

            Log.d(LOG_TAG, url);

            String response = HttpUtil.post(url, requestBody.toString(), cookie);

            return new JSONArray(response);
        }
        catch (Exception e)
        {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Searches only the root level. GUIDs are parsed and compared as UUIDs, so case differences
     * still match. One malformed GUID throws and ends the search with null.
     */
    @Nullable
    public static JSONObject getResource(String url, JSONObject signature, Cookie cookie, UUID resourceGuid)
    {
        try
        {
            JSONArray resources = getRootResources(url, signature, cookie);

            if (resources != null)
                for (int i = 0; i < resources.length(); i++)
                {
                    JSONObject temp = resources.getJSONObject(i);

                    if (UUID.fromString(temp.getString("GUID")).equals(resourceGuid))
                        return temp;
                }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    @Nullable
    public static JSONObject getResourceInParent(String url, JSONObject signature, Cookie cookie, UUID parentGuid, UUID resourceGuid)
    {
        try
        {
            JSONArray resources = getResources(url, signature, cookie, parentGuid);

            if (resources != null)
                for (int i = 0; i < resources.length(); i++)
                {
                    JSONObject temp = resources.getJSONObject(i);

                    // Compares text against resourceGuid.toString(), which is lower case, so an
                    // upper-case GUID in the reply does not match here, unlike in getResource.
                    if (temp.getString("GUID").equals(resourceGuid.toString()))
                        return temp;
                }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Success means the reply array has as many entries as were sent, which is one.
     */
    public static boolean addResourceWithParent(String url, JSONObject signature, Cookie cookie, JSONObject res, JSONObject parent)
    {
        try
        {
            final String functionName = "AddResourceWithParent";

            JSONArray newResourceList = new JSONArray();
            newResourceList.put(res);

            JSONObject requestBody = new JSONObject();

            requestBody.put("pNewResourceList", newResourceList);
            requestBody.put("pParent", parent);
            requestBody.put("signature", signature);
            requestBody.put("checkDublicate", false);
            requestBody.put("CheckFromNamePath", false);

            url += functionName;

            Log.d(LOG_TAG, url);

            String response = HttpUtil.post(url, requestBody.toString(), cookie);

            return (new JSONArray(response).length() == newResourceList.length());
        }
        catch (Exception e)
        {
            e.printStackTrace();

            return false;
        }
    }

    /**
     * Same request as addResourceWithParent, but names the parent by its GUID text and posts to
     * AddResource.
     */
    public static boolean addResource(String url, JSONObject signature, Cookie cookie, JSONObject res, UUID parentGuid)
    {
        try
        {
            final String functionName = "AddResource";

            JSONArray newResourceList = new JSONArray();
            newResourceList.put(res);

            JSONObject requestBody = new JSONObject();

            requestBody.put("pNewResourceList", newResourceList);
            // A null parentGuid removes the pParentGuid key instead of sending null.
            requestBody.put("pParentGuid", (parentGuid != null) ? parentGuid.toString() : null);
            requestBody.put("signature", signature);
            requestBody.put("checkDublicate", false);
            requestBody.put("CheckFromNamePath", false);

            url += functionName;

            Log.d(LOG_TAG, url);

            String response = HttpUtil.post(url, requestBody.toString(), cookie);

            return (new JSONArray(response).length() == newResourceList.length());
        }
        catch (Exception e)
        {
            e.printStackTrace();

            return false;
        }
    }

    /**
     * On any exception an empty list comes back. An empty or null reply makes Gson return null
     * instead, so callers may see either.
     */
    public static List<Permission> getUserResourcePermissionsWithParent(String url, JSONObject signature, Cookie cookie, String userGuid, UUID parentGuid)
    {
        try
        {
            JSONObject requestBody = new JSONObject();

            requestBody.put("userGUID", userGuid);
            requestBody.put("parentResource", parentGuid.toString());
            requestBody.put("signature", signature);
            requestBody.put("defaultAuthorized", false);

            url += "GetUserResourcePermissionsWithParent";

            Log.d(LOG_TAG, url);

            String response = HttpUtil.post(url, requestBody.toString(), cookie);
            Gson gson = GsonUtil.createGson();

            return gson.fromJson(response, new TypeToken<List<Permission>>()
            {
            }.getType());
        }
        catch (Exception e)
        {
            e.printStackTrace();

            return new ArrayList<Permission>();
        }
    }
}
