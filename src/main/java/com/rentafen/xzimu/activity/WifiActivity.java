/*
 * Shows a screen that runs a small HTTP file server over the app's internal files/videos directory
 * and displays the server address and the device's storage usage. The server is created and
 * started in onStart and stopped in onStop, while the keep-screen-on flag and a dim wake lock are
 * taken in onCreate and dropped in onDestroy. FileServer routes each request by URI: fixed paths
 * go to upload, download, list, move and delete handlers, and other paths ending in .css, .js,
 * .html or .png are read from the APK assets. Every handler that takes a client path resolves it
 * against files/videos and rejects any canonical result outside it. Errors are plain text, while
 * listings and successes are JSON.
 */
package com.rentafen.xzimu.activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rentafen.xzimu.R;

import app.ui.callbacks.ClickActionListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD;

public class WifiActivity extends AppCompatActivity {

    /**
     * Acquired in onCreate and released in onDestroy; stays null when the power service is
     * unavailable.
     */
    public PowerManager.WakeLock wakeLock;
    /**
     * Replaced by a new instance on every onStart and stopped in onStop, so at most one server
     * listens while the activity is visible.
     */
    public FileServer server;
    public Button copyButton;
    public TextView serverUrlView;
    public TextView diskUsageView;

    /**
     * Walks the network interfaces in enumeration order and returns the first address that is
     * neither loopback nor outside the site-local ranges (for IPv4, 10.x, 172.16–31.x and
     * 192.168.x). Returns null when nothing matches or enumeration throws.
     */
    public static String getLocalIpAddress() {
        try {
            // 获取所有网络接口
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // 遍历网络接口
            for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                // 获取每个网络接口的 IP 地址
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                for (InetAddress address : Collections.list(addresses)) {
                    // 过滤掉回环地址，只保留局域网地址
                    if (!address.isLoopbackAddress() && address.isSiteLocalAddress()) {
                        return address.getHostAddress(); // 返回局域网地址
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null; // 未找到有效地址
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi);

        Toolbar toolbar = (Toolbar) findViewById(R.id.wifi_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.wifi_title));

        serverUrlView = (TextView) findViewById(R.id.wifi_server_url);
        diskUsageView = (TextView) findViewById(R.id.wifi_disk_usage_info);
        copyButton = (Button) findViewById(R.id.wifi_copy_button);
        View maxFileSizeNotice = findViewById(R.id.wifi_max_file_size_notice);

        // Storage figures come from the shared external storage volume, not from files/videos,
        // which the server uses.
        File storage = Environment.getExternalStorageDirectory();

        long total = storage.getTotalSpace();
        long free = storage.getFreeSpace();
        long used = total - free;

        // Byte counts are divided by 1024 three times to get GiB, so 17179869184 free bytes fill
        // the first placeholder as 16 and total fills the second.
        diskUsageView.setText(String.format(getString(R.string.wifi_disk_format), free / 1024.0 / 1024 / 1024, total / 1024.0 / 1024 / 1024));

        // Posted so it runs after layout, when the container's getWidth() is no longer 0. The used
        // bar gets the width used/total × container: 48 of 64 GiB used in a 400 px container gives
        // 0.75 × 400 = 300 px. A total of 0 gives NaN, which the int cast turns into 0.
        findViewById(R.id.wifi_disk_usage_container).post(() -> {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) ((float) (used / 1.0 / total) * findViewById(R.id.wifi_disk_usage_container).getWidth()), RelativeLayout.LayoutParams.MATCH_PARENT);
            findViewById(R.id.wifi_disk_usage).setLayoutParams(params);
        });


        copyButton.setOnClickListener(new ClickActionListener(1, this));

        // The maximum-size notice is shown only below API level 33 and keeps its layout visibility
        // otherwise.
        if (Build.VERSION.SDK_INT < 33) {
            maxFileSizeNotice.setVisibility(View.VISIBLE);
        }

        // Both the window flag and the wake lock span the whole activity lifetime, from onCreate
        // to onDestroy, not just the onStart–onStop span of the server.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        PowerManager powerManager = ((PowerManager) getSystemService(Context.POWER_SERVICE));
        if (powerManager != null) {
            // Acquired without a timeout, so it is held until onDestroy releases it.
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "MyApp::MyWakeLockTag");
            wakeLock.acquire();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // isHeld guards against releasing a lock that was never acquired or was already released,
        // which throws for a reference-counted lock.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow goes through the back dispatcher, so it behaves the same as
            // the system back action.
            case android.R.id.home:
                getOnBackPressedDispatcher().onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        try {
            // A new server is built each time because the previous one was stopped in onStop. Port
            // 0 lets the OS choose, so getListeningPort is read only after start() has bound the
            // socket.
            server = new FileServer(WifiActivity.this);
            server.start();
            String localIp = getLocalIpAddress();
            // If getLocalIpAddress returned null, the shown address contains the text null.
            serverUrlView.setText(getString(R.string.wifi_netaddr) + "http://" + localIp + ":" + server.getListeningPort());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        if (server != null) {
            // 停止服务
            server.stop();
        }
    }


