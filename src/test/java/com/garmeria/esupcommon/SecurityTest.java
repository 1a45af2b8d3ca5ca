/*
 * Exercises the security service's resource tree and user search against the stub server, using
 * the session cookie and security root URL that setUp obtains by starting the launcher with the
 * "mashhad" config id. Each test first builds a signature from a user name and password, then
 * passes the same URL, signature and cookie to every ResourceUtils call. Resource checks go
 * through both the static ResourceUtils helpers and a SafaResourceController instance, so both
 * paths are checked on the same server state.
 */
package com.garmeria.esupcommon;

import com.garmeria.Criterion.MainActivity;
import com.garmeria.common.safaresource.SafaResource;
import com.garmeria.common.safaresource.SafaResourceController;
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

/** The security service's resources and user search, with the session the launcher signed in. */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    /**
     * Fixed application resource id; the tests look up other resources relative to it as their
     * parent.
     */
    private static final UUID APP = UUID.fromString("c3f1a8e2-6b4d-4f0a-9e7c-1d2b3a4c5e60");

    private String url;
    private Cookie cookie;

    @Before
    public void setUp() throws Exception {
        // Clears the static config and cookie state first, so a previous test's session cannot
        // leak into this one.
        Session.newProcess();
        EsupFactory.setConfigId(RuntimeEnvironment.getApplication(), "mashhad");
        MainActivity activity = Session.start();
        // Blocks until the launcher has signed in, then reads the cookie from a fragment opened
        // with its arguments.
        cookie = Session.signedIn(activity).cookie();
        url = EsupFactory.getConfigString(Constants.SETTING_ROOT_SECURITY);
    }

    private JSONObject signature(String userName, String password) throws Exception {
        String key = UUID.randomUUID().toString();
        // A fresh random key per call; the controller is built with the same credentials and key
        // it signs, so the signature matches them.
        return new SafaResourceController(userName, password, key, url, cookie).getSignature(userName, password, key);
    }

    @Test
    public void resourcesAreGotCreatedAndAddedWithAParent() throws Exception {
        JSONObject signature = signature("public", "public-pass");
        assertNotNull(ResourceUtils.getResource(url, signature, cookie, APP));
        assertNotNull(ResourceUtils.getResourceInParent(url, signature, cookie, APP, Constants.RESOURCE_ID_TRACKING));
        // The tracking resource is found only under APP, not as a top-level resource, so the plain
        // lookup returns null.
        assertNull(ResourceUtils.getResource(url, signature, cookie, Constants.RESOURCE_ID_TRACKING));

        UUID report = UUID.randomUUID();
        // The parent is passed twice, as the new resource's parent id string and as the target,
        // and the next line finds it under APP.
        assertTrue(ResourceUtils.addResource(url, signature, cookie, ResourceUtils.createResource(report, "گزارش", APP.toString()), APP));
        assertNotNull(ResourceUtils.getResourceInParent(url, signature, cookie, APP, report));

        UUID parent = UUID.randomUUID();
        UUID child = UUID.randomUUID();
        // Both resources are new, so the parent is created and the child is added under it.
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
        // Repeating the same pair returns false because nothing is left to send.
        assertFalse(controller.newResource(app, a));
        assertTrue(controller.isAvailableResources());
        // True because b is still missing even though a already exists.
        assertTrue(controller.newResource(app, a, b));
        JSONArray children = ResourceUtils.getResources(url, signature, cookie, UUID.fromString(app.getGUID()));
        // Exactly two children, a and b, shows that the repeated calls did not add a second copy
        // of a.
        assertEquals(2, children.length());
    }

    @Test
    public void usersAreFoundByNameOrGuidAndPaged() {
        UserModel model = new UserModel();
        model.setUserName("احمد");
        model.setFirstName("احمد");
        model.setLastName("احمد");
        // User name, first and last name all hold the same text, and the stub yields one match for
        // it.
        List<User> found = SearchUsersPagingTask.search(cookie, model, 0, 50);
        assertEquals(1, found.size());
        assertEquals("s.ahmadi", found.get(0).getUserName());
        assertEquals(found.get(0), SearchUsersPagingTask.search(cookie, found.get(0).getGUID()));
        // An empty model matches every user; page 1 with size 2 holds a single user in the stub's
        // data.
        assertEquals(1, SearchUsersPagingTask.search(cookie, new UserModel(), 1, 2).size());
    }
}
