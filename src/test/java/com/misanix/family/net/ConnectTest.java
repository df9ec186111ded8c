/*
 * Runs the app's Connect singleton end to end against the local chat, image and FastDFS servers.
 * setUp stores user 1001 in prefs and primes RequestCommond. Each test then calls loginData and
 * uses await, which polls a condition and drains the main looper, until rows appear in the SQLite
 * tables reached through SqlitUtils. Peer objects open further TcpServices links as other users,
 * send chat frames built the way the app builds them, and queue every frame the server pushes
 * back. Callbacks registered on Connect record what they receive in lists that the test thread
 * reads. tearDown destroys Connect, closes the database and closes every peer link, so each test
 * starts from a fresh login.
 */
package com.misanix.family.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.misanix.family.bean.ChatLists;
import com.misanix.family.bean.PhotoInfo;
import com.misanix.family.bean.SendData;
import com.misanix.family.bean.ShowData;
import com.misanix.family.bean.SocketAccept;
import com.misanix.family.bean.VideoData;
import com.misanix.family.connector.GroupMember;
import com.misanix.family.connector.LoginMessage;
import com.misanix.family.connector.MessageData;
import com.misanix.family.dao.GroupChat;
import com.misanix.family.dao.GroupList;
import com.misanix.family.dao.GroupMemberList;
import com.misanix.family.dao.RecentlyMsg;
import com.misanix.family.dao.SingleChat;
import com.misanix.family.dao.SqlitUtils;
import com.misanix.family.fastdfs.ProtoCommon;
import com.misanix.family.model.ChatSendData;
import com.misanix.family.model.MessageDataPackaging;
import com.misanix.family.utils.DDWXUrl;
import com.misanix.family.utils.GsonUtils;
import com.misanix.family.utils.HttpUtils;
import com.misanix.family.utils.SPUtils;
import com.welmenia.service.IServerHandle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import localserver.ChatServers;
import localserver.LocalServers;

