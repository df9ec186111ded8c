/*
 * Wraps the app's HTTP uploads and downloads behind one shared instance. Each public method runs a
 * matching AsyncTask with execute().get(), which blocks the caller until the background request
 * finishes. If that result is null or empty, the method runs the same work once more by calling
 * doInBackground directly on the calling thread; PlayList reverses this order. The tasks are inner
 * classes of the single instance, so they share its string field, the static HttpClient with its
 * timeout settings, and the static requestBody and uploadFields that carry request data into
 * PostBytesTask and FileUploadTask.
 */
package com.misanix.family.utils;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 上传下载公共类
 */
public class MyHttp extends Thread {
    private static final String TAG = "MyHttp";
    private PostBytesTask postBytesTask;
    private PictureDownloadTask pictureDownloadTask;
    private static Map<String, String> uploadFields;
    private FileUploadTask fileUploadTask;
    private PlayListTask playListTask;
    private VideoOpenTimeTask videoOpenTimeTask;
    private PostTask postTask;
    private WelcomeDataTask welcomeDataTask;
    private VoiceDownloadTask voiceDownloadTask;
    /**
     * Result holder written by PostTask, PostBytesTask, FileUploadTask, PlayListTask,
     * VideoOpenTimeTask and WelcomeDataTask; each resets it to null before its request, and tasks
     * running at the same time on different threads all write this one field.
     */
    private String string;
    private static byte[] requestBody;
    /**
     * One DefaultHttpClient shared by every task that uses Apache HTTP; FileUploadTask and
     * WelcomeDataTask change its timeouts, and the new values stay for all later requests,
     * including PlayListTask and VideoOpenTimeTask, which set none.
     */
    static HttpClient client;

    public interface onListener {
        void onSuccess(String string);
    }

    /**
     * The task instances kept here are used only for direct doInBackground calls as the fallback
     * and are never executed; each execute uses a new instance because an AsyncTask can be
     * executed only once.
     */
    public MyHttp() {
        client = new DefaultHttpClient();
        postBytesTask = new PostBytesTask();
        pictureDownloadTask = new PictureDownloadTask();
        fileUploadTask = new FileUploadTask();
        playListTask = new PlayListTask();
        videoOpenTimeTask = new VideoOpenTimeTask();
        postTask = new PostTask();
        welcomeDataTask = new WelcomeDataTask();
        voiceDownloadTask = new VoiceDownloadTask();
        start();
    }

    //单例模式
    private static class LazyHolder {
        /**
         * The holder class is loaded on the first getInstance call, so the instance and its
         * HttpClient are created then and only once.
         */
        private static final MyHttp utils = new MyHttp();
    }

    public static MyHttp getInstance() {
        return LazyHolder.utils;
    }


    /**
     * connection 请求，返回响应文本
     */
    public String URLConnectionGet(String path) throws ExecutionException, InterruptedException {
        // Example: a reply with an empty body, or a request that throws, gives "", so the POST is
        // sent a second time on the calling thread.
        String result = new PostTask().execute(path).get();
        if (result == null || result.isEmpty()) {
            result = postTask.doInBackground(path);
        }
        return result;
    }


    /**
     * connection post 传输流
     */
    public synchronized String URLConnectionPostByte(String path, byte[] body) throws ExecutionException, InterruptedException {
        // The body reaches postBytesTask only through the static requestBody field, so it must be
        // set before execute.
        requestBody = null;
        requestBody = body;
        // Both this method and FileParameterPost are synchronized on the singleton, so while one
        // waits in get() no other synchronized call can replace the static request data.
        String result = new PostBytesTask().execute(path).get();
        if (result == null || result.isEmpty()) {
            result = postBytesTask.doInBackground(path);
        }
        return result;
    }


