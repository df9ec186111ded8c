/*
 * Wraps blocking HTTP calls. Each request method builds a new AsyncTask, starts it and waits on
 * get(), so the caller's thread is held until the network work ends and then receives the task's
 * string. Requests go through either HttpURLConnection or the Apache HttpClient, and downloads are
 * written under DDWX/.nomedia on external storage. Byte bodies and form maps are not passed as
 * task parameters: synchronized static methods first store them in the static fields postBytes,
 * uploadFields or formFields, and the tasks read them from there. Failure shows up as null, an
 * empty string, "0", or the literal markers "加载失败" and "上传失败", depending on the task.
 */
package com.misanix.family.utils;

import android.os.AsyncTask;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

@SuppressWarnings("deprecation")
public class HttpUtils {

    private static final String TAG = "HttpUtils";
    private PostTask postTask;
    private PostBytesTask postBytesTask;
    private PictureDownloadTask pictureDownloadTask;
    private FileUploadTask fileUploadTask;
    private PlayListTask playListTask;
    private VideoOpenTimeTask videoOpenTimeTask;
    /**
     * Shared Apache client with no timeouts set. Only VideoOpenTimeTask uses it; the other
     * HttpClient tasks create a fresh client on each call.
     */
    static HttpClient client = new DefaultHttpClient();

    /**
     * Holder idiom: the JVM creates the single instance the first time getInstance touches this
     * class, and class initialization runs only once, even across threads.
     */
    private static class LazyHolder {
        private static final HttpUtils utils = new HttpUtils();
    }

    /**
     * Builds one of each task type. The constructor is public, so further HttpUtils objects, each
     * with its own set of tasks, can be created besides the shared one.
     */
    public HttpUtils() {
        postBytesTask = new PostBytesTask();
        pictureDownloadTask = new PictureDownloadTask();
        fileUploadTask = new FileUploadTask();
        playListTask = new PlayListTask();
        videoOpenTimeTask = new VideoOpenTimeTask();
        postTask = new PostTask();
    }

    public static HttpUtils getInstance() {
        return LazyHolder.utils;
    }