/**
 * The chat link as LoginDataPackaging starts it (prefs ChatUserId and client, then
 * Connect.getInstance(ctx).loginData(callback)), against the local chat, image and FastDFS servers.
 * User 1001 is the app's user; the other users are peers on the app's own TcpServices.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    /**
     * Robolectric's application context, shared by the prefs, the database helpers and the cache
     * directory that uploadVoice writes to.
     */
    private Context ctx;
    /**
     * Every Peer made through peer() is kept here so that tearDown can close its link even when a
     * test fails midway.
     */
    private final List<Peer> peers = new ArrayList<>();
    /**
     * Copy-on-write lists let the test iterate them inside await while callbacks keep appending.
     */
    private final List<String> loginFrames = new CopyOnWriteArrayList<>();
    private final List<String> notices = new CopyOnWriteArrayList<>();
    /**
     * Login callback: each pushed frame goes to loginFrames as text and each notice to notices.
     * incomingMessagesAreStoredWithTheirFiles later requires both lists to hold the same number of
     * entries.
     */
    private final LoginMessage login = new LoginMessage() {
        @Override
        public void Notifi_data(String data) {
            notices.add(data);
        }

        @Override
        public void Msg_Data(Object data) {
            loginFrames.add(data.toString());
        }
    };

    @Before
    public void setUp() {
        // The servers must be listening before Connect or any Peer tries to reach DDWXUrl.IP and
        // DDWXUrl.Port.
        LocalServers.start();
        ctx = RuntimeEnvironment.getApplication();
        SPUtils.put(ctx, "client", "1001");
        SPUtils.put(ctx, "ChatUserId", "1001");
        // The peers build their frames with RequestCommond too, which reads prefs through the
        // context that a login gave it.
        RequestCommond.login(ctx);
    }

    @After
    public void tearDown() {
        // The singleton outlives a single test, so its link is destroyed and the shared database
        // is closed here; the next test's initGroupList and initSingleChat then work on a fresh
        // open.
        Connect.getInstance(ctx).Destroy();
        SqlitUtils.getIntancet().close();
        for (Peer peer : peers) {
            peer.tcp.close(true);
        }
    }

    /** Login, group list into t_group_list, and a dropped link that comes back. */
    @Test
    public void loginSyncsGroupsAndReconnects() throws Exception {
        // loginData returns before the link is up, so the test waits on the group table rather
        // than on the call.
        Connect.getInstance(ctx).loginData(login);
        final GroupList groups = SqlitUtils.getIntancet().initGroupList(ctx);
        // Only one group is expected because 1001 is a member of 2001 alone, as the next assertion
        // shows.
        await(() -> groups.selects().size() == 1);
        ChatLists group = groups.selects().get(0);
        assertEquals("2001", group.getAuthorId());          // 1001 is not in 2002
        assertEquals("大一班(阳光幼儿园)", group.getAuthorNick());
        // The group's avatar is downloaded from the image server and stored locally; its bytes
        // must equal the stub file g2001.png.
        assertArrayEquals(image("g2001.png"), Files.readAllBytes(Paths.get(group.getLocality())));
        // The group row can also be found by the student id 3001, which is how the test reads the
        // class name.
        ShowData byStudent = GroupList.select("3001").get(0);
        assertEquals("大一班", byStudent.getClassName());

        Peer teacher = peer(1002);
        // The server closes 1001's link from its side; the app must notice this and connect again
        // by itself.
        ChatServers.dropLinks(1001);
        // Back on the link the app logs in at once, not at its next heartbeat 30 s on: what was
        // sent to it meanwhile arrives.
        teacher.chat("11002+9+1", "又连上了", "1001", "1", 0, "文字");
        final SingleChat single = SqlitUtils.getIntancet().initSingleChat(ctx);
        // The 15 s limit is shorter than the 30 s heartbeat, so the text can only arrive this soon
        // if the reconnect logged in at once.
        await(() -> single.select("1002", 0, 100).stream().anyMatch(row -> "又连上了".equals(row.getWord())), 15000);
        Thread.sleep(500);
        // Until the link is back, send() drops the message; the server stores a clientId once.
        SendData message = new ChatSendData().chat_send_data("11001+1+1", "back again", "1002", "1001", "1", 0, "文字");
        SocketAccept got = null;
        // The loop makes at most about 15 passes. Each pass sends once and waits up to 1 s for a
        // type-5 frame at the teacher that holds the text, and the loop stops on the first match.
        long deadline = System.currentTimeMillis() + 15000;
        while (got == null && System.currentTimeMillis() < deadline) {
            Connect.getInstance(ctx).send(message);
            got = teacher.next(5, "back again", 1000);
        }
        assertNotNull("the link came back", got);
        SocketAccept.Result.Streams stream = got.getResult().getStreams().get(0);
        // The peer sees the sender as thirdId, so 1001 shows that the frame came over the app's
        // restored link.
        assertEquals(1001, stream.getThirdId());
        assertEquals("back again", stream.getData().get(0).getMessageChat().getWord());
    }

    /** While the server refuses the link, attempts come seconds apart; once it listens, login. */
    @Test
    public void refusedLinkIsRetriedUntilTheServerListens() throws Exception {
        // DDWXUrl.Port is a static shared by all tests, so the real value is saved here and
        // restored in finally.
        int port = DDWXUrl.Port;
        // Binding to port 0 and closing at once leaves a free port with nothing listening, so
        // every connect there is refused.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        DDWXUrl.Port = closed.getLocalPort();
        closed.close();
        try {
            Connect.getInstance(ctx).loginData(login);
            Thread.sleep(4000);
            int attempts = 0;
            // Failed attempts are counted from the "Connect" log tag. One to three failure lines
            // in 4 s means the app keeps retrying at a spacing of seconds, neither giving up nor
            // spinning.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Connect")) {
                attempts += "连接服务器失败".equals(item.msg) ? 1 : 0;
            }
            assertTrue("attempts: " + attempts, attempts >= 1 && attempts <= 3);
        } finally {
            // With the real port back, a later retry reaches the server; the test then expects the
            // login to complete and the group list to sync.
            DDWXUrl.Port = port;
        }
        final GroupList groups = SqlitUtils.getIntancet().initGroupList(ctx);
        await(() -> groups.selects().size() == 1);
        // The refused attempts must also have shown the network-problem toast.
        assertTrue("the user was told", ShadowToast.showedToast("网络连接有问题，请检查网络"));
    }

    /** Single and group messages from others are stored with their files and handed on. */
    @Test
    public void incomingMessagesAreStoredWithTheirFiles() throws Exception {
        Peer teacher = peer(1002);
        Peer parent = peer(1003);
        // Before 1001 logs in: a text waits on the server.
        teacher.chat("11002+5+1", "明天春游", "1001", "1", 0, "文字");
        // Type 2 is the server's receipt; an empty holding string matches any frame. A successful
        // receipt means the text is stored on the server before 1001 logs in.
        assertTrue(teacher.next(2, "", 30000).isSuccess());

        final List<String> boxFrames = new CopyOnWriteArrayList<>();
        final List<ShowData> recent = new CopyOnWriteArrayList<>();
        // MsgBack registers the message-box callback before login, so the stored text is delivered
        // to it as well.
        Connect.MsgBack(new MessageData() {
            @Override
            public void msg_Data(Object data) {
                // As the message box does: one recent row per conversation.
                SocketAccept accept = (SocketAccept) GsonUtils.getInstance().analysis(data.toString(), SocketAccept.class);
                ArrayList<SocketAccept.Result.Streams> streams = accept.getResult().getStreams();
                for (int i = 0; i < streams.size(); i++) {
                    ShowData row = new ShowData();
                    // Each stream is one conversation; its data list holds that conversation's
                    // messages, so the row's number is the unread count for this frame.
                    row.setNumber(streams.get(i).getData().size());
                    recent.add(new MessageDataPackaging().ShowDataPackaging(row, streams, i, "" + streams.get(i).getType(), 0));
                }
                boxFrames.add(data.toString());
            }
        });
        Connect.getInstance(ctx).loginData(login);
        final SingleChat single = SqlitUtils.getIntancet().initSingleChat(ctx);
        await(() -> single.select("1002", 0, 20).size() == 1);
        // CloseGuard errors so far are recorded here; the final assertion requires that the work
        // below opens no cursor it leaves unclosed.
        int openCloseGuards = ShadowCloseGuard.getErrors().size();

        // After login: a picture and a voice uploaded as ChatActivity does, and two group authors.
        byte[] jpg = image("u1005.png");
        // The picture is posted to the icon upload URL as ChatActivity posts it. The reply's md5
        // appended to that URL becomes the picture message's content.
        PhotoInfo photo = (PhotoInfo) GsonUtils.getInstance().analysis(
                HttpUtils.URLConnectionPostByte(DDWXUrl.uploading_icon, jpg), PhotoInfo.class);
        assertTrue(photo.isRet());
        teacher.chat("11002+5+2", DDWXUrl.uploading_icon + photo.getInfo().getMd5(), "1001", "1", 0, "图片");
        // The bytes begin with the AMR file header, and the upload reply is a VideoData whose code
        // "1" marks success.
        String voice = uploadVoice(new byte[]{'#', '!', 'A', 'M', 'R', 10, 1, 2, 3});
        assertEquals("1", ((VideoData) GsonUtils.getInstance().analysis(voice, VideoData.class)).getCode());
        // The voice message carries a duration of 4 seconds, which is checked later as
        // getVoiceDurationn.
        teacher.chat("11002+5+3", voice, "1001", "1", 4, "语音");
        // These two messages go to group 2001 with type "2", one from each peer, so the group
        // table ends up with two authors.
        teacher.chat("11002+5+4", "tt_yaya_e3", "2001", "2", 0, "大表情");
        parent.chat("11003+6+1", "收到", "2001", "2", 0, "文字");
        // The teacher sent three messages and the parent one after the login, so one successful
        // receipt is awaited for each.
        for (int i = 0; i < 3; i++) {
            assertTrue(teacher.next(2, "", 30000).isSuccess());
        }
        assertTrue(parent.next(2, "", 30000).isSuccess());

        final GroupChat group = SqlitUtils.getIntancet().initGroupChat(ctx);
        // The expected counts come from the messages sent: the earlier text plus the picture and
        // the voice make 3 single rows, and the sticker and the reply make 2 group rows.
        await(() -> single.select("1002", 0, 20).size() == 3 && group.select("2001", 0, 20).size() == 2);

        Map<String, ShowData> rows = new HashMap<>();
        for (ShowData row : new ArrayList<>(single.select("1002", 0, 20))) {
            assertEquals("1", row.getSend());
            assertEquals("李老师", row.getAuthorNick());
            assertArrayEquals(image("u1002.png"), Files.readAllBytes(Paths.get(row.getLocality())));
            // A row is classified by the first content field that is set: a word first, then a
            // picture, otherwise a voice.
            rows.put(row.getWord() != null ? "word" : row.getPicture() != null ? "picture" : "voice", row);
        }
        assertEquals("明天春游", rows.get("word").getWord());
        // The stored picture path must hold exactly the uploaded bytes, so the app downloaded the
        // file named by the md5 link.
        assertArrayEquals(jpg, Files.readAllBytes(Paths.get(rows.get("picture").getPicture())));
        assertArrayEquals(new byte[]{'#', '!', 'A', 'M', 'R', 10, 1, 2, 3}, Files.readAllBytes(Paths.get(rows.get("voice").getVoice())));
        assertEquals(4, rows.get("voice").getVoiceDurationn());

        // Each group author's avatar is kept under the author's own id.
        Map<String, ShowData> byAuthor = new HashMap<>();
        for (ShowData row : new ArrayList<>(group.select("2001", 0, 20))) {
            byAuthor.put(row.getAuthorId(), row);
        }
        assertEquals("tt_yaya_e3", byAuthor.get("1002").getEmotion());
        assertEquals("收到", byAuthor.get("1003").getWord());
        assertArrayEquals(image("u1002.png"), Files.readAllBytes(Paths.get(byAuthor.get("1002").getA_locality())));
        assertArrayEquals(image("u1003.png"), Files.readAllBytes(Paths.get(byAuthor.get("1003").getA_locality())));

        // All five messages reached the login callback and the message box, each frame with a notice.
        await(() -> {
            int messages = 0;
            for (String frame : loginFrames) {
                for (SocketAccept.Result.Streams stream : ((SocketAccept) GsonUtils.getInstance().analysis(frame, SocketAccept.class)).getResult().getStreams()) {
                    messages += stream.getData().size();
                }
            }
            return messages == 5 && boxFrames.size() == loginFrames.size() && notices.size() == loginFrames.size();
        });
        // The first frame's notice is the text of the message that was waiting before login.
        assertEquals("明天春游", notices.get(0));
        boolean picturePreview = false;
        for (ShowData row : recent) {
            // A picture message is shown in the recent list with the picture placeholder instead
            // of a URL.
            picturePreview |= "1002".equals(row.getAuthorId()) && "[图片]".equals(row.getWord());
        }
        assertTrue(picturePreview);
        // The acknowledged index is what the next heartbeat sends as lastIndex.
        assertTrue(Double.parseDouble((String) SPUtils.get(ctx, "maxStreamIndex", "")) > 0);
        assertEquals("the store closed every cursor it opened", openCloseGuards, ShadowCloseGuard.getErrors().size());
    }

    /** Members into t_group_member_list, do-not-disturb round trip stored in both lists. */
    @Test
    public void membersAndDoNotDisturb() throws Exception {
        final List<String> memberLists = new CopyOnWriteArrayList<>();
        // The GroupMember callbacks arrive on another thread. A blocking queue lets the test wait
        // for each answer in order with poll.
        final LinkedBlockingQueue<String> ignores = new LinkedBlockingQueue<>();
        Connect.getInstance(ctx).loginData(login);
        Connect.GroupMemberList(new GroupMember() {
            @Override
            public void onSuccess(String classId, int ignore) {
                ignores.add(classId + ":" + ignore);
            }

            @Override
            public void onFailed(String classId, int ignore) {
                ignores.add("failed " + classId);
            }

            @Override
            public void onMemberList(String json) {
                memberLists.add(json);
            }
        });
        final GroupList groups = SqlitUtils.getIntancet().initGroupList(ctx);
        await(() -> groups.selects().size() == 1);

        // The member list of group 2001 is fetched on demand; four members are expected, each with
        // a downloaded avatar.
        Connect.request_member(ctx, "2001");
        final GroupMemberList members = SqlitUtils.getIntancet().initGroupMemberList(ctx);
        await(() -> members.selects("2001").size() == 4);
        // onMemberList must fire once for the single request, with the raw list text.
        assertEquals(1, memberLists.size());
        Map<String, ChatLists> byId = new HashMap<>();
        for (ChatLists member : new ArrayList<>(members.selects("2001"))) {
            byId.put(member.getAuthorId(), member);
            assertArrayEquals(image("u" + member.getAuthorId() + ".png"), Files.readAllBytes(Paths.get(member.getLocality())));
        }
        assertEquals("0", byId.get("1001").getType());
        assertEquals("1", byId.get("1002").getType());
        assertEquals("2", byId.get("1004").getType());
        assertEquals("13800001002", byId.get("1002").getMobile());

        // A do-not-disturb change is reported through onSuccess as classId:value. The stored group
        // row, found again by student 3001, must carry the new value.
        Connect.request_ignore(ctx, "2001", 1);
        assertEquals("2001:1", ignores.poll(30, TimeUnit.SECONDS));
        assertEquals(1, GroupList.select("3001").get(0).getIgnore());
        // Not a member of 2002: refused, and the state in force (0) comes back.
        Connect.request_ignore(ctx, "2002", 1);
        assertEquals("2002:0", ignores.poll(30, TimeUnit.SECONDS));
        // Turning it off again checks that the stored value follows both directions.
        Connect.request_ignore(ctx, "2001", 0);
        assertEquals("2001:0", ignores.poll(30, TimeUnit.SECONDS));
        assertEquals(0, GroupList.select("3001").get(0).getIgnore());
    }

    /** A sent message reaches the other user; the receipt marks the stored row, or fails it. */
    @Test
    public void sentMessageReachesPeerAndReceiptMarksIt() throws Exception {
        Peer teacher = peer(1002);
        final LinkedBlockingQueue<SocketAccept> receipts = new LinkedBlockingQueue<>();
        final SingleChat single = SqlitUtils.getIntancet().initSingleChat(ctx);
        Connect connect = Connect.getInstance(ctx).loginData(login);
        connect.chatData(new BackData() {
            @Override
            public void Chat_backData(Object objData, int type) {
                // As the chat screen does with a receipt.
                if (type == 2) {
                    SocketAccept receipt = (SocketAccept) GsonUtils.getInstance().analysis(objData.toString(), SocketAccept.class);
                    single.Up_Success(receipt.getSessionId(), receipt.isSuccess() ? "0" : "1");
                    receipts.add(receipt);
                }
            }
        });
        // A synced group list is the sign that the login has completed before sending.
        await(() -> SqlitUtils.getIntancet().initGroupList(ctx).selects().size() == 1);

        ChatSendData chatSendData = new ChatSendData();
        // 1002 is a connected peer and 9999 is no user, so one receipt succeeds and the other
        // fails.
        String[][] sends = {{"1002", "老师好"}, {"9999", "nobody"}};
        for (String[] send : sends) {
            String msgId = chatSendData.MsgId(ctx, "1001", "1");
            // The row is stored before sending with success 2. The receipt then turns it into 0 or
            // 1, which the assertion after the poll reads back.
            ShowData row = chatSendData.sendData(System.currentTimeMillis(), msgId, "1", "1001", null, send[0], "x", null, null, 0);
            row.setWord(send[1]);
            row.setSuccess(2);
            single.add(row);
            connect.send(chatSendData.chat_send_data(msgId, send[1], send[0], "1001", "1", 0, "文字"));
            // The receipt's sessionId equals the msgId, which is how it is matched to the stored
            // row.
            SocketAccept receipt = receipts.poll(30, TimeUnit.SECONDS);
            assertEquals(msgId, receipt.getSessionId());
            assertEquals("1002".equals(send[0]), receipt.isSuccess());
            assertEquals("1002".equals(send[0]) ? 0 : 1, single.select(send[0], 0, 1).get(0).Success());
        }
        SocketAccept got = teacher.next(5, "老师好", 30000);
        SocketAccept.Result.Streams stream = got.getResult().getStreams().get(0);
        // On the peer's side, type 1 and thirdId 1001 identify a single chat from 1001, and
        // thirdNick carries 1001's nickname.
        assertEquals(1, stream.getType());
        assertEquals(1001, stream.getThirdId());
        assertEquals("王小明妈妈", stream.getThirdNick());
        assertEquals("老师好", stream.getData().get(0).getMessageChat().getWord());
        assertEquals(1001, stream.getData().get(0).getAuthorId());
        // A second wait of 1 s finds no other copy of the text.
        assertNull("delivered once", teacher.next(5, "老师好", 1000));
    }

    /** FastDFS: an upload or download whose token is not signed with the shared secret is refused. */
    @Test
    public void fastDfsChecksTheToken() throws Exception {
        String reply = uploadVoice(new byte[]{1, 2, 3});
        VideoData stored = (VideoData) GsonUtils.getInstance().analysis(reply, VideoData.class);
        // The descriptor survives being stored as text, as ChatActivity stores it.
        VideoData again = (VideoData) GsonUtils.getInstance().analysis(stored.toString(), VideoData.class);
        // The token time is in whole seconds.
        int ts = (int) (System.currentTimeMillis() / 1000);
        String url = DDWXUrl.download_voice + again.getGroupName() + "/" + again.getFileName() + "?token=";
        // A token signed for the file name at the current time downloads the file instead of
        // returning the load-failure text.
        assertFalse("加载失败".equals(HttpUtils.DownloadVoice(url + ProtoCommon.getToken(again.getFileName(), ts) + "&ts=" + ts, "signed")));
        // The same signature made for one hour earlier is refused, and the download returns an
        // empty string.
        assertEquals("", HttpUtils.DownloadVoice(url + ProtoCommon.getToken(again.getFileName(), ts - 3600) + "&ts=" + (ts - 3600), "stale"));
        String secret = DDWXUrl.secret_key;
        // DDWXUrl.secret_key is shared static state, so the upload signed with another secret is
        // tried inside try and the real key is restored in finally.
        DDWXUrl.secret_key = "another";
        try {
            assertNull(uploadVoice(new byte[]{1, 2, 3}));
        } finally {
            DDWXUrl.secret_key = secret;
        }
    }

    // ------------------------------------------------------------------------------------

    private String uploadVoice(byte[] amr) throws Exception {
        // The bytes are written to the same cache file on each call, overwriting the previous one,
        // and the file is posted as a multipart upload.
        File file = new File(ctx.getCacheDir(), "voice.amr");
        FileOutputStream out = new FileOutputStream(file);
        out.write(amr);
        out.close();
        int ts = (int) (System.currentTimeMillis() / 1000);
        Map<String, String> param = new HashMap<>();
        param.put("name", "video");
        param.put("mimeType", "voice/amr");
        // The upload token signs the FastDFS upload action path together with the same ts that is
        // sent next to it.
        return HttpUtils.FileParameterPost(DDWXUrl.uploading_vodia + "token="
                + ProtoCommon.getToken("/FdfsHttp/fdfs_uploadFile.action", ts) + "&ts=" + ts, file.getPath(), param);
    }

    private static byte[] image(String name) throws Exception {
        // The expected images are read from the stub directory relative to the working directory,
        // the same files the local server serves.
        return Files.readAllBytes(Paths.get("stubs", "localserver", "chat", name));
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // The default wait is 60 s.
        await(done, 60000);
    }

    private static void await(Callable<Boolean> done, long millis) throws Exception {
        // Every 200 ms the condition is checked again and the main looper is drained, so callbacks
        // posted to the main thread run. Once the deadline passes, the assertion fails the test.
        long deadline = System.currentTimeMillis() + millis;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Peer peer(long uid) {
        // The peer is registered for tearDown as soon as its link is open.
        Peer peer = new Peer(uid);
        peers.add(peer);
        return peer;
    }

    /** Another user's link, on the app's own TcpServices. */
    private static class Peer implements IServerHandle {
        final LinkedBlockingQueue<String> frames = new LinkedBlockingQueue<>();
        /**
         * TcpServices is given this handle, so pushed frames reach backData on the link's thread.
         */
        final TcpServices tcp = new TcpServices(this);
        final long uid;

        Peer(long uid) {
            this.uid = uid;
            assertTrue(tcp.connect2Server(DDWXUrl.IP, DDWXUrl.Port));
            tcp.send(("{\"type\":1,\"uid\":" + uid + ",\"sessionId\":\"0\",\"lastIndex\":0}").getBytes());
        }

        void chat(String msgId, String content, String to, String type, int seconds, String kind) {
            // The frame is built with the app's own ChatSendData and RequestCommond.chat, so the
            // server sees it exactly as it would see one sent from the app.
            tcp.send(RequestCommond.chat(new ChatSendData().chat_send_data(msgId, content, to, "" + uid, type, seconds, kind)));
        }

        /** The next frame of this type whose text holds the given text, or null after the wait. */
        SocketAccept next(int type, String holding, long millis) throws InterruptedException {
            long deadline = System.currentTimeMillis() + millis;
            String frame;
            // Each poll waits for the time left, at least 1 ms. Frames that do not match are
            // consumed and dropped, so a later call cannot see them.
            while ((frame = frames.poll(Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
                SocketAccept accept = (SocketAccept) GsonUtils.getInstance().analysis(frame, SocketAccept.class);
                if (accept.getType() == type && frame.contains(holding)) {
                    return accept;
                }
            }
            return null;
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
