package com.rentafen.xzimu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ClipboardManager;
import android.content.Context;

import com.rentafen.xzimu.activity.WifiActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Wi-Fi transfer. The screen's file server, spoken to over HTTP on loopback as the page does. */
@RunWith(RobolectricTestRunner.class)
public class WifiTransferTest {
    /**
     * One client is used for every call of a test.
     */
    private final OkHttpClient client = new OkHttpClient();
    private ActivityController<WifiActivity> controller;
    private WifiActivity activity;
    private String base;
    private File root;

    @Before
    public void startScreen() {
        controller = Robolectric.buildActivity(WifiActivity.class).setup();
        activity = controller.get();
        // The text must be the wifi_netaddr label followed by an http URL ending in a port; only
        // the port is kept, and the host is replaced by loopback.
        Matcher address = Pattern.compile("^" + activity.getString(R.string.wifi_netaddr) + "http://.*:(\\d+)$")
                .matcher(activity.serverUrlView.getText());
        assertTrue(activity.serverUrlView.getText().toString(), address.matches());
        base = "http://127.0.0.1:" + address.group(1);
        // Request paths are relative to this folder: /sub/clip.mp4 refers to videos/sub/clip.mp4.
        root = new File(activity.getFilesDir(), "videos");
    }

    @After
    public void stopScreen() {
        // Taking the screen through pause, stop and destroy stops its server, as the first test
        // checks after pause and stop.
        controller.pause().stop().destroy();
    }

    /** The page's calls: parameters in the query; a body only for the upload, whose file part has a type as a browser's has. */
    private String[] call(String method, String route, RequestBody body) throws IOException {
        // Connection: close keeps pooled connections from being reused between calls, and OkHttp
        // needs a body for POST, so a POST without one gets an empty body.
        Request request = new Request.Builder().url(base + route).header("Connection", "close")
                .method(method, body == null && method.equals("POST") ? RequestBody.create(new byte[0]) : body).build();
        try (Response response = client.newCall(request).execute()) {
            // The body is read in full before try-with-resources closes the response.
            return new String[]{String.valueOf(response.code()), response.body().string(),
                    response.header("Content-Type"), response.header("Content-Disposition")};
        }
    }

    private String[] upload(String query, String name, String content) throws IOException {
        // The file part is named files[] and typed application/octet-stream; the target name and
        // folder travel in the query.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("files[]", name, RequestBody.create(content.getBytes(StandardCharsets.UTF_8), MediaType.get("application/octet-stream"))).build();
        return call("POST", "/upload?" + query, body);
    }

    private static File write(File file, String content) throws IOException {
        // Missing parent folders are created first, so nested paths such as z/in.mp4 can be
        // written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void screenServesPageAndListsFolderUntilItStops() throws Exception {
        // The disk usage text must carry two GB figures with two decimals each, and its view must
        // have a positive width.
        assertTrue(activity.diskUsageView.getText().toString().matches("可用 \\d+\\.\\d\\dGB / 共 \\d+\\.\\d\\dGB"));
        assertTrue(activity.findViewById(R.id.wifi_disk_usage).getLayoutParams().width > 0);
        // Copy puts the URL without its label on the clipboard and shows the success toast.
        activity.copyButton.performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(activity.serverUrlView.getText().toString().replace(activity.getString(R.string.wifi_netaddr), ""),
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.wifi_copy_success), ShadowToast.getTextOfLatestToast());

        // The root page must be HTML that refers to all five routes.
        String[] page = call("GET", "/", null);
        assertEquals("200", page[0]);
        assertTrue(page[2].startsWith("text/html"));
        assertTrue(page[1].contains("/list") && page[1].contains("/upload") && page[1].contains("/download")
                && page[1].contains("/move") && page[1].contains("/delete"));

        write(new File(root, "b.mp4"), "bbb");
        write(new File(root, "A.mp4"), "a");
        write(new File(root, "z/in.mp4"), "12345");
        new File(root, "c").mkdirs();
        // An empty path lists the root, with folders before files and A.mp4 before b.mp4; z
        // reports 5 for its single 5-byte file, and c reports 0.
        String[] list = call("GET", "/list?path=", null);
        assertEquals("200", list[0]);
        JSONArray files = new JSONArray(list[1]);
        String[][] expected = {{"c", "/c", "0", "folder"}, {"z", "/z", "5", "folder"}, {"A.mp4", "/A.mp4", "1", "file"}, {"b.mp4", "/b.mp4", "3", "file"}};
        assertEquals(expected.length, files.length());
        for (int i = 0; i < expected.length; i++) {
            String[] actual = {files.getJSONObject(i).getString("name"), files.getJSONObject(i).getString("path"),
                    files.getJSONObject(i).getString("size"), files.getJSONObject(i).getString("type")};
            assertEquals(String.join(",", expected[i]), String.join(",", actual));
        }
        // Listing a missing path returns an empty array and creates the folders along the way.
        assertEquals("[]", call("GET", "/list?path=/new/deeper", null)[1]);
        assertTrue(new File(root, "new/deeper").isDirectory());

