/*
 * Replaces the security service (setting.root.security). Sign-in is not rebuilt: users, their permissions and the
 * resource tree come from stubs/data/users.json and stubs/data/resources.json; resources added by the calls are
 * kept in memory.
 * - CheckOtherUserLogin {pUserName, pSessionID} -> {"User":{...}|null}; without a session cookie it starts a
 *   session and sets the cookie ASP.NET_SessionId=<pSessionID>. Every other call needs that cookie (else 401).
 * - SearchUsersPaging {pUser:{GUID,UserName,FirstName,LastName}, PageIndex, PageSize} -> {"UserList":[...]}
 *   (GUID must match; the names match when any of them is contained in the user's).
 * - Calls with a signature {UserName, Password, sequenceId} (encrypted as CryptoUtil.encrypt does) are checked
 *   against the users file (else 401): GetUserResourcePermissionsWithParent {userGUID, parentResource,
 *   defaultAuthorized} -> [{Resource, Authorized}] for the parent and everything under it;
 *   GetResources {parentGuid, resourceType} and GetResourcesInLevel {parentGuid, nodeLevel} -> [resource];
 *   AddResource {pNewResourceList, pParentGuid} and AddResourceWithParent {pNewResourceList, pParent} -> the added.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpCookie;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityService {
    static final String SESSION_COOKIE = "ASP.NET_SessionId";
    private static final String EMPTY_GUID = "00000000-0000-0000-0000-000000000000";
    /** The salt SafaResourceController encrypts the user name with. */
    private static final String USER_NAME_SALT = "YOUR_SALT_HERE";

    private static final Set<String> sessions = new HashSet<>();
    private static Map<String, JsonObject> resources;

    static void register(HttpServer server) {
        server.createContext("/security/", SecurityService::handle);
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring("/security/".length());
        JsonObject request = JsonParser.parseString(StubServer.body(exchange)).getAsJsonObject();
        JsonArray users = JsonParser.parseString(StubServer.readData("users.json")).getAsJsonArray();
        if (resources == null) {
            resources = new LinkedHashMap<>();
            for (JsonElement item : JsonParser.parseString(StubServer.readData("resources.json")).getAsJsonArray())
                resources.put(guid(item.getAsJsonObject().get("GUID")), item.getAsJsonObject());
        }
        String session = session(exchange);
        if (method.equals("CheckOtherUserLogin")) {
            if (session == null) {
                session = request.get("pSessionID").getAsString();
                sessions.add(session);
                exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; path=/; HttpOnly");
            }
            JsonObject user = find(users, "UserName", request.get("pUserName").getAsString());
            JsonObject answer = new JsonObject();
            answer.add("User", user == null ? null : publicUser(user));
            StubServer.sendJson(exchange, answer.toString());
            return;
        }
        if (session == null) {
            fault(exchange, 401, "no session");
            return;
        }
        if (method.equals("SearchUsersPaging")) {
            StubServer.sendJson(exchange, searchUsers(users, request).toString());
            return;
        }
        if (signedUser(users, request.getAsJsonObject("signature")) == null) {
            fault(exchange, 401, "invalid signature");
            return;
        }
        JsonArray answer = new JsonArray();
        switch (method) {
            case "GetUserResourcePermissionsWithParent": {
                JsonObject user = find(users, "GUID", request.get("userGUID").getAsString());
                JsonObject granted = user == null ? new JsonObject() : user.getAsJsonObject("Permissions");
                boolean byDefault = request.get("defaultAuthorized").getAsBoolean();
                for (JsonObject resource : subtree(guid(request.get("parentResource")))) {
                    JsonObject permission = new JsonObject();
                    permission.add("Resource", resource);
                    JsonElement authorized = granted.get(guid(resource.get("GUID")));
                    permission.addProperty("Authorized", authorized == null ? byDefault : authorized.getAsBoolean());
                    answer.add(permission);
                }
                break;
            }
            case "GetResources":
            case "GetResourcesInLevel": {
                String parent = guid(request.get("parentGuid"));
                for (JsonObject resource : resources.values()) {
                    boolean match = method.equals("GetResources")
                            ? parent.equals(parentOf(resource)) && resource.get("ResourceType").getAsInt() == request.get("resourceType").getAsInt()
                            : (parent.equals(EMPTY_GUID) || parent.equals(parentOf(resource))) && resource.get("NodeLevel").getAsInt() == request.get("nodeLevel").getAsInt();
                    if (match)
                        answer.add(resource);
                }
                break;
            }
            case "AddResource":
            case "AddResourceWithParent": {
                String parent = null;
                if (request.has("pParent")) {
                    JsonObject root = request.getAsJsonObject("pParent");
                    parent = guid(root.get("GUID"));
                    if (!resources.containsKey(parent))
                        add(root, null);
                } else if (request.has("pParentGuid")) {
                    parent = guid(request.get("pParentGuid"));
                }
                for (JsonElement item : request.getAsJsonArray("pNewResourceList"))
                    answer.add(add(item.getAsJsonObject(), parent));
                break;
            }
            default:
                fault(exchange, 404, "no method " + method);
                return;
        }
        StubServer.sendJson(exchange, answer.toString());
    }

    private static JsonObject add(JsonObject resource, String parent) {
        JsonObject stored = resource.deepCopy();
        JsonObject parentResource = parent == null ? null : resources.get(parent);
        stored.addProperty("GUID", guid(resource.get("GUID")));
        stored.addProperty("ParentGuid", parentResource == null ? null : parent);
        stored.addProperty("NodeLevel", parentResource == null ? 0 : parentResource.get("NodeLevel").getAsInt() + 1);
        if (!stored.has("ResourcePath") || stored.get("ResourcePath").isJsonNull())
            stored.addProperty("ResourcePath", parentResource == null ? "" : parent);
        if (!stored.has("ResourceType"))
            stored.addProperty("ResourceType", 0);
        resources.put(stored.get("GUID").getAsString(), stored);
        return stored;
    }

    private static Iterable<JsonObject> subtree(String root) {
        Map<String, JsonObject> found = new LinkedHashMap<>();
        if (resources.containsKey(root))
            found.put(root, resources.get(root));
        boolean grew = true;
        while (grew) {
            grew = false;
            for (JsonObject resource : resources.values())
                if (found.containsKey(parentOf(resource)) && found.put(guid(resource.get("GUID")), resource) == null)
                    grew = true;
        }
        return found.values();
    }

    private static JsonObject searchUsers(JsonArray users, JsonObject request) {
        JsonObject filter = request.getAsJsonObject("pUser");
        int page = request.get("PageIndex").getAsInt();
        int size = request.get("PageSize").getAsInt();
        JsonArray matches = new JsonArray();
        for (JsonElement item : users) {
            JsonObject user = item.getAsJsonObject();
            if (filter.has("GUID") && !guid(filter.get("GUID")).equals(guid(user.get("GUID"))))
                continue;
            boolean named = !(filter.has("UserName") || filter.has("FirstName") || filter.has("LastName"));
            for (String field : new String[]{"UserName", "FirstName", "LastName"})
                if (filter.has(field) && user.has(field) && user.get(field).getAsString().toLowerCase().contains(filter.get(field).getAsString().toLowerCase()))
                    named = true;
            if (named)
                matches.add(publicUser(user));
        }
        JsonArray list = new JsonArray();
        for (int i = page * size; i < Math.min(matches.size(), (page + 1) * size); i++)
            list.add(matches.get(i));
        JsonObject answer = new JsonObject();
        answer.add("UserList", list);
        return answer;
    }

    /** The user the signature names, if its password is that user's. */
    private static JsonObject signedUser(JsonArray users, JsonObject signature) {
        try {
            String key = signature.get("sequenceId").getAsString();
            String userName = new String(cipher(Cipher.DECRYPT_MODE, USER_NAME_SALT, key)
                    .doFinal(Base64.getDecoder().decode(signature.get("UserName").getAsString())), StandardCharsets.UTF_8);
            JsonObject user = find(users, "UserName", userName);
            if (user == null)
                return null;
            String password = user.get("Password").getAsString();
            String expected = Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, password, key)
                    .doFinal(password.getBytes(StandardCharsets.UTF_8)));
            return expected.equals(signature.get("Password").getAsString()) ? user : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** AES-256-CBC with key and IV from PBKDF2-HMAC-SHA1 (1000 rounds) of key and salt, as CryptoUtil.encrypt. */
    private static Cipher cipher(int mode, String salt, String key) throws Exception {
        byte[] derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec(key.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 1000, 48 * 8)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(derived, 0, 32, "AES"), new IvParameterSpec(derived, 32, 16));
        return cipher;
    }

    private static String session(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header != null)
            for (String part : header.split(";")) {
                HttpCookie cookie = HttpCookie.parse(part.trim()).get(0);
                if (cookie.getName().equals(SESSION_COOKIE) && sessions.contains(cookie.getValue()))
                    return cookie.getValue();
            }
        return null;
    }

    private static JsonObject find(JsonArray users, String field, String value) {
        for (JsonElement item : users)
            if (item.getAsJsonObject().get(field).getAsString().equalsIgnoreCase(value))
                return item.getAsJsonObject();
        return null;
    }

    private static JsonObject publicUser(JsonObject user) {
        JsonObject copy = user.deepCopy();
        copy.remove("Password");
        copy.remove("Permissions");
        return copy;
    }

    private static String parentOf(JsonObject resource) {
        JsonElement parent = resource.get("ParentGuid");
        return parent == null || parent.isJsonNull() ? EMPTY_GUID : guid(parent);
    }

    private static String guid(JsonElement value) {
        return value.getAsString().toLowerCase();
    }

    private static void fault(HttpExchange exchange, int status, String message) throws IOException {
        StubServer.send(exchange, status, "application/json; charset=utf-8",
                ("{\"Message\":\"" + message + "\"}").getBytes(StandardCharsets.UTF_8));
    }
}
