package com.gallavio.stubs.sapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;

/**
 * Drives the SAPI server replacement over HTTP, the way the client does.
 */
public class SapiServerTest {

    private SapiServer server;
    private int status;

    @Before
    public void setUp() throws IOException {
        server = new SapiServer(0, "alice:secret", "bob:pw:disabled");
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loginChecksThePassword() throws Exception {
        JSONObject ok = sapi("alice:secret", "login", "login", "", null);
        assertEquals(200, status);
        assertEquals("alice", ok.getJSONObject("data").getString("userid"));

        JSONObject wrong = sapi("alice:wrong", "login", "login", "", null);
        assertEquals(401, status);
        assertEquals("HTTP-401", wrong.getJSONObject("error").getString("code"));

        sapi("bob:pw", "login", "login", "", null);
        assertEquals(403, status);
    }

    @Test
    public void uploadListDownloadAndDelete() throws Exception {
        byte[] content = "0123456789".getBytes(StandardCharsets.UTF_8);
        JSONObject item = sapi("alice:secret", "media/picture", "save", "",
                "{\"data\":{\"name\":\"a.jpg\",\"size\":10,\"mimetype\":\"image/jpeg\"}}").getJSONObject("data");
        String id = item.getString("id");
        Integer.parseInt(id);
        assertFalse(item.getBoolean("uploaded"));

        // Content in two parts: the second resumes at the stored size
        assertEquals(4, upload(id, content, 0, 4, null).getLong("uploadedsize"));
        assertEquals(416, uploadStatus(id, content, 6, 10));
        item = upload(id, content, 4, 10, "bytes 4-9/10");
        assertTrue(item.getBoolean("uploaded"));

        JSONObject changes = sapi("alice:secret", "profile/changes", "get", "&type=picture,video&from=0", null);
        assertEquals(id, changes.getJSONObject("data").getJSONObject("picture").getJSONArray("N").getString(0));
        long anchor = changes.getLong("to");
        JSONArray listed = sapi("alice:secret", "media/picture", "get", "&id=" + id, null)
                .getJSONObject("data").getJSONArray("pictures");
        assertEquals("a.jpg", listed.getJSONObject(0).getString("name"));
        JSONObject space = sapi("alice:secret", "media", "get-storage-space", "", null).getJSONObject("data");
        assertEquals(10, space.getLong("quota") - space.getLong("free"));

        String url = item.getString("url");
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("Range", "bytes=3-");
        assertEquals(206, c.getResponseCode());
        assertEquals("bytes 3-9/10", c.getHeaderField("Content-Range"));
        assertArrayEquals("3456789".getBytes(StandardCharsets.UTF_8), read(c.getInputStream()));
        assertEquals(403, ((HttpURLConnection) new URL(url.replace("?k=", "?k=x")).openConnection()).getResponseCode());

        sapi("alice:secret", "media/picture", "delete", "&softdelete=true", "{\"data\":{\"pictures\":[\"" + id + "\"]}}");
        assertEquals(200, status);
        changes = sapi("alice:secret", "profile/changes", "get", "&type=picture&from=" + anchor, null);
        assertEquals(id, changes.getJSONObject("data").getJSONObject("picture").getJSONArray("D").getString(0));
        assertEquals(404, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
    }

    @Test
    public void labelRoundTrip() throws Exception {
        String a = sapi("alice:secret", "media/video", "save", "", "{\"data\":{\"name\":\"a\",\"size\":0}}")
                .getJSONObject("data").getString("id");
        String b = sapi("alice:secret", "media/video", "save", "", "{\"data\":{\"name\":\"b\",\"size\":0}}")
                .getJSONObject("data").getString("id");
        String label = sapi("alice:secret", "label", "save", "",
                "{\"data\":{\"name\":\"trip\",\"type\":\"video\",\"items\":[\"" + a + "\"]}}")
                .getJSONObject("data").getString("labelid");
        sapi("alice:secret", "label", "add-item", "", "{\"data\":{\"labelid\":\"" + label + "\",\"items\":[\"" + b + "\"]}}");
        sapi("alice:secret", "label", "remove-item", "", "{\"data\":{\"labelid\":\"" + label + "\",\"items\":[\"" + a + "\"]}}");

        JSONObject l = sapi("alice:secret", "label", "get", "&type=video", null)
                .getJSONObject("data").getJSONArray("labels").getJSONObject(0);
        assertEquals("trip", l.getString("name"));
        assertEquals(Long.parseLong(label), l.getLong("labelid"));
        JSONArray items = l.getJSONArray("items");
        assertEquals(1, items.length());
        assertEquals(Integer.valueOf(b), (Integer) items.get(0));
        assertEquals(0, sapi("alice:secret", "label", "get", "&type=picture", null)
                .getJSONObject("data").getJSONArray("labels").length());
    }

    @Test
    public void signUpWithCaptchaThenLoginOnceConfirmed() throws Exception {
        JSONObject captcha = sapi(null, "captcha", "get", "", null).getJSONObject("data");
        HttpURLConnection c = (HttpURLConnection) new URL(captcha.getString("url")).openConnection();
        assertEquals("image/png", c.getContentType());
        assertNotNull(ImageIO.read(c.getInputStream()));
        String id = captcha.getString("captchaid");
        String signup = "{\"data\":{\"userid\":\"%s\",\"password\":\"carolpw\",\"captchaid\":\"%s\",\"captchatoken\":\"%s\"}}";

        // A wrong answer uses the captcha up; a refused user id does not
        assertEquals("SIGN-1001", sapi(null, "user", "signup", "", String.format(signup, "carol", id,
                server.captchaText(id) + "X")).getJSONObject("error").getString("code"));
        assertEquals("SIGN-1001", sapi(null, "user", "signup", "", String.format(signup, "carol", id,
                "")).getJSONObject("error").getString("code"));
        id = sapi(null, "captcha", "get", "", null).getJSONObject("data").getString("captchaid");
        String text = server.captchaText(id).toLowerCase();
        assertEquals("SIGN-1002", sapi(null, "user", "signup", "", String.format(signup, "alice", id, text))
                .getJSONObject("error").getString("code"));
        assertFalse(sapi(null, "user", "signup", "", String.format(signup, "carol", id, text)).has("error"));

        sapi("carol:carolpw", "login", "login", "", null);
        assertEquals(401, status);
        assertEquals("active", sapi(null, "user", "get-status", "&userid=carol", null)
                .getJSONObject("data").getString("status"));
        sapi("carol:carolpw", "login", "login", "", null);
        assertEquals(200, status);
    }

    private JSONObject sapi(String credentials, String name, String action, String params, String body) throws Exception {
        HttpURLConnection c = open("/sapi/" + name + "?action=" + action + params, credentials);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        if (body != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return reply(c);
    }

    private JSONObject upload(String id, byte[] content, int from, int to, String range) throws Exception {
        return uploadConnection(id, content, from, to, range, true).getJSONObject("data");
    }

    private int uploadStatus(String id, byte[] content, int from, int to) throws Exception {
        uploadConnection(id, content, from, to, "bytes " + from + "-" + (to - 1) + "/" + content.length, false);
        return status;
    }

    private JSONObject uploadConnection(String id, byte[] content, int from, int to, String range, boolean ok)
            throws Exception {
        HttpURLConnection c = open("/sapi/media/picture?action=upload&id=" + id, "alice:secret");
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/octet-stream");
        if (range != null) {
            c.setRequestProperty("Content-Range", range);
        }
        try (OutputStream os = c.getOutputStream()) {
            os.write(content, from, to - from);
        }
        JSONObject reply = reply(c);
        assertEquals(ok, status == 200);
        return reply;
    }

    private HttpURLConnection open(String path, String credentials) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path).openConnection();
        if (credentials != null) {
            c.setRequestProperty("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        c.setRequestProperty("X-deviceid", "test-device");
        return c;
    }

    private JSONObject reply(HttpURLConnection c) throws Exception {
        status = c.getResponseCode();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        return new JSONObject(new String(read(in), StandardCharsets.UTF_8));
    }

    private static byte[] read(InputStream in) throws IOException {
        try (InputStream is = in) {
            return is.readAllBytes();
        }
    }
}