        // After pause and stop the connection must be refused; start and resume bring the screen
        // back so the teardown runs in its normal order.
        controller.pause().stop();
        try {
            call("GET", "/", null);
            fail("the server still answers after the screen stopped");
        } catch (IOException expectedRefusal) {
            // connection refused: the server stopped with the screen
        }
        controller.start().resume();
    }

    @Test
    public void uploadStoresFileUnderFolderAndSuffixesTakenNames() throws Exception {
        // Three uploads of clip.mp4 to /sub: the first keeps its name, and the later ones get _1
        // and _2 before the extension.
        for (int i = 0; i < 3; i++) {
            String[] stored = upload("filename=clip.mp4&path=/sub", "clip.mp4", "take " + i);
            assertEquals(stored[1], "200", stored[0]);
        }
        assertEquals("take 0", read(new File(root, "sub/clip.mp4")));
        assertEquals("take 1", read(new File(root, "sub/clip_1.mp4")));
        assertEquals("take 2", read(new File(root, "sub/clip_2.mp4")));
        // A name without an extension takes the suffix at its end, so the second notes is stored
        // as notes_1.
        upload("filename=notes&path=", "notes", "one");
        upload("filename=notes&path=", "notes", "two");
        assertEquals("two", read(new File(root, "notes_1")));
    }

    @Test
    public void downloadReturnsFileAsAttachment() throws Exception {
        write(new File(root, "sub/movie.mp4"), "movie bytes");
        String[] download = call("GET", "/download?path=/sub/movie.mp4", null);
        assertEquals("200", download[0]);
        assertEquals("movie bytes", download[1]);
        // The file comes back as an attachment named after it, while a missing file gives 404.
        assertEquals("attachment; filename=\"movie.mp4\"", download[3]);
        assertEquals("404", call("GET", "/download?path=/sub/none.mp4", null)[0]);
    }

    @Test
    public void moveRenamesWithinFolderAndRefusesExistingTarget() throws Exception {
        write(new File(root, "sub/a.mp4"), "a");
        write(new File(root, "sub/b.mp4"), "b");
        // newPath resolves against oldPath's folder: c.mp4 renames within /sub, and ../c.mp4 moves
        // the file up to the root.
        assertEquals("200", call("POST", "/move?oldPath=/sub/a.mp4&newPath=c.mp4", null)[0]);
        assertFalse(new File(root, "sub/a.mp4").exists());
        assertEquals("a", read(new File(root, "sub/c.mp4")));
        assertEquals("200", call("POST", "/move?oldPath=/sub/c.mp4&newPath=../c.mp4", null)[0]);
        assertEquals("a", read(new File(root, "c.mp4")));

        // With sub/c.mp4 present again, moving b.mp4 onto it is refused and both files keep their
        // content.
        write(new File(root, "sub/c.mp4"), "c");
        String[] refused = call("POST", "/move?oldPath=/sub/b.mp4&newPath=c.mp4", null);
        assertEquals("File already exists at newPath", refused[1]);
        assertEquals("b", read(new File(root, "sub/b.mp4")));
        assertEquals("c", read(new File(root, "sub/c.mp4")));
    }

    @Test
    public void deleteRemovesFileOrEmptyFolderOnly() throws Exception {
        write(new File(root, "full/a.mp4"), "a");
        new File(root, "empty").mkdirs();
        // A folder that still holds a file is refused with 400; once the file is gone the folder
        // deletes, and deleting it again gives 404.
        String[] refused = call("POST", "/delete?path=/full", null);
        assertEquals("400", refused[0]);
        assertEquals("Directory not empty", refused[1]);
        assertTrue(new File(root, "full/a.mp4").exists());
        assertEquals("200", call("POST", "/delete?path=/full/a.mp4", null)[0]);
        assertEquals("200", call("POST", "/delete?path=/full", null)[0]);
        assertEquals("200", call("POST", "/delete?path=/empty", null)[0]);
        assertFalse(new File(root, "full").exists() || new File(root, "empty").exists());
        assertEquals("404", call("POST", "/delete?path=/empty", null)[0]);
    }

    @Test
    public void everyRouteRefusesPathsOutsideVideosFolder() throws Exception {
        // secret.txt sits one level above videos, so every escape attempt aims at a real file.
        File outside = write(new File(activity.getFilesDir(), "secret.txt"), "secret");
        // Every route, including both upload fields and both move fields, is tried with a path
        // above the root; each must answer 400 Invalid path and leave the file untouched.
        String[][] answers = {
                call("GET", "/list?path=..", null),
                upload("filename=x.mp4&path=../..", "x.mp4", "x"),
                upload("filename=../secret.txt&path=", "x.mp4", "x"),
                call("GET", "/download?path=../secret.txt", null),
                call("POST", "/move?oldPath=../secret.txt&newPath=moved.txt", null),
                call("POST", "/move?oldPath=/a.mp4&newPath=../gone.mp4", null),
                call("POST", "/delete?path=../secret.txt", null)};
        for (String[] answer : answers) {
            assertEquals("400", answer[0]);
            assertEquals("Invalid path", answer[1]);
        }
        assertEquals("secret", read(outside));
    }

    @Test
    public void missingParametersAndUnknownPathsAreRefused() throws Exception {
        // Each row holds the method, route, status and body; the route is the assertion message,
        // so a failing row names itself.
        String[][] cases = {
                {"POST", "/upload?path=", "400", "Missing filename"},
                {"POST", "/upload?filename=x.mp4&path=", "400", "Missing file data"},
                {"GET", "/download", "400", "Missing file path"},
                {"POST", "/move?oldPath=/a.mp4", "400", "Missing oldPath or newPath"},
                {"POST", "/delete", "400", "Missing path"},
                {"GET", "/nothing", "404", "Not Found"},
                {"GET", "/nothing.css", "404", "Not Found"}};
        for (String[] c : cases) {
            String[] answer = call(c[0], c[1], null);
            assertEquals(c[1], c[2] + " " + c[3], answer[0] + " " + answer[1]);
        }
    }
}