    public static final class FileServer extends NanoHTTPD {

        /**
         * Port 0 asks the OS for any free port when the server binds.
         */
        public static final int DEFAULT_PORT = 0;

        /**
         * The activity that created the server; used for getFilesDir() and getAssets().
         */
        public Context context;


        public FileServer(Context context) {
            super(DEFAULT_PORT);
            this.context = context;
        }

        /**
         * getUri() excludes the query string, so /list?path=/a still matches /list. The fixed
         * routes are matched exactly. Any other URI has its leading slash stripped and is served
         * from assets by suffix, so /css/main.css becomes asset css/main.css as text/css. Other
         * suffixes get 404.
         */
        @Override
        public final Response serve(IHTTPSession session) {
            String uri = session.getUri();
            // Before any parseBody call these are only the query parameters; the move and delete
            // handlers read them again after parsing the body.
            Map<String, String> parms = session.getParms();

            // 根据 URI 路由到不同的方法
            switch (uri) {
                case "/upload":
                    return resolveUploadRequest(session);
                case "/download":
                    return resolveDownloadRequest(session);
                case "/list":
                    return resolveListRequest(session, parms);
                case "/":
                    return serveAsset("index.html", "text/html");
                case "/move":
                    return resolveMoveRequest(session);
                case "/delete":
                    return resolveDeleteRequest(session);
                default:
                    if (uri.endsWith(".css")) return serveAsset(uri.substring(1), "text/css");
                    if (uri.endsWith(".js")) return serveAsset(uri.substring(1), "application/javascript");
                    if (uri.endsWith(".html")) return serveAsset(uri.substring(1), "text/html");
                    if (uri.endsWith(".png")) return serveAsset(uri.substring(1), "image/png");
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not Found");
            }
        }