    /**
     * Returns the response body from PostTask. The result is null only if waiting on the task
     * throws; an error inside the task returns whatever text was read before it, often an empty
     * string.
     */
    public static String URLConnectionPost(String path) {
        PostTask task = new PostTask();
        String str = null;
        try {
            str = task.execute(path).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Returns the server's Date header as milliseconds since the epoch, in text form.
     * URLConnection.getDate gives 0 when the header is absent, and any exception also leaves time
     * at 0, so "0" means no usable time.
     */
    public static String netWork_time() {
        NetworkTimeTask task = new NetworkTimeTask();
        String str = null;
        try {
            str = task.execute().get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }


    static class NetworkTimeTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            URL url;
            long time = 0;
            try {
                // A public web site is used only as a clock source; the page body is never read.
                url = new URL("http://www.baidu.com");
                URLConnection urlConnection = url.openConnection();
                urlConnection.connect();
                time = urlConnection.getDate();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return String.valueOf(time);
        }
    }

    /**
     * Sends a POST with no body to the URL in params[0] and returns the response text with its
     * line breaks removed.
     */
    static class PostTask extends AsyncTask<String, String, String> {
        String lines;

        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection connection;
            StringBuffer buffer = new StringBuffer();
            try {
                URL url = new URL(params[0]);
                connection = (HttpURLConnection) url.openConnection();
                // Limits are 3 s for reading and 5 s for connecting. A timeout lands in the catch,
                // and the task returns what was buffered so far.
                connection.setReadTimeout(3000);
                connection.setConnectTimeout(5000);
                connection.setRequestProperty("Content-type",
                        "text/html");
                connection.setRequestProperty("Accept-Charset",
                        "utf-8");
                connection.setRequestProperty("contentType",
                        "utf-8");
                connection.setDoInput(true);
                connection.setDoOutput(true);

                connection.setRequestMethod("POST");
                connection.connect();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));

                while ((lines = reader.readLine()) != null) {
                    // Encodes the line with the platform default charset and decodes it as UTF-8,
                    // which changes nothing when the default is UTF-8. readLine drops line
                    // terminators and none are added back, so a body of "a\nb" comes back as "ab".
                    lines = new String(lines.getBytes(), "utf-8");
                    buffer.append(lines);
                }
                reader.close();
                connection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();

            }
            return buffer.toString();
        }

    }

    public static String PictureDownload(String path, String imageName) {
        PictureDownloadTask pictureDownloadTask = new PictureDownloadTask();
        String str = null;
        try {
            String[] strs = path.split("\\?");
            str = pictureDownloadTask.execute(strs[0], imageName).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Resolves name inside dir and rejects any name whose canonical path leaves it, e.g. "../x"
     * under /s/DDWX/.nomedia resolves to /s/DDWX/x and throws. The separator appended to base
     * stops a sibling such as /s/DDWX/.nomediaX from passing the prefix check.
     */
    private static File fileInDir(File dir, String name) throws IOException {
        File file = new File(dir, name);
        String base = dir.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(base)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    /**
     * Posts the bytes held in the static postBytes as the request body. Any exception, including a
     * read timeout, returns an empty string rather than null.
     */
    static class PostBytesTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            StringBuffer buffer = new StringBuffer();
            URL url;
            String lines = "";
            try {
                url = new URL(params[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                connection
                        .setReadTimeout(3000);
                connection.setConnectTimeout(5000);
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection
                        .setRequestMethod("POST");
                connection.setRequestProperty("Content-type", "jpg");
                // getOutputStream opens the connection itself, so the later connect() call has no
                // further effect. The whole body is written before the response is read.
                DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
                dos.write(postBytes);
                connection.connect();
                dos.flush();
                dos.close();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                while ((lines = reader.readLine()) != null) {
                    lines = new String(lines.getBytes(), "utf-8");
                    buffer.append(lines);
                }
                reader.close();
                connection.disconnect();
            } catch (Exception e) {
                return "";
            }
            return buffer.toString();
        }

    }

    /**
     * Hand-off slot written by URLConnectionPostByte; PostBytesTask reads the body from here
     * rather than from a task parameter.
     */
    private static byte[] postBytes = null;

    /**
     * Static synchronized, so it locks HttpUtils.class and holds that lock while waiting on get().
     * During a normal upload, a second caller therefore waits instead of replacing postBytes. The
     * same lock also makes it wait on FileParameterPost and TokenTooLong.
     */
    public static synchronized String URLConnectionPostByte(String path, byte[] postByte) {
        postBytes = null;
        postBytes = postByte;
        PostBytesTask task = new PostBytesTask();
        String str = null;
        try {
            str = task.execute(path).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }


    /**
     * Downloads params[0] into <external storage>/DDWX/.nomedia/<params[1]>.jpg and returns the
     * file's absolute path. A non-200 reply returns "", and any exception returns "加载失败".
     */
    static class PictureDownloadTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection conn;
            InputStream is = null;
            FileOutputStream fos = null;
            String name = "";
            String str = "";
            try {
                String path = Environment.getExternalStorageDirectory() + "/DDWX/.nomedia";
                URL url = new URL(params[0]);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestMethod("GET");
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    File dir = new File(path);
                    if (!dir.exists()) {
                        // mkdirs also creates missing parent folders. Its result is not checked,
                        // so a failure appears only later, when the file is opened.
                        new File(path).mkdirs();
                    }
                    // E.g. params[1] "abc" gives abc.jpg. fileInDir throws for a name that climbs
                    // out of dir, and the catch turns that into "加载失败".
                    name = params[1] + ".jpg";
                    File file = fileInDir(dir, name);
                    is = conn.getInputStream();
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    // An existing file is truncated and overwritten, unlike in VoiceDownloadTask,
                    // which keeps an existing file.
                    fos = new FileOutputStream(file);
                    int len = -1;
                    // Uses a 10 KB copy buffer; each pass writes only the len bytes that read
                    // actually filled.
                    byte[] data = new byte[10 * 1024];
                    while ((len = is.read(data)) != -1) {
                        fos.write(data, 0, len);
                    }
                    fos.flush();

                    str = file.getAbsolutePath();

                }
                if (is != null) {
                    is.close();
                }
                if (fos != null) {
                    fos.close();
                }

            } catch (Exception e) {
                str = "加载失败";
            }
            return str.toString();
        }

    }

    /**
     * Unlike PictureDownload, this passes the URL through with any query string intact; the second
     * argument names the saved .amr file.
     */
    public static String DownloadVoice(String voice_url, String imageName) {
        String str = null;
        VoiceDownloadTask voiceDownloadTask = new VoiceDownloadTask();
        try {
            str = voiceDownloadTask.execute(voice_url, imageName).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }


    /**
     * Same layout as PictureDownloadTask, but saves <params[1]>.amr and acts as a cache. If the
     * file already exists, it returns that path without copying the body, though the GET and its
     * 200 check still run first.
     */
    static class VoiceDownloadTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection conn;
            InputStream is = null;
            FileOutputStream fos = null;
            String name = "";
            String str = new String();
            try {
                String path = Environment.getExternalStorageDirectory() + "/DDWX/.nomedia";
                URL url = new URL(params[0]);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setRequestMethod("GET");
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    File dir = new File(path);
                    if (!dir.exists()) {
                        new File(path).mkdirs();
                    }
                    name = params[1] + ".amr";
                    File file = fileInDir(dir, name);
                    is = conn.getInputStream();
                    if (!file.exists()) {
                        file.createNewFile();
                        fos = new FileOutputStream(file);
                        int len = -1;
                        byte[] data = new byte[1024];
                        while ((len = is.read(data)) != -1) {
                            fos.write(data, 0, len);
                        }
                        fos.flush();
                        str = file.getAbsolutePath();
                    } else {
                        str = file.getAbsolutePath();
                    }
                }
            } catch (Exception e) {
                str = "加载失败";
                e.printStackTrace();
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return str.toString();
        }
    }


    /**
     * Uploads the local file at videoURL as the multipart part "video", with params sent as text
     * parts. params travel through the static uploadFields, so this method shares the class lock
     * with the other two hand-off methods.
     */
    public static synchronized String FileParameterPost(String pathAddress, String videoURL,
                                           Map<String, String> params) {
        uploadFields = null;
        uploadFields = params;
        FileUploadTask fileUploadTask = new FileUploadTask();
        String str = null;
        try {
            str = fileUploadTask.execute(pathAddress, videoURL).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Read only by FileUploadTask. A null map makes keySet throw inside the task, which then
     * returns "上传失败".
     */
    private static Map<String, String> uploadFields = null;

    static class FileUploadTask extends AsyncTask<String, String, String> {

        /**
         * Each call uses a fresh task, so this stays null unless the status is 200 or an exception
         * sets the failure marker. A non-200 reply therefore comes back as null.
         */
        private String result;

        @Override
        protected String doInBackground(String... params) {
            try {
                HttpClient client = new DefaultHttpClient();
                //指定需要上传的地址
                HttpPost post = new HttpPost(params[0]);
                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                File file = new File(params[1]);
                // new never yields null, so this check always passes and the video part is added
                // for any path.
                if (file != null) {
                    builder.addBinaryBody("video", file);
                }
                Set<String> key = uploadFields.keySet();
                for (String string : key) {

                    // Each map entry becomes a text part named by its key; the map's iteration
                    // order sets the order of the parts.
                    builder.addPart(string, new StringBody(uploadFields.get(string)));
                }
                // Sets 60 s limits for connecting and for socket reads. The socket limit applies
                // to each wait for data, not to the whole upload.
                client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 60 * 1000);
                client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60 * 1000);
                post.setEntity(builder.build());
                HttpResponse response = client.execute(post);
                StatusLine statusLine = response.getStatusLine();
                int stateCode = statusLine.getStatusCode();
                if (stateCode == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    result = EntityUtils.toString(entity);
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = "上传失败";
            }
            return result;
        }

    }

    /**
     * Posts token and studentId as a URL-encoded form and returns the body on 200, otherwise null.
     * No timeouts are set, so the client's defaults apply.
     */
    static class PlayListTask extends AsyncTask<String, String, String> {

        private String result;

        @Override
        protected String doInBackground(String... params) {
            try {
                HttpClient client = new DefaultHttpClient();
                //指定需要上传的地址
                HttpPost post = new HttpPost(params[0]);
                List<NameValuePair> list = new ArrayList<NameValuePair>();
                BasicNameValuePair basic = new BasicNameValuePair("token", params[1]);
                list.add(basic);
                BasicNameValuePair basic2 = new BasicNameValuePair("studentId", params[2]);
                list.add(basic2);
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(list);
                post.setEntity(entity);
                HttpResponse response = client.execute(post);
                StatusLine statusLine = response.getStatusLine();
                int stateCode = statusLine.getStatusCode();
                if (stateCode == HttpStatus.SC_OK) {
                    HttpEntity entity2 = response.getEntity();
                    result = EntityUtils.toString(entity2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

    }

    public static String PlayList(String pathAddress, String token, String studentId) {
        PlayListTask playListTask = new PlayListTask();
        String str = null;
        try {
            str = playListTask.execute(pathAddress, token, studentId).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Sends every entry of params as a multipart text part rather than in the URL. The map reaches
     * the task through the static formFields, which is set while the class lock is held.
     */
    public static synchronized String TokenTooLong(String pathAddress, Map<String, String> params) {
        TokenTooLongTask tokenTooLongTask = new TokenTooLongTask();
        String str = null;
        formFields = params;
        try {
            str = tokenTooLongTask.execute(pathAddress).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    static class TokenTooLongTask extends AsyncTask<String, String, String> {

        private String result;

        @Override
        protected String doInBackground(String... params) {
            try {
                HttpClient client = new DefaultHttpClient();
                //指定需要上传的地址
                HttpPost post = new HttpPost(params[0]);
                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                // A null map throws here, and the task returns "上传失败".
                Set<String> key = formFields.keySet();
                for (String string : key) {
                    builder.addPart(string, new StringBody(formFields.get(string)));
                }
                client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 60 * 1000);
                client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60 * 1000);
                post.setEntity(builder.build());
                HttpResponse response = client.execute(post);
                StatusLine statusLine = response.getStatusLine();
                int stateCode = statusLine.getStatusCode();
                if (stateCode == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    result = EntityUtils.toString(entity);
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = "上传失败";
            }
            return result;
        }

    }

    private static Map<String, String> formFields;


    public static String VideoOpenTime(String pathAddress) {
        VideoOpenTimeTask videoOpenTimeTask = new VideoOpenTimeTask();
        String str = null;
        try {
            str = videoOpenTimeTask.execute(pathAddress).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Sends a POST with no body through the shared static client, which has no timeouts. A non-200
     * reply or any exception returns null.
     */
    static final class VideoOpenTimeTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            String str = null;
            try {
                HttpPost httpPost = new HttpPost(params[0]);
                HttpResponse response = client.execute(httpPost);
                StatusLine statusLine = response.getStatusLine();
                int codes = statusLine.getStatusCode();
                if (codes == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    str = EntityUtils.toString(entity);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return str;
        }

    }

    public static String welcomeData(String path, String token) {
        String str = null;
        WelcomeDataTask welcome = new WelcomeDataTask();
        try {
            str = welcome.execute(path, token).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Posts the token as a single multipart text part, with 10 s connect and socket limits.
     * Returns the body on 200, otherwise null.
     */
    static class WelcomeDataTask extends AsyncTask<String, String, String> {

        @SuppressWarnings("deprecation")
        @Override
        protected String doInBackground(String... params) {
            String str = null;
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(params[0]);
                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                builder.addPart("token", new StringBody(params[1]));
                httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10 * 1000);
                httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10 * 1000);
                httpPost.setEntity(builder.build());
                HttpResponse response = httpClient.execute(httpPost);
                StatusLine statusLine = response.getStatusLine();
                int code = statusLine.getStatusCode();
                if (code == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    str = EntityUtils.toString(entity);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return str;
        }
    }
}
