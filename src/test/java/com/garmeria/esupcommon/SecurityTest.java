package com.garmeria.esupcommon;

import com.garmeria.Criterion.MainActivity;
import com.garmeria.common.safaresource.SafaResource;
import com.garmeria.common.safaresource.SafaResourceController;
import com.garmeria.esupcommon.contracts.Permission;
import com.garmeria.esupcommon.contracts.User;
import com.garmeria.esupcommon.contracts.UserModel;
import com.garmeria.esupcommon.tasks.SearchUsersPagingTask;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** E4: permission checks and the security service's resources, with the session the launcher signed in. */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    private static final UUID APP = UUID.fromString("c3f1a8e2-6b4d-4f0a-9e7c-1d2b3a4c5e60");

    private String url;
    private Cookie cookie;

    @Before
    public void setUp() throws Exception {
        Session.newProcess();
        EsupFactory.setConfigId(RuntimeEnvironment.getApplication(), "mashhad");
        MainActivity activity = Session.start();
        cookie = Session.signedIn(activity).cookie();
        url = EsupFactory.getConfigString(Constants.SETTING_ROOT_SECURITY);
    }

    private JSONObject signature(String userName, String password) throws Exception {
        String key = UUID.randomUUID().toString();
        return new SafaResourceController(userName, password, key, url, cookie).getSignature(userName, password, key);
    }

    @Test
    public void permissionsUnderAParentAndTheirChecks() throws Exception {
        List<Permission> granted = ResourceUtils.getUserResourcePermissionsWithParent(url, signature("s.ahmadi", "ahmadi-pass"),
                cookie, "9b2e4f10-3c5d-4e6f-8a7b-1c2d3e4f5a6b", APP);
        assertTrue(ResourceUtils.hasPermission(granted, Constants.RESOURCE_ID_TRACKING));
        assertFalse(ResourceUtils.hasPermission(granted, Constants.RESOURCE_ID_MESSAGING_PUBLIC_SEND));
        assertTrue(ResourceUtils.hasPermissionInPath(granted, Constants.RESOURCE_ID_TRACKING_APPS.toString(), "Criterion"));
        assertFalse(ResourceUtils.hasPermission(null, Constants.RESOURCE_ID_TRACKING));

        // only the messaging subtree comes back under its parent
        List<Permission> messaging = ResourceUtils.getUserResourcePermissionsWithParent(url, signature("s.ahmadi", "ahmadi-pass"),
                cookie, "9b2e4f10-3c5d-4e6f-8a7b-1c2d3e4f5a6b", Constants.RESOURCE_ID_MESSAGING);
        assertEquals(2, messaging.size());
        assertFalse(ResourceUtils.hasPermission(messaging, Constants.RESOURCE_ID_TRACKING));
    }

    @Test
    public void resourcesAreGotCreatedAndAddedWithAParent() throws Exception {
        JSONObject signature = signature("public", "public-pass");
        assertNotNull(ResourceUtils.getResource(url, signature, cookie, APP));
        assertNotNull(ResourceUtils.getResourceInParent(url, signature, cookie, APP, Constants.RESOURCE_ID_TRACKING));
        assertNull(ResourceUtils.getResource(url, signature, cookie, Constants.RESOURCE_ID_TRACKING));

        UUID report = UUID.randomUUID();
        assertTrue(ResourceUtils.addResource(url, signature, cookie, ResourceUtils.createResource(report, "گزارش", APP.toString()), APP));
        assertNotNull(ResourceUtils.getResourceInParent(url, signature, cookie, APP, report));

        UUID parent = UUID.randomUUID();
        UUID child = UUID.randomUUID();
        assertTrue(ResourceUtils.addResourceWithParent(url, signature, cookie,
                ResourceUtils.createResource(child, "فرزند"), ResourceUtils.createResource(parent, "والد")));
        assertNotNull(ResourceUtils.getResource(url, signature, cookie, parent));
        assertNotNull(ResourceUtils.getResourceInParent(url, signature, cookie, parent, child));

        // SafaResourceController sends only what is missing
        SafaResourceController controller = new SafaResourceController("public", "public-pass", "k-1", url, cookie);
        SafaResource app = new SafaResource(UUID.randomUUID().toString(), "برنامه");
        SafaResource a = new SafaResource(UUID.randomUUID().toString(), "الف");
        SafaResource b = new SafaResource(UUID.randomUUID().toString(), "ب");
        assertTrue(controller.newResource(app, a));
        assertFalse(controller.newResource(app, a));
        assertTrue(controller.isAvailableResources());
        assertTrue(controller.newResource(app, a, b));
        JSONArray children = ResourceUtils.getResources(url, signature, cookie, UUID.fromString(app.getGUID()));
        assertEquals(2, children.length());
    }

    @Test
    public void usersAreFoundByNameOrGuidAndPaged() {
        UserModel model = new UserModel();
        model.setUserName("احمد");
        model.setFirstName("احمد");
        model.setLastName("احمد");
        List<User> found = SearchUsersPagingTask.search(cookie, model, 0, 50);
        assertEquals(1, found.size());
        assertEquals("s.ahmadi", found.get(0).getUserName());
        assertEquals(found.get(0), SearchUsersPagingTask.search(cookie, found.get(0).getGUID()));
        assertEquals(1, SearchUsersPagingTask.search(cookie, new UserModel(), 1, 2).size());
    }

    @Test
    public void aWrongPasswordOrNoSessionGetsNothing() throws Exception {
        assertNull(ResourceUtils.getRootResources(url, signature("public", "wrong"), cookie));
        assertNull(ResourceUtils.getRootResources(url, signature("public", "public-pass"), null));
        assertFalse(ResourceUtils.addResource(url, signature("public", "wrong"), cookie,
                ResourceUtils.createResource(UUID.randomUUID(), "x"), APP));
        assertNull(ResourceUtils.getUserResourcePermissionsWithParent(url, signature("public", "wrong"), cookie,
                "0f8fad5b-d9cb-469f-a165-70867728950e", APP));
    }
}
