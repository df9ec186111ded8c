/*
 * Robolectric tests of ChatActivity against the local chat server. setUp logs user 1001 in,
 * connects a Peer as 1002 and empties both test conversations, so each test starts from a known
 * store. Tests then seed rows through the SQLite DAOs, open the screen with intents shaped like
 * the app's, and check the list, the row views and the frames the peer receives. Because messages
 * arrive on network threads, checks go through await, which polls a condition while draining the
 * main looper, or idle, which drains it once. tearDown ends every controller recorded in opened,
 * then the app connection, the database and the peer's link.
 */
package com.misanix.family.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import android.widget.AdapterView;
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
import com.misanix.family.net.ThreadHelper;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import localserver.LocalServers;

/**
 * The conversation screen as LoginActivity and GroupMemberActivity open it, with the app's user 1001
 * logged in to the local chat server and the teacher 1002 on a second link of her own.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    /**
     * The application context; every pref and DAO access in these tests goes through it.
     */
    private Context ctx;
    /**
     * User 1002 on her own link: she sends chats as herself and collects every frame the server
     * pushes to her.
     */
    private Peer teacher;
    /**
     * Each controller created by open. A test that destroys one early removes it first, so
     * tearDown never ends it twice.
     */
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
        // The peer connects and sends before 1001's connection logs in, so that login has at least
        // one message waiting.
        teacher = new Peer(1002);
        // The nanoTime suffix keeps this message id distinct from those left by earlier runs.
        teacher.chat("11002+0+" + System.nanoTime(), "在吗", "1001", "1", 0, "文字");
        // Waits for the type-2 receipt, so the server holds the message before 1001 logs in.
        teacher.receipt();
        Connect.getInstance(ctx).loginData(null);
        // The backlog counts as stored once the stream-index pref is non-empty and exactly one
        // group is listed; only then are the partner's and the group's rows deleted.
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

    /** A single chat opened from the member list: stored history newest last, then a live message. */
    @Test
    public void singleChatShowsHistoryThenLiveMessages() throws Exception {
        SingleChat store = SqlitUtils.getIntancet().initSingleChat(ctx);
        // Ten minutes back, so the seeded rows are older than anything that arrives live.
        long t = System.currentTimeMillis() - 600000;
        // Added newest first, so the order asserted below comes from the times and not from the
        // insertion order.
        store.add(row("1002", "h2", t + 1000, "2", "您好老师"));
        store.add(row("1002", "h1", t, "1", "早上好"));
        ChatActivity chat = single();
        assertEquals("李老师", ((android.widget.TextView) chat.findViewById(R.id.opposite_side)).getText().toString());
        assertEquals(View.GONE, chat.findViewById(R.id.chat_member).getVisibility());
        // Opening a single chat records the partner's id in the msg_num_id pref.
        assertEquals("1002", SPUtils.get(ctx, "msg_num_id", ""));
        assertEquals("早上好", chat.select.get(0).getWord());
        assertEquals("您好老师", chat.select.get(1).getWord());

        teacher.chat("11002+1+1", "明天带水杯", "1001", "1", 0, "文字");
        // The message travels through the server on another thread; await drains the looper until
        // it appears as the third row.
        await(() -> chat.select.size() == 3);
        ShowData live = chat.select.get(2);
        assertEquals("明天带水杯", live.getWord());
        // A received row gets send flag "1", and rows with that flag render in the right-hand
        // widgets such as accept_right_tv.
        assertEquals("1", live.getSend());
        assertEquals("明天带水杯", text(chat, 2, R.id.accept_right_tv));
    }

    /** A group chat opened as LoginActivity's ChatVC does; members' messages arrive live. */
    @Test
    public void groupChatShowsHistoryThenLiveMessages() throws Exception {
        GroupChat store = SqlitUtils.getIntancet().initGroupChat(ctx);
        ShowData old = new ChatSendData().sendData(System.currentTimeMillis() - 5000, "g1", "2", "1001", null, "2001", "大一班(阳光幼儿园)", null, "大一班", 0);
        old.setWord("周五开家长会");
        store.add(old);
        // Group 2001 was emptied in setUp, so the seeded row is the only history.
        ChatActivity chat = open(groupIntent());
        // The member button shows only in a group chat; the single chat test expects it GONE.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_member).getVisibility());
        assertEquals("周五开家长会", chat.select.get(0).getWord());

        // Addressed to the group id with type "2"; the row then carries the sender's nick as its
        // author.
        teacher.chat("21002+1+2", "收到请回复", "2001", "2", 0, "文字");
        await(() -> chat.select.size() == 2);
        assertEquals("李老师", chat.select.get(1).getAuthorNick());
        assertEquals("收到请回复", text(chat, 1, R.id.accept_right_tv));
    }

    /** Text with small emoji and a sticker reach the teacher and show as sent. */
    @Test
    public void textAndStickerReachTheOtherUser() throws Exception {
        ChatActivity chat = single();
        // The face button opens the emoji panel; idle lets the panel lay out before its third icon
        // is clicked.
        chat.findViewById(R.id.chat_face).performClick();
        idle();
        chat.findViewById(R.id.chat_function).findViewById(R.id.view_iv3).performClick();
        // A sticker goes out as soon as it is clicked and arrives in the message's emotion field.
        assertEquals("[牙牙大笑]", teacher.message().getEmotion());

        EditText input = chat.findViewById(R.id.chat_import);
        input.setText("早上好😀");
        // The send button appears only once the input holds text.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_send).getVisibility());
        chat.findViewById(R.id.chat_send).performClick();
        // The emoji survives the round trip through the server unchanged.
        assertEquals("早上好😀", teacher.message().getWord());
        // Success 0 marks a delivered row and is set asynchronously, hence the await.
        await(() -> chat.select.size() == 2 && chat.select.get(1).Success() == 0);
        // Row 0 is the sticker, drawn as a gif; row 1 was delivered, so it shows no resend button.
        assertEquals(View.VISIBLE, row(chat, 0).findViewById(R.id.chat_left_gif).getVisibility());
        assertEquals(View.GONE, row(chat, 1).findViewById(R.id.chat_left_anew).getVisibility());
        // Both are in the store for the next time the chat opens.
        assertEquals(2, SqlitUtils.getIntancet().initSingleChat(ctx).select("1002", 0, 20).size());
    }

    /** Pictures chosen in the picker are uploaded and sent; a failed upload shows a working resend. */
    @Test
    public void picturesFromThePickerAndResend() throws Exception {
        // Tiny files that start with the JPEG marker bytes; their raw bytes are compared after the
        // round trip through the image server.
        File jpg = file("a.jpg", new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        // Media.paths feeds the fake media provider registered on the next line under the
        // authority media.
        Media.paths = new String[]{jpg.getPath(), file("b.jpg", new byte[]{(byte) 0xFF, (byte) 0xD8, 4}).getPath()};
        Robolectric.setupContentProvider(Media.class, "media");
        // One older row, so the sent picture becomes index 1.
        SqlitUtils.getIntancet().initSingleChat(ctx).add(row("1002", "h1", System.currentTimeMillis() - 9000, "1", "发张照片"));
        ChatActivity chat = single();
        ActivityController<PhotoActivity> picker = pickFirstPhoto(chat);
        // One photo chosen out of a limit of nine.
        assertEquals("发送(1/9)", picker.get().photo_send.getText().toString());
        // The image server is down for this upload.
        String server = DDWXUrl.uploading_icon;
        // Nothing listens on loopback port 1, so this upload fails; the real URL is kept and
        // restored before the resend.
        DDWXUrl.uploading_icon = "http://127.0.0.1:1/";
        picker.get().photo_send.performClick();
        // Sending finishes the picker; its controller is ended by hand because open does not track
        // it.
        assertTrue(picker.get().isFinishing());
        picker.pause().stop().destroy();
        // Success 1 marks a failed send, and that is what makes the resend button visible.
        await(() -> chat.select.size() == 2 && chat.select.get(1).Success() == 1);
        View resend = row(chat, 1).findViewById(R.id.chat_left_anew);
        assertEquals(View.VISIBLE, resend.getVisibility());

        DDWXUrl.uploading_icon = server;
        // The resend uploads again, now to the restored server, and sends the chat with the new
        // URL.
        resend.performClick();
        String url = teacher.message().getPicture();
        assertTrue(url.startsWith(server));
        // Downloading the sent URL must give back the bytes of a.jpg, the first path, which shows
        // the chosen photo was the one uploaded.
        assertArrayEquals(Files.readAllBytes(jpg.toPath()), Files.readAllBytes(Paths.get(HttpUtils.PictureDownload(url, "check"))));
    }

    /** A recorded voice whose upload failed is resent to the teacher; her voice plays and is marked heard. */
    @Test
    public void voiceIsSentAndAReceivedOnePlays() throws Exception {
        ChatActivity chat = single();
        // Switches the input to the hold-to-talk button.
        chat.findViewById(R.id.voice).performClick();
        View button = chat.findViewById(R.id.voice_but);
        assertEquals(View.VISIBLE, button.getVisibility());
        // A DOWN followed by a long click starts a recording, the same sequence press uses.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.performLongClick();
        idle();
        // Real time passes so the hold lasts more than a second; the duration check below needs at
        // least 1.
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
        // Lifting the finger ends the recording and starts the upload, which fails against the
        // dead server.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertTrue(!recording.isShowing());
        await(() -> chat.select.size() == 1 && chat.select.get(0).Success() == 1);
        View resend = row(chat, 0).findViewById(R.id.chat_left_anew);
        assertEquals(View.VISIBLE, resend.getVisibility());
        DDWXUrl.uploading_vodia = fdfs;
        resend.performClick();
        // message() takes type-5 frames until one from 1001 is dated after she connected; each
        // wait gives up after 20 s.
        SocketAccept.Result.Streams.Data.MessageChat got = teacher.message();
        // Whole seconds held, as the bubble shows them.
        assertTrue(Integer.parseInt(got.getVoiceDuration()) >= 1);
        assertEquals(Integer.parseInt(got.getVoiceDuration()), chat.select.get(0).getVoiceDurationn());
        // The voice field holds the file server's JSON reply, recognised here by its code field.
        assertTrue(got.getVoice().contains("\"code\":\"1\""));

        // The teacher answers with the voice she received.
        teacher.chat("11002+2+1", got.getVoice(), "1001", "1", 3, "语音");
        await(() -> chat.select.size() == 2 && chat.select.get(1).getVoice() != null);
        String path = chat.select.get(1).getVoice();
        // The download must reproduce the bytes written as the recording.
        assertArrayEquals(new byte[]{'#', '!', 'A', 'M', 'R', 10, 7}, Files.readAllBytes(Paths.get(path)));
        // A 300 ms duration lets the shadow player finish within the 400 ms sleep that follows.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(300, 0));
        View bubble = row(chat, 1);
        // A visible is_ring marks a voice not yet heard.
        assertEquals(View.VISIBLE, bubble.findViewById(R.id.is_ring).getVisibility());
        bubble.findViewById(R.id.recorder_right_length).performClick();
        SystemClock.sleep(400);
        idle();
        // Playing sets the read flag to 1 and hides the ring.
        assertEquals(1, chat.select.get(1).getV_IsRead());
        assertEquals(View.INVISIBLE, row(chat, 1).findViewById(R.id.is_ring).getVisibility());

        // A voice whose download had failed is fetched again when its row shows.
        ShowData failed = row("1002", "v9", System.currentTimeMillis(), "1", null);
        failed.setVoice("加载失败");
        failed.setVideoUrl(got.getVoice());
        SqlitUtils.getIntancet().initSingleChat(ctx).add(failed);
        // Closing the first screen and opening a new one reloads every row from the store.
        opened.remove(0).pause().stop().destroy();
        ChatActivity again = single();
        int last = again.select.size() - 1;
        // Binding the last row starts the new download; the test only awaits its result.
        row(again, last);
        await(() -> !"加载失败".equals(again.select.get(last).getVoice()));
        assertArrayEquals(new byte[]{'#', '!', 'A', 'M', 'R', 10, 7}, Files.readAllBytes(Paths.get(again.select.get(last).getVoice())));
        assertEquals("the voice played live stays heard", View.INVISIBLE, row(again, last - 1).findViewById(R.id.is_ring).getVisibility());
    }

    /** A picture opens full screen at its place and is exported. */
    @Test
    public void pictureOpensInZoomAndExports() throws Exception {
        SingleChat store = SqlitUtils.getIntancet().initSingleChat(ctx);
        String[] paths = {file("1.jpg", new byte[]{1}).getPath(), file("2.jpg", new byte[]{2}).getPath()};
        for (int i = 0; i < 2; i++) {
            // The times differ by one millisecond, so p0 sorts before p1.
            ShowData picture = row("1002", "p" + i, System.currentTimeMillis() - 9000 + i, "2", null);
            picture.setPicture(paths[i]);
            store.add(picture);
        }
        ChatActivity chat = single();
        // Clicking the second picture must open the zoom pager at index 1.
        row(chat, 1).findViewById(R.id.chat_left_iv).performClick();
        Intent zoom = shadowOf(chat).getNextStartedActivity();
        ZoomActivity z = Robolectric.buildActivity(ZoomActivity.class, zoom).setup().get();
        assertEquals(1, ((android.support.v4.view.ViewPager) z.findViewById(R.id.zoom_vp)).getCurrentItem());
        // The edit button opens a popup, and its user_photograph entry exports the current
        // picture.
        z.findViewById(R.id.zoom_compile).performClick();
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        pop.getContentView().findViewById(R.id.user_photograph).performClick();
        assertEquals("导出成功", ShadowToast.getTextOfLatestToast());
        // The pictures directory must hold only the export, with the bytes of 2.jpg.
        File[] out = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, out.length);
        assertArrayEquals(new byte[]{2}, Files.readAllBytes(out[0].toPath()));
    }

    /** Pulling down loads older pages of 20, none twice, until the store runs out. */
    @Test
    public void pullingLoadsOlderPagesWithoutRepeats() throws Exception {
        SingleChat store = SqlitUtils.getIntancet().initSingleChat(ctx);
        long t = System.currentTimeMillis() - 100000;
        // 45 rows one second apart, m0 the oldest.
        for (int i = 0; i < 45; i++) {
            store.add(row("1002", "m" + i, t + i * 1000, "1", "第" + i + "条"));
        }
        ChatActivity chat = single();
        PullToRefreshListView list = chat.findViewById(R.id.chat_lv);
        // Sizes after the first open and after each of three pulls: pages of 20 until the 45 run
        // out, then a pull that adds nothing.
        int[] sizes = {20, 40, 45, 45};
        for (int page = 0; page < sizes.length; page++) {
            if (page > 0) {
                list.setRefreshing();
                idle();
            }
            Set<String> words = new HashSet<>();
            for (ShowData d : chat.select) {
                words.add(d.getWord());
            }
            assertEquals(sizes[page], chat.select.size());
            assertEquals(sizes[page], words.size());
            // The list begins at the oldest loaded row, 45 minus the size; after the first page of
            // 20 that is row 25.
            assertEquals("第" + (45 - sizes[page]) + "条", chat.select.get(0).getWord());
            assertEquals("第44条", chat.select.get(sizes[page] - 1).getWord());
        }
        // Even the last pull, which loaded nothing, must end the refreshing state.
        assertTrue(!list.isRefreshing());
    }

    /** With rows received and sent while the chat is open, each pull brings the next older rows once. */
    @Test
    public void pullingAfterNewRowsBringsEachOlderRowOnce() throws Exception {
        GroupChat store = SqlitUtils.getIntancet().initGroupChat(ctx);
        long t = System.currentTimeMillis() - 100000;
        // 27 stored rows: the first open loads 20 and leaves 7.
        for (int i = 0; i < 27; i++) {
            ShowData d = new ChatSendData().sendData(t + i * 1000, "g" + i, "2", "1001", null, "2001", "大一班(阳光幼儿园)", null, "大一班", 0);
            d.setWord("第" + i + "条");
            store.add(d);
        }
        ChatActivity chat = open(groupIntent());
        teacher.chat("21002+5+" + System.nanoTime(), "新来的", "2001", "2", 0, "文字");
        // 20 loaded plus the live message gives 21; sending one more gives 22.
        await(() -> shown(chat).size() == 21);
        ((EditText) chat.findViewById(R.id.chat_import)).setText("我发的");
        chat.findViewById(R.id.chat_send).performClick();
        await(() -> shown(chat).size() == 22);
        PullToRefreshListView list = chat.findViewById(R.id.chat_lv);
        // The first pull brings the remaining 7 and the second brings none. The two live rows must
        // not shift the paging offset, which would repeat or skip rows.
        for (int pull = 0; pull < 2; pull++) {
            list.setRefreshing();
            idle();
        }
        assertEquals(29, shown(chat).size());
        // 29 distinct words show that no row came twice.
        assertEquals(29, new HashSet<>(shown(chat)).size());
        assertEquals("第0条", shown(chat).get(0));
        assertTrue(!list.isRefreshing());
    }

    /** A reopened single chat keeps a played voice heard and resends a failed picture with its ids. */
    @Test
    public void reopenedSingleChatKeepsTheHeardMarkAndResends() throws Exception {
        SingleChat store = SqlitUtils.getIntancet().initSingleChat(ctx);
        long t = System.currentTimeMillis() - 9000;
        File amr = file("v.amr", new byte[]{'#', '!', 'A', 'M', 'R', 10, 7});
        ShowData voice = row("1002", "v1", t, "1", null);
        voice.setVoice(amr.getPath());
        // Stored as a 1 s voice; the shadow player is told 300 ms so playback ends within the 400
        // ms sleep.
        voice.setVoiceDurationn(1);
        store.add(voice);
        ShowData picture = row("1002", "p1", t + 1000, "2", null);
        picture.setPicture(file("p.jpg", new byte[]{(byte) 0xFF, (byte) 0xD8, 7}).getPath());
        // Success 1 makes the picture a failed send that shows a resend button.
        picture.setSuccess(1);
        store.add(picture);
        ChatActivity chat = single();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(amr.getPath()), new ShadowMediaPlayer.MediaInfo(300, 0));
        row(chat, 0).findViewById(R.id.recorder_right_length).performClick();
        SystemClock.sleep(400);
        idle();
        // The second screen loads rows afresh, so the heard mark checked next must have reached
        // the store.
        opened.remove(0).pause().stop().destroy();

        ChatActivity again = single();
        assertEquals(View.INVISIBLE, row(again, 0).findViewById(R.id.is_ring).getVisibility());
        // Resending a stored failure uploads to the real image server; the message that reaches
        // her is checked by its URL prefix.
        row(again, 1).findViewById(R.id.chat_left_anew).performClick();
        assertTrue(teacher.message().getPicture().startsWith(DDWXUrl.uploading_icon));
    }

    /**
     * A member's chat opened over the group chat (member button, member list) shows and updates
     * its own conversation and alone gets the photo picked in it; back in the group chat, the
     * history cleared on the member list is gone and new messages show.
     */
    @Test
    public void aChatOpenedOverTheGroupChatKeepsEachItsOwn() throws Exception {
        // A single photo, c.jpg, for the picker in the member's chat.
        Media.paths = new String[]{file("c.jpg", new byte[]{(byte) 0xFF, (byte) 0xD8, 9}).getPath()};
        Robolectric.setupContentProvider(Media.class, "media");
        SqlitUtils.getIntancet().initSingleChat(ctx).add(row("1002", "h1", System.currentTimeMillis() - 9000, "1", "早上好"));
        ChatActivity group = open(groupIntent());
        ActivityController<?> groupScreen = opened.get(0);
        teacher.chat("21002+3+" + System.nanoTime(), "周五开家长会", "2001", "2", 0, "文字");
        // The group was emptied in setUp, so the live message is all it shows.
        await(() -> shown(group).equals(List.of("周五开家长会")));

        group.findViewById(R.id.chat_member).performClick();
        Intent toMembers = shadowOf(group).getNextStartedActivity();
        // The member list covers the group screen, so that screen is paused and stopped by hand.
        groupScreen.pause().stop();
        ActivityController<GroupMemberActivity> members = Robolectric.buildActivity(GroupMemberActivity.class, toMembers).setup();
        AdapterView<?> list = members.get().findViewById(R.id.my_msg_lv);
        // The member list fills asynchronously; three entries are expected.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1); // 李老师
        members.pause().stop();
        ChatActivity single = open(shadowOf(members.get()).getNextStartedActivity());
        teacher.chat("11002+3+" + System.nanoTime(), "在吗", "1001", "1", 0, "文字");
        // The single chat shows the stored row and the live one, and the group screen underneath
        // must not take them.
        await(() -> shown(single).equals(List.of("早上好", "在吗")));
        ActivityController<PhotoActivity> picker = pickFirstPhoto(single);
        picker.get().photo_send.performClick();
        picker.pause().stop().destroy();
        assertTrue(teacher.message().getPicture().startsWith(DDWXUrl.uploading_icon));
        idle();
        // Stored row, live row and the sent picture; the group still shows only its own message.
        assertEquals(3, shown(single).size());
        assertEquals(List.of("周五开家长会"), shown(group));

        // back to the member list, where the group's history is cleared, then to the group chat
        ActivityController<?> singleScreen = opened.remove(1);
        single.finish();
        singleScreen.pause();
        members.restart().resume();
        members.get().findViewById(R.id.group_member_close).performClick();
        // Confirming the popup clears the group's stored history.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.poputils_confirm).performClick();
        members.get().finish();
        members.pause();
        // The member list finishes without a result, as a back press would.
        shadowOf(group).receiveResult(toMembers, Activity.RESULT_CANCELED, null);
        // The restarted group screen must reload, dropping the cleared message.
        groupScreen.restart().resume();
        members.stop().destroy();
        singleScreen.stop().destroy(); // a screen closed quickly may end only now
        idle();
        assertEquals(List.of(), shown(group));
        teacher.chat("21002+4+" + System.nanoTime(), "回到群里", "2001", "2", 0, "文字");
        await(() -> shown(group).equals(List.of("回到群里")));
    }

    /**
     * A message that comes while the list is drawn, or while the chat is paused, reaches the
     * list on the list's thread; a resume adds no second text watcher.
     */
    @Test
    public void messagesReachTheListOnItsThreadAlsoWhilePaused() throws Exception {
        SqlitUtils.getIntancet().initSingleChat(ctx).add(row("1002", "h1", System.currentTimeMillis() - 9000, "1", "早上好"));
        ChatActivity chat = single();
        ListView lv = ((PullToRefreshListView) chat.findViewById(R.id.chat_lv)).getRefreshableView();
        teacher.chat("11002+6+" + System.nanoTime(), "在吗", "1001", "1", 0, "文字");
        long deadline = System.currentTimeMillis() + 20000;
        // Waits without draining the looper until the handler has queued message 0, so the list's
        // data is still unchanged at the layout below.
        while (!chat.handler.hasMessages(0)) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
        // A layout pass before the list heard of the message finds as many rows as it counted.
        lv.layout(0, 0, lv.getWidth(), lv.getHeight() + 1);
        // A pause followed by a resume must not register the input's text watcher again.
        opened.get(0).pause().resume();
        idle();
        assertEquals(List.of("早上好", "在吗"), shown(chat));
        // mListeners is the private list of text watchers on the TextView.
        List<?> watchers = ReflectionHelpers.getField(chat.findViewById(R.id.chat_import), "mListeners");
        assertEquals(1, watchers.size());
    }

    /**
     * A recycled row binds at once, while the file servers don't answer, with its own resend
     * button and a voice bubble that plays nothing until its voice is here.
     */
    @Test
    public void aRecycledRowBindsAtOnceWithItsOwnButtons() throws Exception {
        SingleChat store = SqlitUtils.getIntancet().initSingleChat(ctx);
        long t = System.currentTimeMillis() - 9000;
        ShowData picture = row("1002", "r1", t, "2", null);
        picture.setPicture(file("p.jpg", new byte[]{(byte) 0xFF, (byte) 0xD8, 7}).getPath());
        picture.setSuccess(1);
        store.add(picture);
        ShowData voice = row("1002", "r2", t + 1000, "2", null);
        voice.setVoice(file("v.amr", new byte[]{'#', '!', 'A', 'M', 'R', 10, 7}).getPath());
        voice.setVoiceDurationn(1);
        store.add(voice);
        ShowData pending = row("1002", "r3", t + 2000, "2", null);
        pending.setVoice("加载失败");
        // The reply a retry would download; the voice text marks that download as failed.
        pending.setVideoUrl("{\"code\":\"1\",\"groupName\":\"group1\",\"fileName\":\"M00/00/00/v2.amr\"}");
        pending.setSuccess(1);
        store.add(pending);
        String icons = DDWXUrl.uploading_icon, voices = DDWXUrl.download_voice;
        // A loopback socket that accepts connections and never answers, so uploads and downloads
        // hang instead of failing.
        ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        try {
            DDWXUrl.uploading_icon = DDWXUrl.download_voice = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            ChatActivity chat = single();
            ListView lv = ((PullToRefreshListView) chat.findViewById(R.id.chat_lv)).getRefreshableView();
            // One row view is bound to position 0 and then reused for positions 1 and 2, as a
            // recycling list would reuse it.
            View v = chat.adapter.getView(0, null, lv);
            long start = System.currentTimeMillis();
            // This resend starts an upload that hangs; binding must not wait for it.
            v.findViewById(R.id.chat_left_anew).performClick();
            chat.adapter.getView(1, v, lv);
            chat.adapter.getView(2, v, lv);
            // All three bindings, including the one after the hanging resend, finish within 2 s.
            assertTrue(System.currentTimeMillis() - start < 2000);
            // Rebound to the pending voice row, the resend button belongs to that row and is
            // enabled.
            assertTrue(v.findViewById(R.id.chat_left_anew).isEnabled());
            // The voice row has no local file yet, so its bubble gets no click listener.
            assertTrue(!v.findViewById(R.id.recorder_left_length).hasOnClickListeners());
        } finally {
            // The uploads and downloads queued here end before the servers are back.
            silent.close();
            // Closing the socket lets the hung requests end; a countdown task queued on
            // ThreadHelper is awaited for up to 30 s before the URLs are restored.
            CountDownLatch drained = new CountDownLatch(1);
            ThreadHelper.getInstance().addThread(drained::countDown);
            assertTrue(drained.await(30, TimeUnit.SECONDS));
            DDWXUrl.uploading_icon = icons;
            DDWXUrl.download_voice = voices;
        }
    }

    /**
     * A recording follows the gesture on the button pressed, also after another chat screen
     * was opened and closed over this one: a new one within the too-short notice's 1.3 s keeps its
     * dialog, and one whose gesture the list takes is dropped.
     */
    @Test
    public void eachRecordingFollowsItsOwnGesture() throws Exception {
        ChatActivity chat = single();
        // A group chat opened and destroyed over this one must not take over this screen's
        // recording gesture.
        open(groupIntent());
        opened.remove(1).pause().stop().destroy();
        chat.findViewById(R.id.voice).performClick();
        View button = chat.findViewById(R.id.voice_but);
        // A press followed at once by a release makes a recording that is too short.
        press(button);
        android.app.Dialog first = ShadowDialog.getLatestDialog();
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(chat.getString(R.string.tooshort), ((android.widget.TextView) first.findViewById(R.id.recorder_dialogtext)).getText().toString());
        // One second later, still within the notice's 1.3 s, a new press starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        press(button);
        android.app.Dialog second = ShadowDialog.getLatestDialog();
        // After another 350 ms the old dialog must be gone and the new one showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        assertTrue(!first.isShowing());
        assertTrue(second.isShowing());
        // CANCEL stands for the list taking the gesture: the dialog closes and the recorded file
        // must not exist.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 5, 5, 0));
        assertTrue(!second.isShowing());
        assertTrue(!new File(com.torsanix.view.Audiomanager.getInstance().getCurPath()).exists());
    }

    /** The connectivity receiver's NetEvent shows the offline banner. */
    @Test
    public void offlineBannerFollowsConnectivityChanges() throws Exception {
        ChatActivity chat = single();
        assertEquals(View.GONE, chat.findViewById(R.id.chat_net).getVisibility());
        // Clearing the active network and broadcasting the change is what drives the connectivity
        // receiver.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_net).getVisibility());
    }

    // ------------------------------------------------------------------------------------

    /** A finger held on the voice button until it records. */
    private static void press(View button) {
        // DOWN, then a long click, starts the recording; idle runs what those two post.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.performLongClick();
        idle();
    }

    /** As GroupMemberActivity opens a chat with a member. */
    private ChatActivity single() {
        return open(new Intent().putExtra("type", "1").putExtra("id", "1002").putExtra("name", "李老师")
                .putExtra("ignore", 0).putExtra("className", "大一班(阳光幼儿园)"));
    }

    /** As the group list opens the chat of 2001. */
    private static Intent groupIntent() {
        return new Intent().putExtra("type", "2").putExtra("id", "2001").putExtra("name", "大一班(阳光幼儿园)")
                .putExtra("className", "大一班").putExtra("ignore", 0);
    }

    /** The chat's "+" panel opens the picker, where the first photo is chosen. */
    private static ActivityController<PhotoActivity> pickFirstPhoto(ChatActivity chat) {
        chat.findViewById(R.id.function).performClick();
        idle();
        chat.findViewById(R.id.icon_chat_pic).performClick();
        Intent next = shadowOf(chat).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<PhotoActivity> picker = Robolectric.buildActivity(PhotoActivity.class, next).setup();
        GridView grid = picker.get().findViewById(R.id.photo_gv);
        // The grid is measured and laid out by hand so that its first child exists.
        grid.measure(1000, 1000);
        grid.layout(0, 0, 1000, 1000);
        grid.getChildAt(0).findViewById(R.id.photo_ch).performClick();
        return picker;
    }

    /** The words of the rows the chat's list shows, oldest first. */
    private static List<String> shown(ChatActivity chat) {
        ListView lv = ((PullToRefreshListView) chat.findViewById(R.id.chat_lv)).getRefreshableView();
        List<String> words = new ArrayList<>();
        // Header views shift adapter positions, so counting starts after them; a null adapter
        // gives an empty list.
        for (int i = lv.getHeaderViewsCount(); lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            words.add(((ShowData) lv.getAdapter().getItem(i)).getWord());
        }
        return words;
    }

    private ChatActivity open(Intent intent) {
        ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class,
                intent.setClass(ctx, ChatActivity.class)).setup();
        // Recorded so that tearDown ends it.
        opened.add(c);
        idle();
        // Measured so that views reading their size have one.
        c.get().findViewById(R.id.chat_activity).measure(1080, 1920);
        return c.get();
    }

    private static ShowData row(String partner, String msgId, long time, String send, String word) {
        // Every row built here belongs to a single chat between 1001 and the given partner; the
        // send flag and word are set afterwards.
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
        // A fresh view on each call, so no bound state carries over from an earlier call.
        return chat.adapter.getView(position, null, lv);
    }

    private static String text(ChatActivity chat, int position, int id) {
        return ((android.widget.TextView) row(chat, position).findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 20 ms for up to 20 s, draining the main looper each time, and drains once more
     * after success so posted follow-ups run.
     */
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
        /**
         * Set by each test before the provider is registered.
         */
        static String[] paths;

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            // Columns take their names from the caller's projection. Each row holds path, size,
            // index as id and file name, in that order, so the projection must name four matching
            // columns.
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
        /**
         * Every frame the server pushes to her, as text; next filters them by type.
         */
        final LinkedBlockingQueue<String> frames = new LinkedBlockingQueue<>();
        final TcpServices tcp = new TcpServices(this);
        final long uid;
        /**
         * Only messages dated at or after her connection count as 1001's replies in this test.
         */
        final long since = System.currentTimeMillis();

        Peer(long uid) {
            this.uid = uid;
            // Connects, then sends a type-1 login frame for this uid with lastIndex 0.
            assertTrue(tcp.connect2Server(DDWXUrl.IP, DDWXUrl.Port));
            tcp.send(("{\"type\":1,\"uid\":" + uid + ",\"sessionId\":\"0\",\"lastIndex\":0}").getBytes());
        }

        void chat(String msgId, String content, String to, String type, int seconds, String kind) {
            // Built with the same chat command the app itself uses.
            tcp.send(RequestCommond.chat(new ChatSendData().chat_send_data(msgId, content, to, "" + uid, type, seconds, kind)));
        }

        /** The next frame of this type. */
        SocketAccept next(int type) throws Exception {
            long deadline = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < deadline) {
                idle();
                String frame = frames.poll(50, TimeUnit.MILLISECONDS);
                // Frames of other types are dropped during the search.
                SocketAccept accept = frame == null ? null : (SocketAccept) GsonUtils.getInstance().analysis(frame, SocketAccept.class);
                if (accept != null && accept.getType() == type) {
                    return accept;
                }
            }
            throw new AssertionError("no frame of type " + type);
        }

        void receipt() throws Exception {
            // Type 2 is the server's receipt for a chat she sent.
            assertTrue(next(2).isSuccess());
        }

        /** The next message 1001 sent her after she logged in. */
        SocketAccept.Result.Streams.Data.MessageChat message() throws Exception {
            while (true) {
                // Loops over type-5 frames until one carries a stream from 1001 dated after she
                // connected; each next may throw after 20 s.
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
            // Runs on the link's thread; the queue hands each frame over to the test thread.
            frames.add(objData.toString());
        }
    }
}