    /**
     * 网络图片下载加载 保存到本地并返回存储路径
     */
    public String PictureDownload(String path, String imageName) throws ExecutionException, InterruptedException {
        String[] url = path.split("\\?");
        // A failure during download gives "加载失败", which is not empty and is returned without a
        // retry; only a non-200 reply, which leaves "", triggers the second attempt.
        String result = new PictureDownloadTask().execute(url[0], imageName).get();
        if (result == null || result.isEmpty()) {
            result = pictureDownloadTask.doInBackground(url[0], imageName);
        }
        return result;
    }

    /**
     * 文件上传 参数 + 视频上传
     */
    public synchronized String FileParameterPost(String path, String filePath, Map<String, String> params) throws ExecutionException, InterruptedException {
        // The form fields reach fileUploadTask only through the static uploadFields field. A null
        // map makes fileUploadTask throw, and the caller gets "上传失败".
        uploadFields = null;
        uploadFields = params;
        // A non-200 reply leaves null and triggers the retry; an exception gives "上传失败", which is
        // returned as is.
        String result = new FileUploadTask().execute(path, filePath).get();
        if (result == null || result.isEmpty()) {
            result = fileUploadTask.doInBackground(path, filePath);
        }
        return result;
    }


    public String PlayList(String url,String token, String studentId) throws ExecutionException, InterruptedException {
        // Here the first attempt runs doInBackground on the calling thread, and the AsyncTask is
        // the fallback, used only when that attempt returns null after a non-200 reply or an
        // exception; an empty body is returned as is.
        String result = playListTask.doInBackground(url,token, studentId);
        if (result == null) {
            return new PlayListTask().execute(url,token, studentId).get();
        }
        return result;
    }

    public String VideoOpenTime(String url)throws ExecutionException,InterruptedException {
        // A null result, from a non-200 reply or an exception, triggers the retry.
        String result = new VideoOpenTimeTask().execute(url).get();
        if (result == null || result.isEmpty()) {
            result = videoOpenTimeTask.doInBackground(url);
        }
        return result;
    }
    /**
     * 录音文件下载
     */
    public String DownloadVoice(String url,String voiceName)throws ExecutionException,InterruptedException{
        // Retries only on "", which the task returns for a non-200 reply; "加载失败" is returned as
        // is.
        String result = new VoiceDownloadTask().execute(url,voiceName).get();
        if (result == null || result.isEmpty()) {
            result = voiceDownloadTask.doInBackground(url,voiceName);
        }
        return result;
    }
    /**
     * 欢迎语下载
     * */
    public String welcomeData(String url,String token)throws ExecutionException,InterruptedException{
        // Null comes from a non-200 reply or an exception in WelcomeDataTask and leads to one more
        // attempt on the calling thread.
        String result = new WelcomeDataTask().execute(url,token).get();
        if (result==null||result.isEmpty()){
            result = welcomeDataTask.doInBackground(url,token);
        }
        return result;
    }

    //connection 请求
    class PostTask extends AsyncTask<String, String, String> {

