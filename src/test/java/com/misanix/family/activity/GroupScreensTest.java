/*
 * Robolectric tests that drive the group screens, the search screen, the contact card and the
 * message box against a local chat server. Before each test, login() starts the server, stores
 * user 1001 in shared preferences, logs in through the Connect singleton and waits for the group
 * list; after each test, logOut() tears these down. Other users' messages go straight to the
 * server through sendAs() as length-prefixed JSON frames. Work done on the link's threads is
 * awaited with waitFor(), which keeps running the main looper. Tests share the SqlitUtils
 * database, the preferences and the static field last.
 */
package com.misanix.family.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.misanix.family.R;
import com.misanix.family.bean.ChatLists;
import com.misanix.family.bean.ShowData;
import com.misanix.family.dao.GroupChat;
import com.misanix.family.dao.GroupList;
import com.misanix.family.dao.GroupMemberList;
import com.misanix.family.dao.RecentlyMsg;
import com.misanix.family.dao.SingleChat;
import com.misanix.family.dao.SqlitUtils;
import com.misanix.family.net.Connect;
import com.misanix.family.unfinished.AllMessageActivity;
import com.misanix.family.utils.DDWXUrl;
import com.misanix.family.utils.SPUtils;
import com.misanix.family.view.SideBar;

import localserver.LocalServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The group screens of the chat, logged in as user 1001 of
 * stubs/localserver/chat.json (1001 is in group 2001 大一班 with 1002-1004; 1004 is the head, type 2).
 */
@RunWith(RobolectricTestRunner.class)
public class GroupScreensTest {

    private Application app;

    @Before
    public void logIn() {
        // The server must be running before loginData connects, and both preference keys must name
        // 1001 before the login reads them.
        app = RuntimeEnvironment.getApplication();
        LocalServers.start();
        SPUtils.put(app, "ChatUserId", "1001");
        SPUtils.put(app, "client", "1001");
        // Login runs on the link's threads, so its group list reaches the table later; the wait
        // below keeps the test from reading an empty table.
        Connect.getInstance(app).loginData(null);
        final GroupList groups = SqlitUtils.getIntancet().initGroupList(app);
        waitFor("group list", () -> groups.selects().size() == 1);
    }

    @After
    public void logOut() {
        // The link is destroyed before the database is closed, so no reply can write to a closed
        // database; the next test then logs in again.
        Connect.getInstance(app).Destroy();
        SqlitUtils.getIntancet().close();
    }

    /** Members from the server, call one, chat with one. */
    @Test
    public void groupMembersFromServer() {
        GroupMemberActivity members = Robolectric.buildActivity(GroupMemberActivity.class, memberIntent()).setup().get();
        assertEquals("大一班", text(members, R.id.group_member_name));
        assertEquals("阳光幼儿园", text(members, R.id.group_member_kindergarten));
        final AdapterView<?> lv = members.findViewById(R.id.my_msg_lv);
        // the head (type 2) is not listed
        waitFor("members", () -> names(lv).equals(List.of("王小明妈妈", "李老师", "张丽爸爸")));
        assertEquals(View.GONE, members.findViewById(R.id.group_member_progress).getVisibility());

        // Row 1 is the second member shown, built fresh with no recycled view so its own buttons
        // are clicked.
        View teacher = lv.getAdapter().getView(1, null, lv);
        teacher.findViewById(R.id.group_member_telephone).performClick();
        // getNextStartedActivity removes the intent it returns, so the chat intent checked next is
        // the only one left.
        Intent call = shadowOf(members).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13800001002", call.getDataString());

        lv.performItemClick(teacher, 1, 1);
        Intent chat = shadowOf(members).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("1", chat.getStringExtra("type"));
        assertEquals("1002", chat.getStringExtra("id"));
        assertEquals("李老师", chat.getStringExtra("name"));
        assertEquals("大一班(阳光幼儿园)", chat.getStringExtra("className"));
    }

