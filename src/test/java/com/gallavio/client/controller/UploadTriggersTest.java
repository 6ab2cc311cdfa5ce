/*
 * Checks the two triggers that upload local pictures before acting on them: one puts the uploaded
 * item in a new label, the other shares it by mail. Each test starts a stub SAPI server, logs the
 * app in against it, adds a local picture and starts a trigger. The result appears later, so each
 * test polls up to 100 times with 100 ms sleeps, about ten seconds in all. The label test polls
 * the server through the query helper, which builds a fresh SapiHandler from the controller's sync
 * URL and credentials, so its assertions see what the server stored. The share test instead
 * watches the export calls made by its own handler.
 */
package com.gallavio.client.controller;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.AppInitializerTest;
import com.gallavio.android.activities.JobsTestBase;
import com.gallavio.client.services.ExternalServiceHandler;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Widget;
import com.gallavio.concurrent.TaskType;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.NotSupportedCallException;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.stubs.sapi.SapiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The actions that upload the local items first: add to a label and share.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTriggersTest {

    private SapiServer server;
    private AppInitializer app;
    private Controller controller;
    private SourcePlugin pictures;

    @Before
    public void setUp() throws Exception {
        // The stub server must be running before initLoggedIn, which logs the app in against it
        // with the same user and password the server was created with.
        server = new SapiServer(0, "ann:secret");
        server.start();
        app = AppInitializerTest.initLoggedIn(server, "ann", "secret");
        controller = app.getController();
        // The source plugin with id 16 is the one the tests add pictures to and upload from.
        pictures = controller.getSourcePluginManager().getSource(16);
        // The upload notification is shown over the main screen
        new MainScreenController(controller, null, null) {
            protected void fireSynchronization(String syncType, Vector sources, boolean reset, int direction) {}
            protected Widget showWidgetPlatform(int widgetId) { return null; }
            protected void closeTab(Widget tab) {}
            public void releaseWifi() {}
            public void updateActionBar() {}
        };
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void addsToANewLabelAfterTheUpload() throws Exception {
        Long id = JobsTestBase.addLocalPicture(pictures, "beach.jpg", 5);

        // The label is passed with id -1 and only a name, and the test expects the server to end
        // up with a label of that name holding the picture.
        new UploadAndAddToLabelTrigger(controller).start(ids(id), new Label(-1, "trip"), pictures);

        JSONObject label = null;
        // The loop stops on the first poll that finds a label, or after 100 polls; the sleep runs
        // even after a hit, adding one extra 100 ms pause.
        for (int i = 0; i < 100 && label == null; i++) {
            JSONArray labels = query("label", "get").getJSONObject("data").getJSONArray("labels");
            label = labels.length() > 0 ? labels.getJSONObject(0) : null;
            Thread.sleep(100);
        }
        // Label is still null here only if every one of the 100 polls found an empty label list.
        if (label == null) {
            fail("no label on the server");
        }
        assertEquals("trip", label.getString("name"));
        // The first picture on the server must be the one the label lists and must have its
        // content uploaded, so the label was applied to the uploaded item.
        JSONObject item = query("media/picture", "get").getJSONObject("data").getJSONArray("pictures").getJSONObject(0);
        assertEquals(item.getString("id"), String.valueOf(label.getJSONArray("items").get(0)));
        assertTrue(item.getBoolean("uploaded"));
    }

    @Test
    public void sharesByMailAfterTheUpload() throws Exception {
        Long id = JobsTestBase.addLocalPicture(pictures, "party.jpg", 5);
        Service mail = new Service();
        mail.setServiceName("mail");
        mail.setDisplayName("E-mail");
        mail.addSupportedItemAttribute("description");
        Vector<String> attributes = new Vector<String>();
        attributes.add("bodyPlaceholder");
        Vector<String> recipients = new Vector<String>();
        recipients.add("bob@example.com");
        final Vector<String> exports = new Vector<String>();
        // The handler is subclassed only to observe: each export call's request and reply are
        // recorded together as one string, and the reply is returned unchanged; exports is final
        // so the anonymous class can add to it while the test polls it.
        ExternalServiceHandler handler = new ExternalServiceHandler(controller, controller.getNetworkTaskExecutor(),
                2, TaskType.TYPE_SHARE) {
            protected JSONObject handleSapiQuery(String name, String action, Vector params, Hashtable headers,
                    JSONObject request, String method) throws NotSupportedCallException, JSONException, IOException {
                JSONObject reply = super.handleSapiQuery(name, action, params, headers, request, method);
                if ("export".equals(action)) {
                    exports.add(request + " " + reply);
                }
                return reply;
            }
        };

        // The mail service, the body placeholder attribute and the single recipient are what the
        // captured export is expected to carry; the nulls and the 0 are passed as given.
        new UploadAndShareTrigger(controller, handler).start(ids(id), mail, null, attributes, null, recipients, 0, pictures);

        for (int i = 0; i < 100 && exports.isEmpty(); i++) {
            Thread.sleep(100);
        }
        // The captured export, or "none", is also the assertion message, so a timeout or a wrong
        // reply fails with a readable reason.
        String export = exports.isEmpty() ? "none" : exports.get(0);
        assertTrue(export, export.contains("bob@example.com") && export.contains("party.jpg")
                && export.contains("1 items exported to mail"));
    }

    private static Vector<Long> ids(Long id) {
        Vector<Long> ids = new Vector<Long>();
        ids.add(id);
        return ids;
    }

    /**
     * Reads server state with a GET for the given name and action, passing no parameters, headers
     * or body.
     */
    private JSONObject query(String name, String action) throws Exception {
        return new SapiHandler(controller.getConfiguration().getSyncUrl(),
                controller.getConfiguration().getCredentialsProvider()).query(name, action, null, null, null, "GET");
    }
}