        /**
         * Sends a POST with no body and joins the response lines without their line breaks; on any
         * exception it logs and returns what was read so far, so the result is never null.
         */
        @Override
        protected String doInBackground(String... params) {
            string = null;
            StringBuffer str = new StringBuffer();
            try {
                URL url = new URL(params[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setReadTimeout(3000);
                connection.setConnectTimeout(5000);
                connection.setRequestProperty("Content-type", "text/html");
                connection.setRequestProperty("Accept-Charset", "utf-8");
                connection.setRequestProperty("contentType", "utf-8");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.connect();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                while ((string = reader.readLine()) != null) {
                    string = new String(string.getBytes(), "utf-8");
                    str.append(string);
                }
                reader.close();
                connection.disconnect();
            } catch (Exception e) {
                Log.i(TAG, e.toString());
                e.printStackTrace();
            }
            return str.toString();

        }
    }

    //connection post 传输流
    class PostBytesTask extends AsyncTask<String, String, String> {

        /**
         * Sends requestBody as the whole POST body and joins the response lines without line
         * breaks; any exception returns "", which makes URLConnectionPostByte try once more.
         */
        @Override
        protected String doInBackground(String... params) {

            StringBuffer str = new StringBuffer();
            string = null;
            String s1 = "";
            try {
                URL url = new URL(params[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setReadTimeout(3000);
                connection.setConnectTimeout(5000);
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-type", "jpg");
                // getOutputStream already opens the connection and the body is written here, so
                // the later connect() call has no further effect.
                DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                out.write(requestBody);
                connection.connect();
                out.flush();
                out.close();
                BufferedReader reader2 = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                while ((string = reader2.readLine()) != null) {
                    string = new String(string.getBytes(), "utf-8");
                    str.append(string);
                }
                reader2.close();
                connection.disconnect();
            } catch (Exception e) {
                return s1;
            }
            s1 = str.toString();
            return s1;
        }
    }

    class PictureDownloadTask extends AsyncTask<String, String, String> {

        /**
         * Downloads with GET into a fixed folder under external storage, naming the file params[1]
         * + ".jpg" and overwriting any file of that name; the folder is created if missing.
         */
        @Override
        protected String doInBackground(String... params) {
            // Stays "" when the reply is not 200, the case that PictureDownload retries.
            String s = new String();
            try {
                String path = "";
                FileOutputStream fos = null;
                InputStream is = null;
                path = Environment.getExternalStorageDirectory() + "/DDWX/.nomedia";
                URL url = new URL(params[0]);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(10000);
                conn.setRequestMethod("GET");
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    File file_path = new File(path);
                    if (!file_path.exists()) {
                        new File(path).mkdirs();
                    }
                    String file_name = params[1] + ".jpg";
                    is = conn.getInputStream();
                    File file = new File(file_path, file_name);
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    fos = new FileOutputStream(file);
                    // Copies the body in 10 KB chunks until read returns -1.
                    byte[] buffer = new byte[1024 * 10];
                    int length = 0;
                    while ((length = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, length);
                    }
                    fos.flush();
                    s = file.getAbsolutePath();
                }
                if (is != null) {
                    is.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                return "加载失败".toString();
            }
            return s.toString();
        }
    }

    class FileUploadTask extends AsyncTask<String, String, String> {

        /**
         * Builds a multipart body with the file under the part name "video" and each uploadFields
         * entry as a text/plain UTF-8 part, then returns the body of a 200 reply and null for any
         * other status.
         */
        @Override
        protected String doInBackground(String... params) {

            try {
                string = null;
                HttpPost httpPost = new HttpPost(params[0]);
                MultipartEntityBuilder entity = MultipartEntityBuilder.create();
                File file = new File(params[1]);
                if (file != null) {
                    entity.addBinaryBody("video", file);
                }
                Set<String> set = uploadFields.keySet();
                for (String key : set) {
                    entity.addPart(key, new StringBody(uploadFields.get(key), ContentType.create("text/plain", Consts.UTF_8)));
                }
                // These 60 s timeouts are set on the shared client and stay in force for later
                // requests until WelcomeDataTask sets 10 s.
                client.getParams().setParameter("http.connection.timeout", 60 * 1000);
                client.getParams().setParameter("http.socket.timeout", 60 * 1000);
                httpPost.setEntity(entity.build());
                HttpResponse response = client.execute(httpPost);
                StatusLine line = response.getStatusLine();
                if (line.getStatusCode() == HttpStatus.SC_OK) {
                    HttpEntity entity_ = response.getEntity();
                    string = EntityUtils.toString(entity_);
                }
            } catch (Exception e) {
                e.printStackTrace();
                string = "上传失败";
            }
            return string;
        }
    }

    class PlayListTask extends AsyncTask<String, String, String> {

        /**
         * Posts token and studentId as a URL-encoded form; returns the body on 200, and null for
         * any other status or an exception.
         */
        @Override
        protected String doInBackground(String... params) {
            string = null;
            try {
                HttpPost httpPost = new HttpPost(params[0]);
                List<NameValuePair> list = new ArrayList<NameValuePair>();
                list.add(new BasicNameValuePair("token", params[1]));
                list.add(new BasicNameValuePair("studentId", params[2]));
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(list);
                httpPost.setEntity(entity);
                HttpResponse response = client.execute(httpPost);
                StatusLine line = response.getStatusLine();
                if (line.getStatusCode() == HttpStatus.SC_OK) {
                    HttpEntity entity_ = response.getEntity();
                    string = EntityUtils.toString(entity_);
                }
                Log.i(TAG, "Tsak5=" + string);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                e.printStackTrace();
            }
            return string;
        }
    }

    class VideoOpenTimeTask extends AsyncTask<String, String, String> {

        /**
         * Sends a POST with no body; the result is null unless the reply is 200.
         */
        @Override
        protected String doInBackground(String... params) {
            string = null;
            try {
                HttpPost post = new HttpPost(params[0]);
                HttpResponse response = client.execute(post);
                StatusLine line = response.getStatusLine();
                if (line.getStatusCode() == HttpStatus.SC_OK) {
                    HttpEntity entity_ = response.getEntity();
                    string = EntityUtils.toString(entity_);
                }
                return string;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return string;
        }
    }

    //录音文件下载 返回存储路径
    class VoiceDownloadTask extends AsyncTask<String,String,String>{

        /**
         * Saves the recording as strings[1] + ".amr" in the same folder as the pictures. If that
         * file already exists, its path is returned without reading the body, though the request
         * has still been sent. A non-200 reply returns "".
         */
        @Override
        protected String doInBackground(String... strings) {
            StringBuilder str = new StringBuilder();
            FileOutputStream fos = null;
            InputStream in = null;
            try {
                String path_voice = Environment.getExternalStorageDirectory() + "/DDWX/.nomedia";
                URL url = new URL(strings[0]);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5 * 1000);
                conn.setRequestMethod("GET");
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    File file_path = new File(path_voice);
                    if (!file_path.exists()) {
                        new File(path_voice).mkdirs();
                    }
                    String file_name = strings[1] + ".amr";
                    in = conn.getInputStream();
                    File file = new File(file_path, file_name);
                    if (file.exists()) {
                        str.append(file.getAbsolutePath());
                        return str.toString();
                    } else {
                        file.createNewFile();
                    }
                    fos = new FileOutputStream(file);
                    int length = 0;
                    byte[] bytes = new byte[1024];
                    length = in.read(bytes);
                    while (length!=-1){
                        fos.write(bytes,0,length);
                        length = in.read(bytes);
                    }
                    fos.flush();
                    str.append(file.getAbsolutePath());
                }
            } catch (Exception e) {
                // The path is appended only after the copy ends, so a failure returns exactly
                // "加载失败".
                str.append("加载失败");
                e.printStackTrace();
            }finally {
                try {
                    if (in!=null){
                        in.close();
                    }
                    if (fos!=null){
                        fos.close();
                    }
                } catch (Exception e2){
                    e2.printStackTrace();
                }
            }
            return str.toString();
        }
    }

    class WelcomeDataTask extends AsyncTask<String,String,String>{
        /**
         * Posts the token as a multipart part and returns the body on 200, null otherwise.
         */
        @Override
        protected String doInBackground(String... strings) {
            string = null;
            try {
                HttpPost httpPost = new HttpPost(strings[0]);
                MultipartEntityBuilder entity = MultipartEntityBuilder.create();
                entity.addPart("token",new StringBody(strings[1]) );
                // Overwrites the shared client's timeouts with 10 s; the next upload sets them
                // back to 60 s.
                client.getParams().setParameter("http.connection.timeout",10*1000);
                client.getParams().setParameter("http.socket.timeout",10*1000);
                httpPost.setEntity(entity.build());
                HttpResponse response = client.execute(httpPost);
                StatusLine line = response.getStatusLine();
                if (line.getStatusCode()==HttpStatus.SC_OK){
                    HttpEntity entity_ = response.getEntity();
                    string = EntityUtils.toString(entity_);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            return string;
        }
    }
}
