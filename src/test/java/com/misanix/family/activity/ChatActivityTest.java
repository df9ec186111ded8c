package com.misanix.family.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.misanix.family.R;
import com.misanix.family.bean.ShowData;
import com.misanix.family.bean.SocketAccept;
import com.misanix.family.dao.GroupChat;
import com.misanix.family.dao.SingleChat;
import com.misanix.family.dao.SqlitUtils;
import com.misanix.family.model.ChatSendData;
import com.misanix.family.net.Connect;
import com.misanix.family.net.RequestCommond;
import com.misanix.family.net.TcpServices;
import com.misanix.family.utils.DDWXUrl;
import com.misanix.family.utils.GsonUtils;
import com.misanix.family.utils.HttpUtils;
import com.misanix.family.utils.SPUtils;
import com.welmenia.service.IServerHandle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import localserver.LocalServers;

/**
 * The conversation screen as LoginActivity and GroupMemberActivity open it, with the app's user 1001
 * logged in to the local chat server and the teacher 1002 on a second link of her own.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    private Context ctx;
    private Peer teacher;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        LocalServers.start();
        ctx = RuntimeEnvironment.getApplication();
        // As LoginDataPackaging does on login.
        SPUtils.put(ctx, "client", "1001");
        SPUtils.put(ctx, "ChatUserId", "1001");
        SPUtils.put(ctx, "Nick", "王小明妈妈");
        // Earlier tests left messages for 1001 on the server: with one more waiting, the login
        // surely brings a backlog; once it is stored, this test's conversations start empty.
        RequestCommond.login(ctx);   // the peer's frames read prefs through the context a login gave
        teacher = new Peer(1002);
        teacher.chat("11002+0+" + System.nanoTime(), "在吗", "1001", "1", 0, "文字");
        teacher.receipt();
        Connect.getInstance(ctx).loginData(null);
        await(() -> !"".equals(SPUtils.get(ctx, "maxStreamIndex", ""))
                && SqlitUtils.getIntancet().initGroupList(ctx).selects().size() == 1);
        SqlitUtils.getIntancet().initSingleChat(ctx).delete_msg("1002");
        GroupChat.delete_id("2001");
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
        Connect.getInstance(ctx).Destroy();
        SqlitUtils.getIntancet().close();
        teacher.tcp.close(true);
    }

    /** Job 1: a single chat opened from the member list: stored history newest last, then a live message. */
    @Test
    public void singleChatShowsHistoryThenLiveMessages() throws Exception {
        SingleChat store = SqlitUtils.getIntancet().initSingleChat(ctx);
        long t = System.currentTimeMillis() - 600000;
        store.add(row("1002", "h2", t + 1000, "2", "您好老师"));
        store.add(row("1002", "h1", t, "1", "早上好"));
        ChatActivity chat = single();
        assertEquals("李老师", ((android.widget.TextView) chat.findViewById(R.id.opposite_side)).getText().toString());
        assertEquals(View.GONE, chat.findViewById(R.id.chat_member).getVisibility());
        assertEquals("1002", SPUtils.get(ctx, "msg_num_id", ""));
        assertEquals("早上好", ChatActivity.select.get(0).getWord());
        assertEquals("您好老师", ChatActivity.select.get(1).getWord());

        teacher.chat("11002+1+1", "明天带水杯", "1001", "1", 0, "文字");
        await(() -> ChatActivity.select.size() == 3);
        ShowData live = ChatActivity.select.get(2);
        assertEquals("明天带水杯", live.getWord());
        assertEquals("1", live.getSend());
        assertEquals("明天带水杯", text(chat, 2, R.id.accept_right_tv));
    }

    /** Job 1, group: opened as LoginActivity's ChatVC does; members' messages arrive live. */
    @Test
    public void groupChatShowsHistoryThenLiveMessages() throws Exception {
        GroupChat store = SqlitUtils.getIntancet().initGroupChat(ctx);
        ShowData old = new ChatSendData().sendData(System.currentTimeMillis() - 5000, "g1", "2", "1001", null, "2001", "大一班(阳光幼儿园)", null, "大一班", 0);
        old.setWord("周五开家长会");
        store.add(old);
        ChatActivity chat = open(new Intent().putExtra("type", "2").putExtra("id", "2001").putExtra("name", "大一班(阳光幼儿园)")
                .putExtra("className", "大一班").putExtra("ignore", 0));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_member).getVisibility());
        assertEquals("周五开家长会", ChatActivity.select.get(0).getWord());

        teacher.chat("21002+1+2", "收到请回复", "2001", "2", 0, "文字");
        await(() -> ChatActivity.select.size() == 2);
        assertEquals("李老师", ChatActivity.select.get(1).getAuthorNick());
        assertEquals("收到请回复", text(chat, 1, R.id.accept_right_tv));
    }

    /** Job 2: text with small emoji and a sticker reach the teacher and show as sent. */
    @Test
    public void textAndStickerReachTheOtherUser() throws Exception {
        ChatActivity chat = single();
        chat.findViewById(R.id.chat_face).performClick();
        idle();
        chat.findViewById(R.id.chat_function).findViewById(R.id.view_iv3).performClick();
        assertEquals("[牙牙大笑]", teacher.message().getEmotion());

        EditText input = chat.findViewById(R.id.chat_import);
        input.setText("早上好😀");
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_send).getVisibility());
        chat.findViewById(R.id.chat_send).performClick();
        assertEquals("早上好😀", teacher.message().getWord());
        await(() -> ChatActivity.select.size() == 2 && ChatActivity.select.get(1).Success() == 0);
        assertEquals(View.VISIBLE, row(chat, 0).findViewById(R.id.chat_left_gif).getVisibility());
        assertEquals(View.GONE, row(chat, 1).findViewById(R.id.chat_left_anew).getVisibility());
        // Both are in the store for the next time the chat opens.
        assertEquals(2, SqlitUtils.getIntancet().initSingleChat(ctx).select("1002", 0, 20).size());
    }

    /** Job 2: pictures chosen in the picker are uploaded and sent; a failed upload shows a working resend. */
    @Test
    public void picturesFromThePickerAndResend() throws Exception {
        File jpg = file("a.jpg", new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        Media.paths = new String[]{jpg.getPath(), file("b.jpg", new byte[]{(byte) 0xFF, (byte) 0xD8, 4}).getPath()};
        Robolectric.setupContentProvider(Media.class, "media");
        SqlitUtils.getIntancet().initSingleChat(ctx).add(row("1002", "h1", System.currentTimeMillis() - 9000, "1", "发张照片"));
        ChatActivity chat = single();
        chat.findViewById(R.id.function).performClick();
        idle();
        chat.findViewById(R.id.icon_chat_pic).performClick();
        Intent next = shadowOf(chat).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<PhotoActivity> picker = Robolectric.buildActivity(PhotoActivity.class, next).setup();
        GridView grid = picker.get().findViewById(R.id.photo_gv);
        grid.measure(1000, 1000);
        grid.layout(0, 0, 1000, 1000);
        grid.getChildAt(0).findViewById(R.id.photo_ch).performClick();
        assertEquals("发送(1/9)", picker.get().photo_send.getText().toString());
        // The image server is down for this upload.
        String server = DDWXUrl.uploading_icon;
        DDWXUrl.uploading_icon = "http://127.0.0.1:1/";
        picker.get().photo_send.performClick();
        assertTrue(picker.get().isFinishing());
        await(() -> ChatActivity.select.size() == 2 && ChatActivity.select.get(1).Success() == 1);
        View resend = row(chat, 1).findViewById(R.id.chat_left_anew);
        assertEquals(View.VISIBLE, resend.getVisibility());

        DDWXUrl.uploading_icon = server;
        resend.performClick();
        String url = teacher.message().getPicture();
        assertTrue(url.startsWith(server));
        assertArrayEquals(Files.readAllBytes(jpg.toPath()), Files.readAllBytes(Paths.get(HttpUtils.PictureDownload(url, "check"))));
    }

    /** Jobs 2 and 3: a recorded voice whose upload failed is resent to the teacher; her voice plays and is marked heard. */
    @Test
    public void voiceIsSentAndAReceivedOnePlays() throws Exception {
        ChatActivity chat = single();
        chat.findViewById(R.id.voice).performClick();
        View button = chat.findViewById(R.id.voice_but);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.performLongClick();
        idle();
        Thread.sleep(2500);
        idle();
        android.app.Dialog recording = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(recording.isShowing());
        // What the microphone would have written.
        File recorded = new File(com.torsanix.view.Audiomanager.getInstance().getCurPath());
        Files.write(recorded.toPath(), new byte[]{'#', '!', 'A', 'M', 'R', 10, 7});
        // The file server is down for this upload.
        String fdfs = DDWXUrl.uploading_vodia;
        DDWXUrl.uploading_vodia = "http://127.0.0.1:1/up?";
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertTrue(!recording.isShowing());
        await(() -> ChatActivity.select.size() == 1 && ChatActivity.select.get(0).Success() == 1);
        View resend = row(chat, 0).findViewById(R.id.chat_left_anew);
        assertEquals(View.VISIBLE, resend.getVisibility());
        DDWXUrl.uploading_vodia = fdfs;
        resend.performClick();
        SocketAccept.Result.Streams.Data.MessageChat got = teacher.message();
        // Whole seconds held, as the bubble shows them.
        assertTrue(Integer.parseInt(got.getVoiceDuration()) >= 1);
        assertEquals(Integer.parseInt(got.getVoiceDuration()), ChatActivity.select.get(0).getVoiceDurationn());
        assertTrue(got.getVoice().contains("\"code\":\"1\""));

        // The teacher answers with the voice she received.
        teacher.chat("11002+2+1", got.getVoice(), "1001", "1", 3, "语音");
        await(() -> ChatActivity.select.size() == 2 && ChatActivity.select.get(1).getVoice() != null);
        String path = ChatActivity.select.get(1).getVoice();
        assertArrayEquals(new byte[]{'#', '!', 'A', 'M', 'R', 10, 7}, Files.readAllBytes(Paths.get(path)));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(300, 0));
        View bubble = row(chat, 1);
        assertEquals(View.VISIBLE, bubble.findViewById(R.id.is_ring).getVisibility());
        bubble.findViewById(R.id.recorder_right_length).performClick();
        SystemClock.sleep(400);
        idle();
        assertEquals(1, ChatActivity.select.get(1).getV_IsRead());
        assertEquals(View.INVISIBLE, row(chat, 1).findViewById(R.id.is_ring).getVisibility());

        // A voice whose download had failed is fetched again when its row shows.
        ShowData failed = row("1002", "v9", System.currentTimeMillis(), "1", null);
        failed.setVoice("加载失败");
        failed.setVideoUrl(got.getVoice());
        SqlitUtils.getIntancet().initSingleChat(ctx).add(failed);
        opened.remove(0).pause().stop().destroy();
        chat = single();
        int last = ChatActivity.select.size() - 1;
        row(chat, last);
        assertArrayEquals(new byte[]{'#', '!', 'A', 'M', 'R', 10, 7}, Files.readAllBytes(Paths.get(ChatActivity.select.get(last).getVoice())));
    }

    /** Job 3: a picture opens full screen at its place and is exported. */
    @Test
    public void pictureOpensInZoomAndExports() throws Exception {
        SingleChat store = SqlitUtils.getIntancet().initSingleChat(ctx);
        String[] paths = {file("1.jpg", new byte[]{1}).getPath(), file("2.jpg", new byte[]{2}).getPath()};
        for (int i = 0; i < 2; i++) {
            ShowData picture = row("1002", "p" + i, System.currentTimeMillis() - 9000 + i, "2", null);
            picture.setPicture(paths[i]);
            store.add(picture);
        }
        ChatActivity chat = single();
        row(chat, 1).findViewById(R.id.chat_left_iv).performClick();
        Intent zoom = shadowOf(chat).getNextStartedActivity();
        ZoomActivity z = Robolectric.buildActivity(ZoomActivity.class, zoom).setup().get();
        assertEquals(1, ((android.support.v4.view.ViewPager) z.findViewById(R.id.zoom_vp)).getCurrentItem());
        z.findViewById(R.id.zoom_compile).performClick();
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        pop.getContentView().findViewById(R.id.user_photograph).performClick();
        assertEquals("导出成功", ShadowToast.getTextOfLatestToast());
        File[] out = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, out.length);
        assertArrayEquals(new byte[]{2}, Files.readAllBytes(out[0].toPath()));
    }

    /** Job 4: pulling down loads older pages of 20, none twice, until the store runs out. */
    @Test
    public void pullingLoadsOlderPagesWithoutRepeats() throws Exception {
        SingleChat store = SqlitUtils.getIntancet().initSingleChat(ctx);
        long t = System.currentTimeMillis() - 100000;
        for (int i = 0; i < 45; i++) {
            store.add(row("1002", "m" + i, t + i * 1000, "1", "第" + i + "条"));
        }
        ChatActivity chat = single();
        PullToRefreshListView list = chat.findViewById(R.id.chat_lv);
        int[] sizes = {20, 40, 45, 45};
        for (int page = 0; page < sizes.length; page++) {
            if (page > 0) {
                list.setRefreshing();
                idle();
            }
            Set<String> words = new HashSet<>();
            for (ShowData d : ChatActivity.select) {
                words.add(d.getWord());
            }
            assertEquals(sizes[page], ChatActivity.select.size());
            assertEquals(sizes[page], words.size());
            assertEquals("第" + (45 - sizes[page]) + "条", ChatActivity.select.get(0).getWord());
            assertEquals("第44条", ChatActivity.select.get(sizes[page] - 1).getWord());
        }
        assertTrue(!list.isRefreshing());
    }

    /** Job 7: the connectivity receiver's NetEvent shows the offline banner. */
    @Test
    public void offlineBannerFollowsConnectivityChanges() throws Exception {
        ChatActivity chat = single();
        assertEquals(View.GONE, chat.findViewById(R.id.chat_net).getVisibility());
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_net).getVisibility());
    }

    // ------------------------------------------------------------------------------------

    /** As GroupMemberActivity opens a chat with a member. */
    private ChatActivity single() {
        return open(new Intent().putExtra("type", "1").putExtra("id", "1002").putExtra("name", "李老师")
                .putExtra("ignore", 0).putExtra("className", "大一班(阳光幼儿园)"));
    }

    private ChatActivity open(Intent intent) {
        ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class,
                intent.setClass(ctx, ChatActivity.class)).setup();
        opened.add(c);
        idle();
        c.get().findViewById(R.id.chat_activity).measure(1080, 1920);
        return c.get();
    }

    private static ShowData row(String partner, String msgId, long time, String send, String word) {
        ShowData d = new ChatSendData().sendData(time, msgId, "1", "1001", null, partner, "李老师", null, null, 0);
        d.setSend(send);
        d.setWord(word);
        return d;
    }

    private static File file(String name, byte[] bytes) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        return f;
    }

    /** The list row at this position, laid out as the list shows it. */
    private static View row(ChatActivity chat, int position) {
        ListView lv = ((PullToRefreshListView) chat.findViewById(R.id.chat_lv)).getRefreshableView();
        return ChatActivity.adapter.getView(position, null, lv);
    }

    private static String text(ChatActivity chat, int position, int id) {
        return ((android.widget.TextView) row(chat, position).findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            idle();
        }
        idle();
    }

    /** The picker's MediaStore: the files in paths. */
    public static class Media extends ContentProvider {
        static String[] paths;

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(projection);
            for (int i = 0; i < paths.length; i++) {
                c.addRow(new Object[]{paths[i], "" + new File(paths[i]).length(), "" + i, new File(paths[i]).getName()});
            }
            return c;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues v) {
            return null;
        }

        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    /** Another user on a link of her own, built with the app's TcpServices and RequestCommond. */
    private class Peer implements IServerHandle {
        final LinkedBlockingQueue<String> frames = new LinkedBlockingQueue<>();
        final TcpServices tcp = new TcpServices(this);
        final long uid;
        final long since = System.currentTimeMillis();

        Peer(long uid) {
            this.uid = uid;
            assertTrue(tcp.connect2Server(DDWXUrl.IP, DDWXUrl.Port));
            tcp.send(("{\"type\":1,\"uid\":" + uid + ",\"sessionId\":\"0\",\"lastIndex\":0}").getBytes());
        }

        void chat(String msgId, String content, String to, String type, int seconds, String kind) {
            tcp.send(RequestCommond.chat(new ChatSendData().chat_send_data(msgId, content, to, "" + uid, type, seconds, kind)));
        }

        /** The next frame of this type. */
        SocketAccept next(int type) throws Exception {
            long deadline = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < deadline) {
                idle();
                String frame = frames.poll(50, TimeUnit.MILLISECONDS);
                SocketAccept accept = frame == null ? null : (SocketAccept) GsonUtils.getInstance().analysis(frame, SocketAccept.class);
                if (accept != null && accept.getType() == type) {
                    return accept;
                }
            }
            throw new AssertionError("no frame of type " + type);
        }

        void receipt() throws Exception {
            assertTrue(next(2).isSuccess());
        }

        /** The next message 1001 sent her after she logged in. */
        SocketAccept.Result.Streams.Data.MessageChat message() throws Exception {
            while (true) {
                for (SocketAccept.Result.Streams s : next(5).getResult().getStreams()) {
                    if (s.getThirdId() == 1001 && s.getData().get(0).getTime() >= since) {
                        return s.getData().get(0).getMessageChat();
                    }
                }
            }
        }

        @Override
        public void sendDataSuccess(Object objData) {
        }

        @Override
        public void backData(Object objData) {
            frames.add(objData.toString());
        }
    }
}