        // 处理 /upload 请求
        private Response resolveUploadRequest(IHTTPSession session) {
            // filename and path are read before saveUploadedFile calls parseBody, so they must
            // come in the query string. A malformed Content-Length throws NumberFormatException,
            // which this catch turns into a 500 Unexpected Error.
            try {
                Map<String, String> parms = session.getParms();
                String filename = parms.get("filename");
                if (filename == null) {
                    return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "Missing filename");
                }
                File file = resolveUploadFile(session, filename);
                if (file == null) {
                    return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "Invalid path");
                }
                //只接受 2G 以内的文件
                if (session.getHeaders().get("content-length") != null && Long.parseLong(session.getHeaders().get("content-length")) > 2L * 1024 * 1024 * 1024) {
                    return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "File too large. Max 2GB.");
                }
                return saveUploadedFile(session, file);
            } catch (Exception e) {
                e.printStackTrace();
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Unexpected Error");
            }
        }

        /**
         * The path parameter defaults to "/", and new File(root, "/") is root itself. The
         * directory and the final file are checked separately because filename can itself contain
         * separators or "..". The target directory is created if missing, then a name that does
         * not yet exist is chosen.
         */
        public final File resolveUploadFile(IHTTPSession session, String filename) {
            File root = new File(context.getFilesDir(), "videos");
            Map<String, String> params = session.getParms();
            String path = params.getOrDefault("path", "/");
            File currentDir = new File(root, path);
            if (!isWithinRoot(root, currentDir)) {
                return null;
            }
            File file = new File(currentDir, filename);
            if (!isWithinRoot(root, file)) {
                return null;
            }
            if (!currentDir.exists()) {
                currentDir.mkdirs();
            }
            // On a clash the name is split at its last dot and a counter is added until no file
            // exists: clip.mp4 becomes clip_1.mp4, then clip_2.mp4; notes becomes notes_1;
            // .profile becomes _1.profile. The base is always the original name, so the result is
            // never clip_1_1.mp4.
            if (file.exists()) {
                // 没有扩展名时整个文件名作为主名
                int dot = file.getName().lastIndexOf(".");
                if (dot < 0) {
                    dot = file.getName().length();
                }
                String extension = file.getName().substring(dot);
                String name = file.getName().substring(0, dot);
                int i = 1;
                while (file.exists()) {
                    file = new File(file.getParent(), name + "_" + i + extension);
                    i++;
                }
            }
            return file;
        }

        /**
         * Canonical paths resolve ".." and symbolic links before the comparison. The separator
         * suffix stops a sibling such as videos2 from passing as a prefix of videos, and equality
         * admits root itself. Failing to resolve a path counts as outside.
         */
        private static boolean isWithinRoot(File root, File file) {
            try {
                String base = root.getCanonicalPath();
                String target = file.getCanonicalPath();
                return target.equals(base) || target.startsWith(base + File.separator);
            } catch (IOException e) {
                return false;
            }
        }


        // 保存上传的文件
        public static Response saveUploadedFile(IHTTPSession session, File file) {
            // parseBody reads the whole request; NanoHTTPD saves the multipart part named files[]
            // to a temporary file and maps that key to the temp path, which is then copied into
            // the target in 1 KiB chunks. Only one files[] entry is read, and FileOutputStream
            // creates or truncates the target.
            Map<String, String> bodyFiles = new HashMap<>();
            try {
                session.parseBody(bodyFiles);
                String filePath = bodyFiles.get("files[]");
                if (filePath == null) {
                    return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "Missing file data");
                }

                File uploadedFile = new File(filePath);
                try (FileOutputStream fos = new FileOutputStream(file); InputStream fis = new FileInputStream(uploadedFile)) {
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = fis.read(buffer)) != -1) {
                        fos.write(buffer, 0, bytesRead);
                    }
                }
            } catch (IOException | ResponseException e) {
                e.printStackTrace();
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Server Error");
            }
            JSONObject result = new JSONObject();
            try {
                result.put("message", "File uploaded successfully");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return newFixedLengthResponse(Response.Status.OK, "application/json", result.toString());
        }

        // 处理 /download 请求
        private Response resolveDownloadRequest(IHTTPSession session) {
            Map<String, String> parms = session.getParms();
            // The path is relative to files/videos. A leading slash, as /list returns, still
            // resolves under root because new File(root, "/a") gives root/a.
            String filePath = parms.get("path");
            if (filePath == null || filePath.isEmpty()) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "Missing file path");
            }

            File root = new File(context.getFilesDir(), "videos");
            File file = new File(root, filePath);
            if (!isWithinRoot(root, file)) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "Invalid path");
            }
            // A directory passes this check, but then FileInputStream throws and the catch returns
            // 500.
            if (!file.exists()) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "File not found");
            }

            try {
                FileInputStream fis = new FileInputStream(file);
                // A chunked response streams the file without setting a Content-Length first;
                // NanoHTTPD reads fis while it sends.
                Response response = newChunkedResponse(Response.Status.OK, "application/octet-stream", fis);
                // URLEncoder uses form encoding, so my clip.mp4 appears in the header as
                // my+clip.mp4.
                response.addHeader("Content-Disposition", "attachment; filename=\"" + URLEncoder.encode(file.getName(), "UTF-8") + "\"");
                return response;
            } catch (IOException e) {
                e.printStackTrace();
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Error reading file");
            }
        }

        // 加载 assets 目录下的资源文件
        public final Response serveAsset(String fileName, String mimeType) {
            InputStream inputStream;
            try {
                // The name is relative to the APK's assets folder. Any open failure, usually a
                // missing asset, becomes a 404.
                inputStream = context.getAssets().open(fileName);
            } catch (IOException e) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not Found");
            }
            return newChunkedResponse(Response.Status.OK, mimeType, inputStream);
        }

        // 处理 /list 请求
        private Response resolveListRequest(IHTTPSession session, Map<String, String> parms) {
            // A missing path lists root. A requested directory that does not exist, including root
            // on first use, is created, so a new path returns an empty array.
            String directoryPath = parms.get("path") != null ? parms.get("path") : "";
            File root = new File(context.getFilesDir(), "videos");

            File directory = new File(root, directoryPath);

            if (!isWithinRoot(root, directory)) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "Invalid path");
            }
            if (!directory.exists()) {
                directory.mkdirs();
            }
            if (!directory.isDirectory()) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "Directory not found");
            }

            File[] files = directory.listFiles();

            if (files == null) {
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Error reading directory");
            }

            // 文件夹排在前面，其余按名称排序
            Arrays.sort(files, (first, second) -> {
                if (first.isDirectory() != second.isDirectory()) {
                    return first.isDirectory() ? -1 : 1;
                }
                return first.getName().compareToIgnoreCase(second.getName());
            });

            JSONArray fileList = new JSONArray();
            for (File file : files) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("name", file.getName());
                    // Root's absolute prefix is cut off, so root/sub/a.mp4 becomes /sub/a.mp4 with
                    // its leading separator, the same form the other handlers accept as path.
                    jsonObject.put("path", file.getAbsolutePath().substring(root.getAbsolutePath().length()));
                    // Folder sizes come from a full recursive walk on every listing. An entry
                    // whose put throws is left out, and the rest of the listing is still returned.
                    jsonObject.put("size", file.isDirectory() ? FileServer.getDirectorySize(file) : file.length());
                    jsonObject.put("type", file.isDirectory() ? "folder" : "file");
                    fileList.put(jsonObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return newFixedLengthResponse(Response.Status.OK, "application/json", fileList.toString());
        }

        private Response resolveDeleteRequest(IHTTPSession session) {
            Response response;
            try {
                Map<String, String> bodyFiles = new HashMap<>();
                // The body is parsed first so that a path sent as a form field is merged into
                // getParms() along with the query parameters.
                session.parseBody(bodyFiles);
                Map<String, String> parms = session.getParms();
                String relativePath = parms.get("path");

                if (relativePath == null || relativePath.isEmpty()) {
                    return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "Missing path");
                }

                File root = new File(context.getFilesDir(), "videos");
                File targetFile = new File(root, relativePath);  // 计算文件或目录的完整路径

                if (!isWithinRoot(root, targetFile)) {
                    return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "Invalid path");
                }

                if (!targetFile.exists()) {
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "File or directory not found");
                }

                // 如果是目录，检查是否为空
                if (targetFile.isDirectory() && targetFile.list().length > 0) {
                    return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "Directory not empty");
                }

                // 尝试删除
                if (targetFile.delete()) {
                    JSONObject result = new JSONObject();
                    try {
                        result.put("message", "Delete success");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    response = newFixedLengthResponse(Response.Status.OK, "application/json", result.toString());
                } else {
                    response = newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Failed to delete file or directory");
                }
            } catch (IOException | ResponseException e) {
                e.printStackTrace();
                response = newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Server Error");
            } catch (Exception e) {
                e.printStackTrace();
                response = newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Unexpected Error");
            }
            return response;
        }

        private Response resolveMoveRequest(IHTTPSession session) {
            Response response;
            try {
                Map<String, String> bodyFiles = new HashMap<>();
                // Parsed first for the same reason as in delete: oldPath and newPath may arrive as
                // form fields.
                session.parseBody(bodyFiles);

                Map<String, String> parms = session.getParms();
                String oldPath = parms.get("oldPath");
                String newPath = parms.get("newPath");

                if (oldPath == null || newPath == null || oldPath.isEmpty() || newPath.isEmpty()) {
                    return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "Missing oldPath or newPath");
                }

                File root = new File(context.getFilesDir(), "videos");
                File oldFile = new File(root, oldPath);  // 计算老文件的完整路径
                // newPath is resolved against oldFile's parent, so it names the target relative to
                // the same folder. oldPath /a/clip.mp4 with newPath new.mp4 gives /a/new.mp4, and
                // ../b/clip.mp4 moves the file into /b if the canonical result stays under root.
                File newFile = new File(oldFile.getParent(), newPath);  // 计算新文件的完整路径

                if (!isWithinRoot(root, oldFile) || !isWithinRoot(root, newFile)) {
                    return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "Invalid path");
                }

                // 检查新文件是否已存在，防止覆盖
                if (newFile.exists()) {
                    response = newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "File already exists at newPath");
                } else if (oldFile.renameTo(newFile)) {
                    JSONObject result = new JSONObject();
                    try {
                        result.put("message", "Move success");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    response = newFixedLengthResponse(Response.Status.OK, "application/json", result.toString());
                } else {
                    response = newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Failed to move file or directory");
                }
            } catch (IOException | ResponseException e) {
                e.printStackTrace();
                response = newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Server Error");
            } catch (Exception e) {
                e.printStackTrace();
                response = newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Unexpected Error");
            }
            return response;
        }

        // 计算目录大小的方法，使用递归实现
        public static long getDirectorySize(File directory) {
            long size = 0;
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        size += file.length(); // 累加文件大小
                    } else {
                        size += getDirectorySize(file); // 递归计算子目录大小
                    }
                }
            }
            return size;
        }

    }

}