    /** A member tapped while the server's list comes in is the member shown. */
    @Test
    public void memberTappedWhileServerListArrives() {
        // Storing the members first makes the screen open with rows from the table while its own
        // request to the server is still pending.
        loadMembers();
        GroupMemberActivity members = Robolectric.buildActivity(GroupMemberActivity.class, memberIntent()).setup().get();
        final AdapterView<?> lv = members.findViewById(R.id.my_msg_lv);
        // the stored rows are shown; the link's threads handle the reply while the screen's thread taps
        String shown = names(lv).get(1);
        // The loop never runs the main looper, so anything posted to it waits until the final
        // waitFor; for three seconds each tap must still start the chat with the name shown at the
        // start.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            lv.performItemClick(null, 1, 1);
            // Each tap's intent is removed as it is read, so every tap is checked on its own.
            assertEquals(shown, shadowOf(members).getNextStartedActivity().getStringExtra("name"));
        }
        waitFor("members", () -> names(lv).equals(List.of("王小明妈妈", "李老师", "张丽爸爸")));
    }

    /** Do-not-disturb on and off, kept by the server and in the group list. */
    @Test
    public void doNotDisturbOnAndOff() {
        GroupMemberActivity members = Robolectric.buildActivity(GroupMemberActivity.class, memberIntent()).setup().get();
        final ImageView nomsg = members.findViewById(R.id.group_member_nomsg);
        // The ignore flag is read from the stored group row, which the click changes through the
        // server's reply.
        final GroupList groups = SqlitUtils.getIntancet().initGroupList(app);
        nomsg.performClick();
        waitFor("ignore on", () -> groups.select_ignore("2001").get(0).getIgnore() == 1);
        assertEquals(R.drawable.group_member_msg, shadowOf(nomsg.getDrawable()).getCreatedFromResId());

        // The screen is opened again to check that it reads the icon back from the stored flag
        // rather than keeping it in memory.
        members.finish();
        members = Robolectric.buildActivity(GroupMemberActivity.class, memberIntent()).setup().get();
        final ImageView again = members.findViewById(R.id.group_member_nomsg);
        assertEquals(R.drawable.group_member_msg, shadowOf(again.getDrawable()).getCreatedFromResId());
        again.performClick();
        waitFor("ignore off", () -> groups.select_ignore("2001").get(0).getIgnore() == 0);
        assertEquals(R.drawable.group_member_nomsg, shadowOf(again.getDrawable()).getCreatedFromResId());
    }

    /** Clear the group's history from the member screen opened in its chat. */
    @Test
    public void clearGroupHistoryWithConfirm() throws Exception {
        // The group message goes through the server and reaches the table through the link, so the
        // chat screen can load it.
        sendAs(1002, 2, 2001, "明天穿园服");
        final GroupChat groupChat = SqlitUtils.getIntancet().initGroupChat(app);
        waitFor("stored", () -> groupChat.select("2001", 0, 20).size() > 0);

        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, groupChatIntent()).setup();
        // rows still coming in on the link join the list on the main thread
        waitFor("stored rows shown", () -> groupChat.select("2001", 0, 20).size() == chat.get().select.size());
        GroupMemberActivity members = clearHistory(chat.get());
        assertEquals("已清空聊天记录", ShadowToast.getTextOfLatestToast());
        // clearHistory checks the window dimmed to 0.5 while the popup shows; 1 here means the
        // confirm click restored it.
        assertEquals(1f, members.getWindow().getAttributes().alpha, 0.01);
        assertEquals(0, groupChat.select("2001", 0, 20).size());

        // again from the chat opened anew, now empty (it has no list adapter)
        chat.pause().stop().destroy();
        // The toast is reset so the check below must see a new toast, not the one from the first
        // clear.
        ShadowToast.reset();
        clearHistory(Robolectric.buildActivity(ChatActivity.class, groupChatIntent()).setup().get());
        assertEquals("已清空聊天记录", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The extras match the chat's own extras for a group: type "2" and the group id.
     */
    private Intent groupChatIntent() {
        // as the group list opens the chat
        Intent open = new Intent(app, ChatActivity.class);
        open.putExtra("id", "2001");
        open.putExtra("type", "2");
        open.putExtra("name", "大一班(阳光幼儿园)");
        return open;
    }

    /** Opens the chat's member screen and confirms "clear the history" in its popup. */
    private GroupMemberActivity clearHistory(ChatActivity chat) {
        chat.findViewById(R.id.chat_member).performClick();
        // The member screen is built from the intent the chat actually sent, so its extras come
        // from ChatActivity.
        Intent intent = shadowOf(chat).getNextStartedActivity();
        GroupMemberActivity members = Robolectric.buildActivity(GroupMemberActivity.class, intent).setup().get();
        members.findViewById(R.id.group_member_close).performClick();
        assertEquals(0.5f, members.getWindow().getAttributes().alpha, 0.01);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.poputils_confirm).performClick();
        // Runs work the confirm click posted, including the toast and the restored window alpha.
        idle();
        return members;
    }

    /** The partner card from a single chat (type 1) and from the server (type 2). */
    @Test
    public void partnerCardBothTypes() {
        loadMembers();
        // sing_select returns the stored rows of one user; the first row is passed as the card's
        // "str" extra.
        GroupMemberList memberList = SqlitUtils.getIntancet().initGroupMemberList(app);
        Intent single = new Intent(app, CompileActivity.class);
        single.putExtra("type", 1);
        single.putExtra("str", memberList.sing_select("1002").get(0));
        // The index extra is passed through: the profile intent checked below must carry the same
        // 1.
        single.putExtra("index", 1);
        CompileActivity card = Robolectric.buildActivity(CompileActivity.class, single).setup().get();
        idle();
        AdapterView<?> grid = card.findViewById(R.id.compile_gv);
        assertEquals(List.of("李老师"), names(grid));
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Intent profile = shadowOf(card).getNextStartedActivity();
        assertEquals(UserDataActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(1, profile.getIntExtra("index", 0));
        assertEquals("1002", ((ChatLists) profile.getSerializableExtra("data")).getAuthorId());

        // Clearing this preference makes the type 2 card fetch its members from the server, as the
        // wait for the list below needs.
        SPUtils.put(app, "compile_data", "");
        Intent group = new Intent(app, CompileActivity.class);
        group.putExtra("type", 2);
        group.putExtra("ID", "2001");
        card = Robolectric.buildActivity(CompileActivity.class, group).setup().get();
        final AdapterView<?> members = card.findViewById(R.id.compile_gv);
        // Unlike the member screen, this grid lists all four members, the head too; last holds
        // each list seen so a timeout shows it.
        waitFor("members of 2001", () -> (last = names(members)).equals(List.of("王小明妈妈", "李老师", "张丽爸爸", "陈园长")));
        assertEquals(View.GONE, card.findViewById(R.id.loading_process_dialog_progressBar).getVisibility());
    }

    /** Search members and groups, and the profile of a parent, a teacher and the head. */
    @Test
    public void searchAndProfiles() {
        loadMembers();
        SeekActivity seek = Robolectric.buildActivity(SeekActivity.class).setup().get();
        // Before any text is typed, only the seek_ti view is shown.
        assertEquals(View.VISIBLE, seek.findViewById(R.id.seek_ti).getVisibility());
        EditText input = seek.findViewById(R.id.seek_name);
        AdapterView<?> sing = seek.findViewById(R.id.sing_lv);
        AdapterView<?> groups = seek.findViewById(R.id.group_lv);

        // setText fires the screen's text watcher at once, so the lists below are checked with no
        // looper run.
        input.setText("老师");
        assertEquals(View.VISIBLE, seek.findViewById(R.id.sing_ll).getVisibility());
        assertEquals(View.GONE, seek.findViewById(R.id.group_ll).getVisibility());
        assertEquals(List.of("李老师"), names(sing));
        UserDataActivity teacher = profile(seek, sing, 0);
        assertEquals("老师", text(teacher, R.id.user_bq));
        assertEquals("李老师", text(teacher, R.id.user_name));
        assertEquals("大一班班主任", text(teacher, R.id.user_nick));
        teacher.findViewById(R.id.user_ic).performClick();
        // Clicking the avatar opens a popup window, not another screen.
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
        teacher.findViewById(R.id.user_send).performClick();
        Intent chat = shadowOf(teacher).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("1", chat.getStringExtra("type"));
        assertEquals("1002", chat.getStringExtra("id"));
        teacher.findViewById(R.id.user_mobile).performClick();
        assertEquals("tel:13800001002", shadowOf(teacher).getNextStartedActivity().getDataString());

        // the head, stored for a second group too, is listed once
        GroupMemberList memberList = SqlitUtils.getIntancet().initGroupMemberList(app);
        ChatLists head = memberList.sing_select("1004").get(0);
        head.setGroupId("2901");
        // A second row for user 1004 under another group id, so the search must still show that
        // user once.
        memberList.Add(head);
        assertEquals(2, memberList.sing_select("1004").size());
        input.setText("园长");
        assertEquals(List.of("陈园长"), names(sing));
        assertEquals("园长", text(profile(seek, sing, 0), R.id.user_bq));
        input.setText("爸爸");
        assertEquals("家长", text(profile(seek, sing, 0), R.id.user_bq));

        input.setText("大一");
        assertEquals(View.GONE, seek.findViewById(R.id.sing_ll).getVisibility());
        assertEquals(List.of("大一班(阳光幼儿园)"), names(groups));
        groups.performItemClick(groups.getAdapter().getView(0, null, groups), 0, 0);
        Intent group = shadowOf(seek).getNextStartedActivity();
        assertEquals("2", group.getStringExtra("type"));
        assertEquals("2001", group.getStringExtra("id"));

        // LIKE matches "an" in "Anna妈妈" whatever the case; its first "a" comes after an "n"
        ChatLists anna = memberList.sing_select("1003").get(0);
        anna.setAuthorId("1009");
        anna.setAuthorNick("Anna妈妈");
        memberList.Add(anna);
        input.setText("an");
        assertEquals(List.of("Anna妈妈"), names(sing));

        // With no match, both result sections give way to seek_ti again.
        input.setText("没有这个人");
        assertEquals(View.VISIBLE, seek.findViewById(R.id.seek_ti).getVisibility());
        assertEquals(View.GONE, seek.findViewById(R.id.group_ll).getVisibility());
    }

    /** The group list sorted by pinyin initials, "#" last, with the side bar. */
    @Test
    public void groupListByPinyinWithSideBar() {
        // more stored groups beside the server's 大一班, as a 1000 reply stores them
        GroupList groupList = SqlitUtils.getIntancet().initGroupList(app);
        // These rows carry only an id and a name, like the quiet conversation in
        // messageBoxUnreadCounts.
        groupList.add(group("2901", "小一班(阳光幼儿园)"));
        groupList.add(group("2902", "1班(阳光幼儿园)"));
        groupList.add(group("2903", "爱心班(阳光幼儿园)"));

        ChatListActivity list = Robolectric.buildActivity(ChatListActivity.class).setup().get();
        AdapterView<?> lv = list.findViewById(R.id.chat_list_lv);
        // The expected order follows the first letter of each name's pinyin, A, D, X, with the
        // name starting in a digit under "#" last.
        assertEquals(List.of("爱心班(阳光幼儿园)", "大一班(阳光幼儿园)", "小一班(阳光幼儿园)", "1班(阳光幼儿园)"), names(lv));

        SideBar sideBar = list.findViewById(R.id.sidrbar);
        // Each letter gets an equal slot of height/length, so 23.5 slots down is the middle of
        // slot 23; with a height of 470 and 47 slots that is 235.
        float y = sideBar.getHeight() * (23 + 0.5f) / SideBar.letters.length;   // "X"
        sideBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
        TextView dialog = list.findViewById(R.id.dialog);
        assertEquals("X", dialog.getText().toString());
        assertEquals(View.VISIBLE, dialog.getVisibility());
        // The list's selection is applied through the main looper, so it shows only after idle.
        idle();
        // Position 2 is the first group under "X", the third row of the sorted list.
        assertEquals(2, lv.getSelectedItemPosition());
        sideBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, y, 0));
        assertEquals(View.INVISIBLE, dialog.getVisibility());

        // Row 1 is group 2001 after sorting, not the first group that was stored.
        lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
        Intent chat = shadowOf(list).getNextStartedActivity();
        assertEquals("2", chat.getStringExtra("type"));
        assertEquals("2001", chat.getStringExtra("id"));
        assertEquals("大一班(阳光幼儿园)", chat.getStringExtra("name"));
    }

    /** The message box counts what arrives while it is open; its header follows MessageNumberEvent. */
    @Test
    public void messageBoxUnreadCounts() throws Exception {
        // what the server kept for 1001 from earlier tests arrives before the box opens
        sendAs(1002, 1, 1001, "早上好");
        final SingleChat singleChat = SqlitUtils.getIntancet().initSingleChat(app);
        // The box reads the table when it opens, so earlier messages must be stored first or they
        // would be counted as new arrivals.
        waitFor("earlier messages", () -> singleChat.select("1002", 0, 100).size() > 0);
        // a stored conversation with no text and no picture
        ShowData quiet = group("1005", "赵老师");
        quiet.setAuthorType("1");
        SqlitUtils.getIntancet().initRecentlyMsg(app).add(quiet);
        // a chat closed before the app restarted: its empty id is read back from the file as a new string
        SPUtils.put(app, "msg_num_id", new String(""));
        AllMessageActivity box = Robolectric.buildActivity(AllMessageActivity.class).setup().get();
        // The like badge starts hidden; the count is stored only after the box is open.
        assertEquals(View.INVISIBLE, box.findViewById(R.id.like_unread_msg).getVisibility());
        SPUtils.put(app, "1001all_msg_like", 3);   // as the push service counts a like

        sendAs(1002, 2, 2001, "今天下午开家长会");
        sendAs(1003, 2, 2001, "收到");
        sendAs(1003, 1, 1001, "你好");
        final AdapterView<?> lv = box.findViewById(R.id.my_msg_lv);
        // unread returns "none" while a row is missing, so the test waits until both rows show
        // counts: 2 for the two group texts, 1 for the single text.
        waitFor("three messages", () -> lv.getAdapter() != null && unread(lv, "大一班(阳光幼儿园)").equals("2")
                && unread(lv, "张丽爸爸").equals("1"));
        assertEquals(View.VISIBLE, box.findViewById(R.id.like_unread_msg).getVisibility());
        // The header reads the stored like count of 3 again after the messages come in.
        assertEquals("3", text(box, R.id.like_unread_msg));

        // the group's row, recycled for the quiet one, shows neither the group's text nor its avatar
        View row = lv.getAdapter().getView(names(lv).indexOf("大一班(阳光幼儿园)"), null, lv);
        final ImageView header = row.findViewById(R.id.msg_item_header);
        // The group's avatar loads after the row is built, so the wait makes sure the row really
        // shows it before it is reused.
        waitFor("group avatar", () -> shadowOf(header.getDrawable()).getCreatedFromResId() != R.drawable.user_default);
        // Passing row as convertView reuses the group's view for the quiet conversation, which
        // must reset the text and the avatar.
        lv.getAdapter().getView(names(lv).indexOf("赵老师"), row, lv);
        assertEquals("", ((TextView) row.findViewById(R.id.msg_item_msg)).getText().toString());
        assertEquals(R.drawable.user_default, shadowOf(header.getDrawable()).getCreatedFromResId());

        box.findViewById(R.id.all_msg_like).performClick();
        assertEquals("file:///android_asset/widget/html/my/comment_list.html",
                shadowOf(box).getNextStartedActivity().getStringExtra("startUrl"));
        // Opening the likes page resets the stored like count to 0.
        assertEquals(0, (int) (Integer) SPUtils.get(app, "1001all_msg_like", -1));

        int at = names(lv).indexOf("大一班(阳光幼儿园)");
        lv.performItemClick(lv.getAdapter().getView(at, null, lv), at, at);
        Intent chat = shadowOf(box).getNextStartedActivity();
        assertEquals("2", chat.getStringExtra("type"));
        assertEquals("2001", chat.getStringExtra("id"));
        // Opening the group's chat clears its badge at once, with no looper run.
        assertEquals("", unread(lv, "大一班(阳光幼儿园)"));

        int single = names(lv).indexOf("张丽爸爸");
        // The long-click listener is called directly because the view's long click does not reach
        // the list's listener.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(single, null, lv), single, single);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.my_delect).performClick();
        assertFalse(names(lv).contains("张丽爸爸"));
        List<String> stored = new ArrayList<>();
        // The deleted conversation must also be gone from the table, while the group's stays.
        for (ShowData data : SqlitUtils.getIntancet().initRecentlyMsg(app).select()) {
            stored.add(data.getAuthorNick());
        }
        assertFalse(stored.contains("张丽爸爸"));
        assertTrue(stored.contains("大一班(阳光幼儿园)"));
    }

    private Intent memberIntent() {
        // the extras ChatActivity sends for its group
        Intent intent = new Intent(app, GroupMemberActivity.class);
        intent.putExtra("groupClassName", "大一班");
        intent.putExtra("groupName", "大一班(阳光幼儿园)");
        // The icon comes from the stored group row, so this needs logIn's wait for the group list.
        intent.putExtra("groupIcon", SqlitUtils.getIntancet().initGroupList(app).select_ignore("2001").get(0).getAuthorIcon());
        intent.putExtra("groupId", "2001");
        return intent;
    }

    /**
     * Asks the server for group 2001's members and waits until all four, the head too, are stored.
     */
    private void loadMembers() {
        Connect.request_member(app, "2001");
        final GroupMemberList memberList = SqlitUtils.getIntancet().initGroupMemberList(app);
        waitFor("members stored", () -> memberList.selects("2001").size() == 4);
    }

    /**
     * Only the id and the name are set; the other fields keep ShowData's defaults.
     */
    private static ShowData group(String id, String name) {
        ShowData data = new ShowData();
        data.setAuthorId(id);
        data.setAuthorNick(name);
        return data;
    }

    /**
     * Taps a search result and builds the profile from the intent it started, so the extras are
     * the search screen's own.
     */
    private UserDataActivity profile(Activity seek, AdapterView<?> sing, int position) {
        sing.performItemClick(sing.getAdapter().getView(position, null, sing), position, position);
        return Robolectric.buildActivity(UserDataActivity.class, shadowOf(seek).getNextStartedActivity()).setup().get();
    }

    /** The unread badge of a message-box row: its text, or "" when hidden. */
    private static String unread(AdapterView<?> lv, String name) {
        int at = names(lv).indexOf(name);
        if (at < 0) {
            // "none" is never a badge's text, so a missing row fails any comparison and waitFor
            // keeps waiting.
            return "none";
        }
        TextView badge = lv.getAdapter().getView(at, null, lv).findViewById(R.id.unread_msg);
        // A hidden badge counts as "", so a count that has been cleared and one that was never
        // shown read the same.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    /** The name each row of a list shows. */
    private static List<String> names(AdapterView<?> lv) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = (ListAdapter) lv.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Every row is built with no recycled view, so earlier rows cannot change what later
            // rows show.
            View row = adapter.getView(i, null, lv);
            for (int id : new int[]{R.id.group_member_item_name, R.id.compile_name, R.id.seek_lv_tv, R.id.name,
                    R.id.msg_item_name}) {
                if (row.findViewById(id) != null) {
                    names.add(((TextView) row.findViewById(id)).getText().toString());
                }
            }
        }
        return names;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Another user of the chat server sends one text and waits for its receipt. */
    private static void sendAs(long uid, int chatType, long thirdId, String word) throws Exception {
        // Runs as a second client on its own socket, so the app's own link is not used.
        try (Socket socket = new Socket("127.0.0.1", DDWXUrl.Port)) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // The client id uses the sender and nanoTime, so each message's receipt can be told
            // apart from every other reply.
            String id = "t" + uid + "-" + System.nanoTime();
            // The login frame comes first, since the server must know the sender before it takes a
            // message.
            frame(out, "{\"type\":1,\"uid\":" + uid + ",\"lastIndex\":0}");
            frame(out, "{\"type\":2,\"uid\":" + uid + ",\"chatType\":" + chatType + ",\"thirdId\":" + thirdId
                    + ",\"clientId\":\"" + id + "\",\"word\":\"" + word + "\"}");
            // Replies that are not this message's receipt are read and skipped; if the server
            // closes the socket, readInt throws EOFException and the test fails.
            while (true) {
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                String reply = new String(bytes, StandardCharsets.UTF_8);
                if (reply.contains("\"sessionId\":\"" + id + "\"")) {
                    // The reply is the assert's message, so a failed receipt shows what the server
                    // said.
                    assertTrue(reply, reply.contains("\"success\":true"));
                    return;
                }
            }
        }
    }

    /**
     * Writes a 4-byte big-endian length and then the UTF-8 bytes; the length counts bytes, not
     * characters, so a 2-character Chinese text adds 6.
     */
    private static void frame(DataOutputStream out, String json) throws Exception {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
        // Flushing sends the frame now, since the caller waits for a reply.
        out.flush();
    }

    private static void idle() {
        // Runs every task now queued on the main looper, including those posted from the link's
        // threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Work of the chat link's threads reaches the screens through the main looper. */
    private static Object last;
    private static void waitFor(String what, BooleanSupplier done) {
        // Each wait gets 15 seconds.
        long wall = System.currentTimeMillis() + 15000;
        while (true) {
            // The looper runs before each check, so results posted by the link's threads are seen
            // before the condition is tested.
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > wall) {
                // fail throws an AssertionError, which ends the loop.
                fail("timed out waiting for " + what + " " + last);
            }
            try {
                // A short pause lets the link's threads run between checks.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt while waiting ends the test as an unchecked exception.
                throw new IllegalStateException(e);
            }
        }
    }
}
