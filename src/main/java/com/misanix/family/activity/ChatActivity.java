/*
 * Shows and sends the messages of one single or group conversation, paging stored rows from the
 * matching chat table into select, which a ChatAdapter shows. Text, emotions, photos and voice get
 * a message id and display row from ChatSendData and go out over the Connect socket, photos and
 * voice after an HTTP upload. Socket receipts and message batches reach Chat_backData, are parsed
 * on a ThreadHelper worker and return as handler messages that update rows and views on the main
 * thread. The static front field picks the one chat that takes photos picked through EventBus.
 */
package com.misanix.family.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.misanix.family.R;
import com.misanix.family.adapter.ChatAdapter;
import com.misanix.family.application.MyApplication;
import com.misanix.family.bean.ChatLists;
import com.misanix.family.bean.NetEvent;
import com.misanix.family.bean.PhotoInfo;
import com.misanix.family.bean.Photos;
import com.misanix.family.bean.ShowData;
import com.misanix.family.bean.SocketAccept;
import com.misanix.family.bean.VideoData;
import com.misanix.family.dao.GroupChat;
import com.misanix.family.dao.GroupMemberList;
import com.misanix.family.dao.RecentlyMsg;
import com.misanix.family.dao.SingleChat;
import com.misanix.family.dao.SqlitUtils;
import com.misanix.family.fastdfs.ProtoCommon;
import com.misanix.family.fragment.EmojiFragment;
import com.misanix.family.fragment.FunctionFragment;
import com.misanix.family.model.ChatSendData;
import com.misanix.family.net.BackData;
import com.misanix.family.net.Connect;
import com.misanix.family.net.ThreadHelper;
import com.misanix.family.utils.DDWXUrl;
import com.misanix.family.utils.FirstEvent;
import com.misanix.family.utils.GsonUtils;
import com.misanix.family.utils.HttpUtils;
import com.misanix.family.utils.NetUtils;
import com.misanix.family.utils.ParseEmojiMsgUtil;
import com.misanix.family.utils.SPUtils;
import com.misanix.family.utils.VoiceDownload;
import com.misanix.family.utils.ZoomImage;
import com.welmenia.coder.MediaManager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torsanix.view.AudioButton;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * HandlerLeak silences lint's warning about the non-static inner Handler below;
 * ClickableViewAccessibility silences the one about touch listeners that never call performClick.
 */
@SuppressLint({"HandlerLeak", "ClickableViewAccessibility"})
public class ChatActivity extends FragmentActivity implements View.OnClickListener, BackData, View.OnLayoutChangeListener {
    // Only one of the two DAOs is created in initialize: singleChat when type is "1", groupChat
    // otherwise, so every use has to branch on type the same way.
    private GroupChat groupChat;
    private SingleChat singleChat;
    // Offset and row count for the chat DAOs' paging; start_index is rewritten before each query
    // and page_size is never changed.
    private int start_index = 0, page_size = 20;
    private ImageView chat_back, voice, function, chat_face, chat_member;
    private FrameLayout chat_function;
    // Photos chosen in the picker; replaced wholesale by the list a FirstEvent carries, and each
    // entry's getData() is passed to SendPhoto as a file path.
    private List<Photos> photos;
    private TextView chat_net, opposite_side;
    private Button chat_send;
    private PullToRefreshListView plv;
    private AudioButton voice_but;
    private ListView chat_lv;
    private RecentlyMsg recentlyMsg;
    // Bytes of the photo SendPhoto is uploading, reset to null at the start of each call.
    private byte[] photoBytes = null;
    // Null until handler code 0 first runs; code 0 then builds it once over select.
    public ChatAdapter adapter;
    private MyApplication application;
    // Created once in initialize and swapped into the chat_function container by switchFragment.
    private Fragment functionFragment, emojiFragment;
    private FragmentManager fragmentManager;
    // The panel fragment now shown; it starts as a bare Fragment that is never added, so the first
    // switch hides that placeholder.
    private Fragment last;
    //	留言ＥｄＩＴ
    public EditText chat_import;
    // Shared socket from Connect.getInstance; used for every send and for the chatData
    // registration in onResume.
    private Connect connect;
    private RelativeLayout chat_activity;
    private LinearLayout chat_ll;

    //    数据组
    private ShowData data;
    // One page from a chat DAO; loadData copies it into select, and onRefresh leaves it filled for
    // handler code 1 to read later, which is why it is a field.
    private ArrayList<ShowData> page_list;
    // Builds message ids, display rows, stored rows and socket payloads for every kind of send.
    private ChatSendData chatSendData;
    //    全局对象集合
    public ArrayList<ShowData> select;
    //    uid
    private String uid;
    //    昵称
    private String cName;
    //    头像
    private String cIcon;
    //	对方ＩＣＯＮ
    public String icon;
    //	对方地址
    private String Locality;
    //	会话类型（1 单聊，2 群聊）
    private String type;
    //	消息ＩＤ
    private String msgId;
    // chatId is the conversation id from the "id" extra, the key for DAO queries and, parsed as a
    // long, the thirdId matched in incoming streams.
    private String chatId, className, name;
    private LinearLayout function_layout;
    // Stream the last photo file was read through in SendPhoto.
    private FileInputStream fis;
    //	Activity高度
    private int height;
    //	是否免打扰
    private int ignore;
    //	最前面的聊天页：选好的图片归它
    private static ChatActivity front;
    // Created on the main thread, so its messages run there; worker threads post here instead of
    // changing views. Codes: 0 append a row, 1 prepend a page, 3 and 6 receipt marks, 4 hide the
    // panel, 5 end an empty refresh, 7 and 8 network banner, 9 short-recording toast, 10 and 11
    // keyboard shown and hidden.
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // A row built on another thread comes in obj and joins select here, on the
                    // thread the adapter reads select on.
                    if (msg.obj != null) {
                        select.add((ShowData) msg.obj);
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    } else {
                        // Built once and bound to this screen's select list; later updates only
                        // notify it.
                        adapter = new ChatAdapter(ChatActivity.this, select, type);
                        chat_lv.setAdapter(adapter);
                    }
                    // Scrolls to the newest row, the last index, since select runs oldest to
                    // newest.
                    chat_lv.setSelection(select.size() - 1);
                    break;
                // Puts the page that onRefresh left in page_list in front of the list. This has
                // to run on the handler's thread because the adapter reads select.
                case 1:
                    plv.onRefreshComplete();
                    // Reverse, append, reverse puts the page in front in oldest-first order, given
                    // the newest-first DAO order that loadData also reverses. Example: select [a,
                    // b] and page [y, x] with x oldest: [b, a], then [b, a, y, x], then [x, y, a,
                    // b].
                    Collections.reverse(select);
                    select.addAll(page_list);
                    Collections.reverse(select);
                    adapter.notifyDataSetChanged();
                    // The row that was on top now sits at the page's size, so the view stays where
                    // the user was reading.
                    chat_lv.setSelection(page_list.size());
                    break;
                case 3:
                    // Code 3 writes setSuccess(1), the value paired with a stored "1" on a failed
                    // receipt. obj is the message id; every row in select with it is marked (a
                    // receipt for no row here changes nothing).
                    for (ShowData row : select) {
                        if (row.getmsgId() != null && row.getmsgId().equals(msg.obj)) {
                            row.setSuccess(1);
                            adapter.notifyDataSetChanged();
                            chat_lv.setSelection(select.size() - 1);
                        }
                    }
                    break;
                // Posted by SendPhoto from its worker thread before and after the upload, since
                // views can only be changed on the main thread.
                case 4:
                    function_layout.setVisibility(View.GONE);
                    break;
                // An empty page ends the refresh; DiagnoseNetwork also posts 7 or 8 to update the
                // banner.
                case 5:
                    DiagnoseNetwork();
                    plv.onRefreshComplete();
                    break;
                case 6:
                    // Code 6 writes setSuccess(0), paired with a stored "0" on a successful
                    // receipt; obj is the message id, as for code 3.
                    for (ShowData row : select) {
                        if (row.getmsgId() != null && row.getmsgId().equals(msg.obj)) {
                            row.setSuccess(0);
                            adapter.notifyDataSetChanged();
                            chat_lv.setSelection(select.size() - 1);
                        }
                    }
                    break;
                // 7 and 8 come from DiagnoseNetwork: show the offline banner when no network type
                // is reported, hide it otherwise.
                case 7:
                    chat_net.setVisibility(View.VISIBLE);
                    break;
                case 8:
                    chat_net.setVisibility(View.GONE);
                    break;
                case 9:
                    Toast.makeText(ChatActivity.this, "录制时间过短", Toast.LENGTH_SHORT).show();
                    break;
                // Keyboard shown (onLayoutChange saw the root shrink): the list height is taken
                // now, before the next layout pass, and autoScrollView uses it as originalHeight.
                case 10:
                    isAlterLayout = true;
                    originalHeight = chat_lv.getHeight();
                    autoScrollView(chat_activity, chat_lv);
                    break;
                // Keyboard hidden: originalHeight keeps the value from the last code 10.
                case 11:
                    isAlterLayout = true;
                    autoScrollView(chat_activity, chat_lv);
                    break;
                default:
                    break;
            }
        }
    };
    // Pull-down handler: loads the next older page into page_list and hands it to the handler. A
    // type other than "1" or "2" runs neither branch, so no code is posted.
    private PullToRefreshBase.OnRefreshListener<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {
        @Override
        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            DiagnoseNetwork();
            // The DAOs take (offset, count): the offset is the number of rows the list holds, the
            // stored ones and those received or sent since, and the count stays 20, so each pull
            // brings the next older rows. Past the first row the page is empty; code 5 only ends
            // the refresh.
            start_index = select.size();
            if (type.equals("1")) {
                // Cleared first so a page left from an earlier pull is not added twice.
                page_list.clear();
                page_list.addAll(singleChat.select(chatId, start_index, page_size));
                if (page_list.size() != 0) {
                    handler.sendEmptyMessage(1);
                } else {
                    handler.sendEmptyMessage(5);
                }
            } else if (type.equals("2")) {
                page_list.clear();
                page_list.addAll(groupChat.select(chatId, start_index, page_size));
                if (page_list.size() != 0) {
                    handler.sendEmptyMessage(1);
                } else {
                    handler.sendEmptyMessage(5);
                }
            }
        }
    };
    //	录音接口
    private AudioButton.onRecorderFinished finished = new AudioButton.onRecorderFinished() {
        // Called by AudioButton with the clip length and file path; the work moves to a
        // ThreadHelper thread because PackagingVoice uploads the file over HTTP.
        @Override
        public void finished(final float mTime, final String path) {
            ThreadHelper.getInstance().addThread(new Runnable() {
                @Override
                public void run() {
                    // A zero length gets the short-recording toast (code 9) and nothing is stored
                    // or sent.
                    if (mTime == 0) {
                        handler.sendEmptyMessage(9);
                    } else {
                        PackagingVoice(null, mTime, path, 0);
                    }
                }
            });
        }
    };

    // Every call resets the Resources to a default Configuration, so, for example, the system font
    // scale (default 1.0) does not resize this screen's text; updateConfiguration changes the
    // object in place before it is returned.
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    // True in the state where the keyboard is the input: voice, chat_face and function each switch
    // to their own mode when it is true and back to the keyboard when it is false.
    private boolean isHide = true;
    //屏幕高度
    private int screenHeight = 0;
    //    键盘高度
    private int keyHeight = 0;

    /**
     * 自动设置 ListView 滚到最后一行
     */
    private void autoScrollView(final View root, final View scrollToView) {
        // Each call adds another global layout listener to root; isAlterLayout, set by codes 10
        // and 11 and cleared by the first listener that sees it, makes one listener act per
        // message.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                if (isAlterLayout) {
                    isAlterLayout = false;
                    Rect rect = new Rect();
                    root.getWindowVisibleDisplayFrame(rect);
                    // Height of the window below the visible frame; with the keyboard up it is
                    // about the keyboard's height, and anything over 150 px is taken as shown.
                    int otherViewHeight = root.getRootView().getHeight() - rect.bottom;
                    int hiddenHeight = 0;
                    if (otherViewHeight > 150) { // 键盘显示状态
                        // 获取scrollToView在窗体的坐标
                        int[] location = new int[2];
                        scrollToView.getLocationInWindow(location);
                        // 计算root滚动高度，使scrollToView在可见区域的底部
                        hiddenHeight = location[1] + originalHeight - rect.bottom;
                        scrollToPosition += hiddenHeight;
                    } else { // 键盘隐藏状态
                        // With the keyboard hidden the running value restarts at minus the list's
                        // height.
                        scrollToPosition = -scrollToView.getHeight();
                    }
                    // setBottom moves the list's bottom edge directly, outside a layout pass, then
                    // the list jumps to its newest row.
                    scrollToView.setBottom(scrollToPosition);
                    chat_lv.setSelection(select.size() - 1);
                }
            }
        });
    }

    //    防抖动
    private boolean isAlterLayout = true;
    //    列表原始高度
    private int originalHeight = 0;
    //    自动滚到位置
    private int scrollToPosition = 0;

    // initview must run before initialize, which touches chat_net, chat_member and opposite_side
    // and may post code 0 that needs chat_lv; listeners are attached later, in onResume.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();
        // A third of the screen: onLayoutChange counts a height change above this as the keyboard.
        // On a 1920 px screen that is 640 px.
        keyHeight = screenHeight / 3;
        SPUtils.put(this, "isSave", "ChatActivity");
        if (application == null) {
            // 得到Application对象
            application = ((MyApplication) getApplication());
        }
        application.addActivity(this);
        // Kept false while this chat exists; onDestroy sets it back to true.
        SPUtils.put(ChatActivity.this, "isNotify", false);
        // Lets the two onEventMainThread methods receive FirstEvent and NetEvent; onDestroy
        // unregisters.
        EventBus.getDefault().register(this);
        initview();
        initialize();
    }

    // EventBus delivers to methods named onEventMainThread on the main thread, so views and select
    // may be used here.
    public void onEventMainThread(FirstEvent e) {
        // Only the chat in front opened the picker; a chat under it leaves the photos alone.
        if (front != this) {
            return;
        }
        // The old list is emptied before the field is pointed at the event's list.
        photos.clear();
        photos = e.getPhoto();
        // The event's context is cast to PhotoActivity and closed before sending; any other
        // context type throws ClassCastException here.
        PhotoActivity context = (PhotoActivity) e.getContext();
        context.finish();
        // SendPhotos uploads on a new thread, so this returns at once.
        SendPhotos();
    }

    // Only shows the banner, when the connection is down and either the mobile or the Wi-Fi flag
    // is false; hiding it is left to DiagnoseNetwork's code 8.
    public void onEventMainThread(NetEvent e) {
        if (!e.isConnected()) {
            if (!e.isMobile()) {
                chat_net.setVisibility(View.VISIBLE);
            }
            if (!e.isWifi()) {
                chat_net.setVisibility(View.VISIBLE);
            }
        }
    }

    // Runs on every return to this screen: it claims front, re-registers with Connect, reattaches
    // listeners and resumes MediaManager.
    @Override
    protected void onResume() {
        front = this;
        // Registers this activity for socket callbacks in Chat_backData, also again after another
        // chat screen was closed over it; onPause undoes this when it closes.
        connect.chatData(this);
        Listener();
        // The labels go on the start-side loading layout only, the one shown when pulling from the
        // top.
        plv.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
        plv.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在努力刷新...");// 刷新时
        plv.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新...");// 下来达到一定距离时，显示的提示
        MediaManager.resume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Queued list updates and receipt marks stay queued: they still reach the list while the
        // screen is paused (onDestroy drops them).
        // isSave is set to "ChatActivity" only in onCreate, so after the first pause it stays
        // empty even when this screen resumes.
        SPUtils.put(this, "isSave", "");
        // A closing chat gives up the socket callbacks before the screen under it resumes.
        if (isFinishing()) {
            connect.colse_chatData();
        }
        super.onPause();
        // MediaManager is paused after super.onPause; onResume resumes it and onDestroy releases
        // it.
        MediaManager.pause();
    }

    @Override
    protected void onDestroy() {
        // Pending handler messages are removed first so no queued list update or receipt mark runs
        // after the views are gone.
        handler.removeCallbacksAndMessages(null);
        SPUtils.put(ChatActivity.this, "isNotify", true);
        // Cleared only if still this chat; a chat opened above may already own front.
        if (front == this) {
            front = null;
        }
        EventBus.getDefault().unregister(this);
        // msg_num_id has held this chat's id since initialize; it is blanked here.
        SPUtils.put(ChatActivity.this, "msg_num_id", "");
        SPUtils.put(ChatActivity.this, "IndexMsg", "");
        MediaManager.release();
        application.removeActivity(this);
        super.onDestroy();
    }

    /***
     * 监听
     */
    private void Listener() {
        // Runs on every resume: the layout listener and the text watcher are taken off first, so
        // each is registered once.
        chat_activity.removeOnLayoutChangeListener(this);
        chat_activity.addOnLayoutChangeListener(this);
        chat_member.setOnClickListener(this);
        chat_back.setOnClickListener(this);
        voice.setOnClickListener(this);
        function.setOnClickListener(this);
        chat_send.setOnClickListener(this);
        chat_face.setOnClickListener(this);
        chat_import.removeTextChangedListener(textWatcher);
        chat_import.addTextChangedListener(textWatcher);
        // These setters replace any earlier listener, so repeating them on each resume leaves one
        // listener each.
        plv.setOnRefreshListener(refreshListener);
        voice_but.setOnRecorderFinished(finished);
        chat_import.setOnTouchListener(importTouch);
        // A new touch listener each resume replaces the last; returning false lets the list still
        // scroll after the keyboard is hidden.
        chat_lv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return false;
            }
        });
    }

    // Compares the root's old and new bottom: a drop larger than keyHeight posts 10 (keyboard
    // shown), a rise larger than it posts 11 (hidden). A zero bottom, as on first layout, is
    // ignored. Example with keyHeight 640: 1800 to 1000 is a drop of 800 and posts 10.
    @Override
    public void onLayoutChange(View v, int left, int top, int right,
                               int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (oldBottom != 0 && bottom != 0 &&(oldBottom - bottom > keyHeight)){
            handler.sendEmptyMessage(10);
        }else if(oldBottom != 0 && bottom != 0 && (bottom - oldBottom > keyHeight)){
            handler.sendEmptyMessage(11);
        }
    }
    /***
     * 初始化控件
     */
    private void initview() {
        // Only looks up views; plv is the pull-to-refresh wrapper whose inner ListView becomes
        // chat_lv.
        chat_activity = ((RelativeLayout) findViewById(R.id.chat_activity));
        chat_ll = ((LinearLayout) findViewById(R.id.chat_ll));
        chat_member = ((ImageView) findViewById(R.id.chat_member));
        chat_net = ((TextView) findViewById(R.id.chat_net));
        opposite_side = ((TextView) findViewById(R.id.opposite_side));
        plv = ((PullToRefreshListView) findViewById(R.id.chat_lv));
        chat_back = ((ImageView) findViewById(R.id.chat_back));
        function_layout = (LinearLayout) findViewById(R.id.function_layout);
        voice = ((ImageView) findViewById(R.id.voice));
        chat_face = ((ImageView) findViewById(R.id.chat_face));
        function = ((ImageView) findViewById(R.id.function));
        voice_but = ((AudioButton) findViewById(R.id.voice_but));
        chat_send = ((Button) findViewById(R.id.chat_send));
        chat_import = ((EditText) findViewById(R.id.chat_import));
        chat_function = ((FrameLayout) findViewById(R.id.chat_function));
        chat_lv = plv.getRefreshableView();
        // Normal transcript mode scrolls to the bottom on data changes only while the last row is
        // already in view.
        plv.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.chat_back:
                // Pending messages are dropped before finishing, as on the back key.
                handler.removeCallbacksAndMessages(null);
                finish();
                break;
            // Both targets start with request code 0, and onActivityResult reloads the first page
            // whatever comes back.
            case R.id.chat_member:
                SPUtils.put(this, "compile_data", "");
                // For type "1" the first row GroupMemberList returns for chatId goes to
                // CompileActivity with index 1; with no rows only index 0 is sent.
                if ("1".equals(type)) {
                    GroupMemberList groupMemberList = SqlitUtils.getIntancet().initGroupMemberList(getApplicationContext());
                    ArrayList<ChatLists> members = groupMemberList.sing_select(chatId);
                    Intent intent = new Intent(this, CompileActivity.class);
                    intent.putExtra("type", 1);
                    if (members.size() != 0) {
                        intent.putExtra("str", members.get(0));
                        intent.putExtra("index", 1);
                    } else {
                        intent.putExtra("index", 0);
                    }
                    startActivityForResult(intent, 0);
                } else {
                    // Group chat: the member page gets the group's class name, name, icon and id.
                    Intent intent = new Intent(this, GroupMemberActivity.class);
                    intent.putExtra("groupClassName", className);
                    intent.putExtra("groupName", name);
                    intent.putExtra("groupIcon", icon);
                    intent.putExtra("groupId", chatId);
                    startActivityForResult(intent, 0);
                }
                break;
            // Voice toggle: with isHide true it hides the keyboard and text field and shows the
            // record button; otherwise the reverse, with the emotion button reset. The typed text
            // is cleared either way.
            case R.id.voice:
                chat_import.setText("");
                function_layout.setVisibility(View.GONE);
                function.setVisibility(View.VISIBLE);
                chat_send.setVisibility(View.GONE);
                if (isHide) {
                    hideKeyboard();
                    chat_face.setVisibility(View.GONE);
                    voice_but.setVisibility(View.VISIBLE);
                    chat_import.setVisibility(View.GONE);
                    voice.setImageResource(R.drawable.chatting_setmode_keyboard_btn_normal);
                    isHide = false;
                } else {
                    showKeyboard();
                    chat_face.setVisibility(View.VISIBLE);
                    chat_face.setImageResource(R.drawable.icon_chat_emoji_normal);
                    voice_but.setVisibility(View.GONE);
                    chat_import.setVisibility(View.VISIBLE);
                    voice.setImageResource(R.drawable.icon_chat_voice);
                    isHide = true;
                }
                break;
            // Emotion panel toggle: opens the panel with emojiFragment in place of the keyboard,
            // or closes it and brings the keyboard back.
            case R.id.chat_face:
                if (isHide) {
                    hideKeyboard();
                    chat_function.setVisibility(View.VISIBLE);
                    function_layout.setVisibility(View.VISIBLE);
                    chat_face.setImageResource(R.drawable.chatting_setmode_keyboard_btn_normal);
                    switchFragment(emojiFragment);
                    isHide = false;
                } else {
                    showKeyboard();
                    function_layout.setVisibility(View.GONE);
                    chat_face.setImageResource(R.drawable.icon_chat_emoji_normal);
                    isHide = true;
                }
                break;
            // Function panel toggle; it first leaves voice mode (record button hidden, emotion and
            // voice icons reset), then opens the panel with functionFragment or closes it for the
            // keyboard.
            case R.id.function:
                voice_but.setVisibility(View.GONE);
                chat_face.setVisibility(View.VISIBLE);
                chat_face.setImageResource(R.drawable.icon_chat_emoji_normal);
                voice.setImageResource(R.drawable.icon_chat_voice);
                if (isHide) {
                    hideKeyboard();
                    chat_function.setVisibility(View.VISIBLE);
                    voice_but.setVisibility(View.GONE);
                    chat_import.setVisibility(View.VISIBLE);
                    function_layout.setVisibility(View.VISIBLE);
                    switchFragment(functionFragment);
                    isHide = false;
                } else {
                    showKeyboard();
                    isHide = true;
                    function_layout.setVisibility(View.GONE);
                }
                break;
            case R.id.chat_send://发送按钮。文字--------------------------
                // Sending sets isHide false, so the next tap on voice, chat_face or function takes
                // its second branch, which shows the keyboard.
                isHide = false;
                chat_face.setVisibility(View.VISIBLE);
                function.setVisibility(View.VISIBLE);
                chat_send.setVisibility(View.GONE);
                PackagingWord(null, null, 0);
                break;
            default:
                break;
        }
    }

    /**
     * 点击输入框以外区域时收起面板和键盘
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // On a press, two checks run before normal dispatch: the open panel closes when the touch
        // is more than 400 px above the display bottom, and the keyboard hides when the touch is
        // outside the focused view and the send button is hidden. Example: height 1920, touch at
        // raw y 1400 gives 520, over 400, so the panel closes.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (function_layout.getVisibility() != View.GONE) {
                if (height - event.getRawY() > 400) {
                    chat_face.setImageResource(R.drawable.icon_chat_emoji_normal);
                    function_layout.setVisibility(View.GONE);
                }
            }
            View v = getCurrentFocus();
            if (isShouldHideInput(v, event)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null && chat_send.getVisibility() == View.GONE) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            return super.dispatchTouchEvent(event);
        }
        // 必不可少，否则所有的组件都不会有TouchEvent了
        if (getWindow().superDispatchTouchEvent(event)) {
            return true;
        }
        // If the window does not consume the event, the activity's onTouchEvent gets it, as in the
        // framework's own dispatch.
        return onTouchEvent(event);
    }

    // True when the touch falls outside the view's window box, stretched 100 px below it; false
    // for a null view, so nothing is hidden then. Example: view at (40, 1700) sized 800 by 120
    // gives x 40 to 840 and y 1700 to 1920 with strict bounds, so a touch at (300, 1900) is
    // inside.
    public boolean isShouldHideInput(View v, MotionEvent event) {
        boolean outside = false;
        if (v != null) {
            int[] leftTop = {0, 0};
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight() + 100;
            int right = left + v.getWidth();
            outside = !((event.getX() > left) && (event.getX() < right)
                    && (event.getY() > top) && (event.getY() < bottom));
        }
        return outside;
    }

    /**
     * 返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always clears the queue and finishes, consuming the key; other keys get the default
        // handling.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            handler.removeCallbacksAndMessages(null);
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * 发送选中的图片
     */
    private void SendPhotos() {
        // One new thread sends the photos in order; each SendPhoto waits for its own upload before
        // the next starts. Err 0 makes each a new message, and the null bitmap makes SendPhoto
        // read the file at that path.
        new Thread() {
            public void run() {
                for (int i = 0; i < photos.size(); i++) {
                    SendPhoto(null, photos.get(i).getData(), null, 0);
                }
            }
        }.start();
    }

    /**
     * 初始化数据
     */
    private void initialize() {
        // select and page_list have to exist before loadData runs at the end of this method.
        select = new ArrayList<>();
        page_list = new ArrayList<>();
        // An empty network type means no connection, so the banner shows at once.
        if ("".equals(NetUtils.GetNetworkType(this))) {
            chat_net.setVisibility(View.VISIBLE);
        }
        chatSendData = new ChatSendData();
        photos = new ArrayList<Photos>();
        recentlyMsg = SqlitUtils.getIntancet().initRecentlyMsg(getApplicationContext());
        last = new Fragment();
        connect = Connect.getInstance(this);
        // Own user id, nickname and picture from shared preferences; uid is also compared, as a
        // long, with incoming author ids.
        uid = ((String) SPUtils.get(this, "ChatUserId", ""));
        cName = ((String) SPUtils.get(this, "Nick", ""));
        cIcon = ((String) SPUtils.get(this, "PicturePath", ""));
        Intent intent = getIntent();
        type = intent.getStringExtra("type");
        chatId = intent.getStringExtra("id");
        Locality = intent.getStringExtra("Locality");
        icon = intent.getStringExtra("icon");
        // Stores the open chat's id, cleared in onDestroy.
        SPUtils.put(this, "msg_num_id", chatId);
        name = intent.getStringExtra("name");
        className = intent.getStringExtra("className");
        ignore = intent.getIntExtra("ignore", 0);
        height = getWindowManager().getDefaultDisplay().getHeight();
        functionFragment = new FunctionFragment();
        emojiFragment = new EmojiFragment();
        // Type "1" hides the member button and opens the single-chat table; any other type shows
        // it and uses the group table.
        if ("1".equals(type)) {
            chat_member.setVisibility(View.GONE);
            singleChat = SqlitUtils.getIntancet().initSingleChat(getApplicationContext());
        } else {
            chat_member.setVisibility(View.VISIBLE);
            groupChat = SqlitUtils.getIntancet().initGroupChat(getApplicationContext());
        }
        loadData();
    }

    /**
     * 从成员页回来：记录可能已清空，其上的聊天页打开时也可能收到了消息，按库里重新加载
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Whatever the request or result, the first page is reloaded from the database.
        super.onActivityResult(requestCode, resultCode, data);
        start_index = 0;
        loadData();
        // loadData posts nothing when the page is empty, so this notify is what shows a cleared
        // list.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 加载数据库数据
     */
    private void loadData() {
        // Replaces the list with the page at start_index: cleared, filled from the DAO for type
        // "1" or "2", then reversed. Code 0 is posted only when rows came back, with no obj, so
        // the handler just binds or refreshes the adapter.
        if (select != null) {
            select.clear();
        }
        if (page_list != null) {
            page_list.clear();
        }
        if (opposite_side != null) {
            opposite_side.setText(name);
        }
        if (type.equals("1")) {
            page_list.addAll(singleChat.select(chatId, start_index, page_size));
        } else if (type.equals("2")) {
            page_list.addAll(groupChat.select(chatId, start_index, page_size));
        }

        if (page_list.size() != 0) {
            // The DAO page comes newest first; reversed, [c, b, a] becomes [a, b, c], so the
            // newest row is last.
            Collections.reverse(page_list);
            select.addAll(page_list);
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * 切换表情/功能面板
     */
    private void switchFragment(Fragment fragment) {
        // Nothing happens when the requested panel is already shown. Otherwise it is added to
        // chat_function on first use, the last panel is hidden and the new one shown in one
        // transaction.
        fragmentManager = getSupportFragmentManager();
        FragmentTransaction beginTransaction = fragmentManager.beginTransaction();
        if (last != fragment) {
            if (!fragment.isAdded()) {
                beginTransaction.add(R.id.chat_function, fragment);
                beginTransaction.hide(last);
                beginTransaction.show(fragment);
                beginTransaction.commit();
            } else {
                beginTransaction.hide(last);
                beginTransaction.show(fragment);
                beginTransaction.commit();
            }
            last = fragment;
        }
    }

    /**
     * 文字处理
     */
    public void PackagingWord(String Word, String Mid, int Err) {
        // Err 0 sends what is typed as a new message; any other Err resends Word under the given
        // Mid, touching neither the list nor the database. An exception is printed and dropped,
        // leaving steps already done in place.
        try {
            String str = "";
            int noNetwork = DiagnoseNetwork();
            if (Err == 0) {//发送
                Editable tx = chat_import.getText();
                long curTime = System.currentTimeMillis();
                // Emoji spans in the typed text are turned into message text before sending.
                str = ParseEmojiMsgUtil.convertToMsg(tx, this);
                String sendId = chatSendData.MsgId(this, uid, type);
                // ShowDatas gets select and the handler before the socket send. noNetwork 1 records
                // that there was no network at send time.
                chatSendData.ShowDatas(str, curTime, 0, sendId, 1, noNetwork, uid, cIcon, chatId, cName, select, handler);
                connect.send(chatSendData.chat_send_data(sendId, str, chatId, uid, type, 0, "文字"));
                // Clearing the field fires the text watcher, which swaps the function button back
                // in.
                chat_import.setText("");
                // A second row, built apart from the display row, carries the same id and time to
                // the chat table and the recent-message table.
                ShowData chatRow = chatSendData.sendData(curTime,
                        sendId, type, uid, icon, chatId,
                        name, Locality, className, ignore);
                chatRow.setWord(str);
                chatRow.setTimestamp(curTime);
                saveDataBase(chatRow);
                set_msg(chatRow);
            } else {
                connect.send(chatSendData.chat_send_data(Mid, Word, chatId, uid, type, 0, "文字"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存数据库
     */
    private void saveDataBase(ShowData chatRow) {
        // Any type other than "1" goes to the group table, matching the DAO initialize created.
        if (type.equals("1")) {
            singleChat.add(chatRow);
        } else {
            groupChat.add(chatRow);
        }
    }

    /**
     * 消息列表。
     */
    private void set_msg(ShowData row) {
        recentlyMsg.add(row);
    }

    /**
     * 网络状态
     */
    private int DiagnoseNetwork() {
        // Returns 1 when no network type is reported and 0 otherwise, and always posts 7 or 8 so
        // the banner changes on the main thread; it is called from worker threads too.
        int i = 0;
        if ("".equals(NetUtils.GetNetworkType(this))) {
            i = 1;
            handler.sendEmptyMessage(7);
        } else {
            handler.sendEmptyMessage(8);
        }
        return i;
    }

    /**
     * 表情
     */
    public void SendEmotion(String str, String Mid, int Err) {
        int noNetwork = DiagnoseNetwork();
        // Err 0 makes a new emotion message with a fresh id in the msgId field; otherwise only the
        // socket resend under Mid runs.
        if (Err == 0) {
            msgId = chatSendData.MsgId(this, uid, type);
            long curTime = System.currentTimeMillis();
            // Two rows share one id and time. chatRow holds the emotion for the chat table;
            // recentRow holds it as a word for the recent-message list.
            ShowData chatRow = chatSendData.sendData(curTime,
                    msgId, type, uid, icon, chatId,
                    name, Locality, className, ignore);
//                创建messageCell
            ShowData recentRow = chatSendData.sendData(curTime,
                    msgId, type, uid, icon, chatId,
                    name, Locality, className, ignore);
            recentRow.setWord(str);

//                存储表情
            chatRow.setEmotion(str);
            chatRow.setTimestamp(curTime);
            // Order for a new emotion: recent list, chat table, display row, then the socket send.
            set_msg(recentRow);

//                发送数据储存到本地
            saveDataBase(chatRow);
            chatSendData.ShowDatas(str, curTime, 0, msgId, 4, noNetwork, uid, cIcon, chatId, cName, select, handler);
            connect.send(chatSendData.chat_send_data(msgId, str, chatId, uid, type, 0, "大表情"));
        } else {
            connect.send(chatSendData.chat_send_data(Mid, str, chatId, uid, type, 0, "大表情"));
        }
    }

    // Sends one picture, from the file at path when bitmap is null or from the bitmap otherwise;
    // SendPhotos calls it on a worker thread because it reads a file and uploads over HTTP. Err 0
    // makes a new message, stored and shown; any other Err resends under Mid. A failed upload goes
    // to sendFailed; any exception ends the call silently.
    public void SendPhoto(Bitmap bitmap, String path, String Mid, int Err) {
        try {
            int noNetwork = DiagnoseNetwork();
            String reply;
            long curTime = System.currentTimeMillis();
            // The panel is hidden through code 4 because this runs off the main thread.
            if (function_layout.getVisibility() != View.GONE) {
                handler.sendEmptyMessage(4);
            }
            // Only a new message gets a fresh id; for a resend the msgId field keeps its last
            // value and the socket payload uses Mid.
            if (Err == 0) {
                msgId = chatSendData.MsgId(this, uid, type);
            }
//                创建showCell
            ShowData chatRow = chatSendData.sendData(curTime,
                    msgId, type, uid, icon, chatId,
                    name, Locality, className, ignore);
//                创建messageCell
            ShowData recentRow = chatSendData.sendData(curTime,
                    msgId, type, uid, icon, chatId,
                    name, Locality, className, ignore);
            photoBytes = null;
            // The display row shows the local path at once, before the upload.
            if (bitmap == null) {//本地读图
                chatRow.setPicture(path);
                if (Err == 0) {
                    chatSendData.ShowDatas(path, curTime, 0, msgId, 2, noNetwork, uid, cIcon, chatId, cName, select, handler);
                }
                fis = new FileInputStream(path);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int len = 0;
                // Read buffer of 10 * 1024 * 1024 = 10,485,760 bytes; the loop copies chunks into
                // baos until read returns no more bytes.
                byte[] buf = new byte[10 * 1024 * 1024];
                while ((len = fis.read(buf)) > 0) {
                    baos.write(buf, 0, len);
                }
                photoBytes = baos.toByteArray();
            } else {//图片直接发送
                // The bitmap is turned into upload bytes and also saved to a file, whose path the
                // rows show; the display row is added only if saving returned a file.
                photoBytes = ZoomImage.getInstance().bmToby(bitmap);
                File file = ZoomImage.getInstance().saveImage(bitmap);
                if (Err == 0 && file != null) {
                    chatSendData.ShowDatas(file.getAbsolutePath(), curTime, 0, msgId, 2, noNetwork, uid, cIcon, chatId, cName, select, handler);
                }
                chatRow.setPicture(file.getPath());
            }
            // Only a new message is written to the chat table, before the upload.
            if (Err == 0) {
//                    发送数据储存到本地
                saveDataBase(chatRow);
            }
            // The bytes are posted to the upload address; the reply is JSON parsed as PhotoInfo.
            reply = HttpUtils.URLConnectionPostByte(DDWXUrl.uploading_icon, photoBytes);
            if ("" != reply && reply != null) {
                PhotoInfo photoInfo = (PhotoInfo) GsonUtils.getInstance().analysis(reply, PhotoInfo.class);
                // The recent-message row gets the "[图片]" placeholder once any reply arrived,
                // whether or not the upload succeeded.
                recentRow.setWord("[图片]");
                recentRow.setTimestamp(curTime);
                set_msg(recentRow);
                // On success the message body is the upload address with the returned md5
                // appended.
                if (photoInfo.isRet()) {
                    String url = photoInfo.getInfo().getMd5();
                    if (Err == 0) {
                        connect.send(chatSendData.chat_send_data(msgId, DDWXUrl.uploading_icon + url, chatId, uid, type, 0, "图片"));
                    } else {
                        connect.send(chatSendData.chat_send_data(Mid, DDWXUrl.uploading_icon + url, chatId, uid, type, 0, "图片"));
                    }
                } else {
                    // A reply with ret false, or no reply, marks the message failed on screen and
                    // in the table.
                    sendFailed(Err == 0 ? msgId : Mid);
                }
            } else {
                sendFailed(Err == 0 ? msgId : Mid);
            }
            // Checked again after the upload, since the panel may have been opened meanwhile.
            if (function_layout.getVisibility() != View.GONE) {
                handler.sendEmptyMessage(4);
            }
        } catch (Exception e) {
        }
    }

    /**
     * 大图处理
     */
    public void BigPic(int position) {
        // Opens the zoom page over every picture in the list, in list order; "index" carries the
        // tapped picture's path, not its position. A tapped row without a picture opens nothing.
        final ArrayList<String> pictures = new ArrayList<>();
        if (select.get(position).getPicture() != null) {
            for (int i = 0; i < select.size(); i++) {
                if (select.get(i).getPicture() != null) {
                    pictures.add(select.get(i).getPicture());
                }
            }
            if (pictures.size() != 0) {
                Intent intent = new Intent(ChatActivity.this, ZoomActivity.class);
                intent.putStringArrayListExtra("icon", pictures);
                intent.putExtra("index", select.get(position).getPicture());
                startActivity(intent);
            }
        }
    }

    /**
     * 处理音频
     */
    public void PackagingVoice(final String Mid, final float time, final String path, int Err) {
        // Err 0 makes a fresh id in a local msgId, shows the row through ShowDatas, then uploads;
        // otherwise it uploads again under Mid. The float length is cast down, so 3.7 s is stored
        // as 3.
        try {
            int noNetwork = DiagnoseNetwork();
            long curTime = System.currentTimeMillis();
            if (Err == 0) {
                String msgId = chatSendData.MsgId(this, uid, type);
                chatSendData.ShowDatas(path, curTime, (int) time, msgId, 3, noNetwork, uid, cIcon, chatId, cName, select, handler);
                SendVoice(time, path, msgId, curTime, Err);
            } else {
                SendVoice(time, path, Mid, curTime, Err);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 音频发送
     */
    public void SendVoice(final float time, final String path, final String Mid,
                          final long curTime, final int Err) {
        // Uploads the clip to the file server, then on success stores and sends it. The token is
        // derived from the upload path and the current time in whole seconds, and both token and
        // ts go on the query string.
        try {
            String reply;
            String uploadPath = "/FdfsHttp/fdfs_uploadFile.action";
            int ts = (int) (System.currentTimeMillis() / 1000);
            String strToken = ProtoCommon.getToken(uploadPath, ts);
            Map<String, String> param = new HashMap<String, String>();
            param.put("name", "video");
            param.put("mimeType", "voice/amr");
            // Posts the file at path together with the two parameters above.
            reply = HttpUtils.FileParameterPost(DDWXUrl.uploading_vodia + "token=" + strToken + "&ts=" + ts,
                    path, param);
            // No reply, the literal failure text or a code other than "1" all end in sendFailed.
            if (reply != null && !"上传失败".equals(reply)) {
                VideoData videoData = (VideoData) GsonUtils.getInstance().analysis(reply, VideoData.class);
                if ("1".equals(videoData.getCode())) {
                    // A new message is stored with the local path, the parsed reply's toString as
                    // videoUrl, the length and the "[语音]" word, and added to the recent list
                    // before the send; a resend only sends. The socket body is the raw upload
                    // reply.
                    if (Err == 0) {
//                        创建自己数据储存库
                        ShowData chatRow = chatSendData.sendData(curTime, Mid, type, uid, icon, chatId
                                , name, Locality, className, ignore);
                        chatRow.setVoice(path);
                        chatRow.setVideoUrl(videoData.toString());
                        chatRow.setVoiceDurationn((int) time);
                        chatRow.setTimestamp(curTime);
                        chatRow.setWord("[语音]");
                        saveDataBase(chatRow);
                        set_msg(chatRow);
//                  发送
                        connect.send(chatSendData.chat_send_data(Mid, reply, chatId, uid, type, (int) time, "语音"));
                    } else {
                        connect.send(chatSendData.chat_send_data(Mid, reply, chatId, uid, type, (int) time, "语音"));
                    }
                } else {
                    sendFailed(Mid);
                }
            } else {
                sendFailed(Mid);
            }
        } catch (Exception e) {
        }
    }

    /**
     * 上传失败：这条消息标为发送失败（code 3 带着它的消息ID，在主线程上标出），数据库里也记下
     */
    private void sendFailed(String Mid) {
        handler.sendMessage(handler.obtainMessage(3, Mid));
        if (type.equals("1")) {
            singleChat.Up_Success(Mid, "1");
        } else {
            groupChat.Up_Success(Mid, "1");
        }
    }

    /**
     * EDITTEXT的事件
     */
    private View.OnTouchListener importTouch = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            // Touching the input closes the emotion or function panel; returning false lets the
            // field still take focus and place the cursor.
            function_layout.setVisibility(View.GONE);
            return false;
        }
    };

    /**
     * 监听--聊天留言
     */
    private TextWatcher textWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        public void afterTextChanged(Editable editable) {
            // The check below reads the trimmed text: it starts with '[' and its second
            // comma-separated part has '[' at index 2. Example: "[a,b [c" splits into "[a" and "b
            // [c", whose index 2 is '[', so the field is cleared and a toast shown.
            String text = chat_import.getText().toString().trim();
            if (text.length() != 0) {
                char first = text.charAt(0);
                if ('[' == first) {
                    String[] parts = text.split(",");
                    if (parts.length > 1) {
                        String part = parts[1];
                        if (part.length() > 2) {
                            char third = part.charAt(2);
                            if ('[' == third) {
                                // setText re-enters afterTextChanged with the empty text before
                                // this call goes on with its own text value.
                                chat_import.setText("");
                                Toast.makeText(ChatActivity.this, "这个表情不能发", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
            // Non-empty text swaps the function button for send; empty text swaps back.
            if (!text.equals("")) {
                function.setVisibility(View.GONE);
                chat_send.setVisibility(View.VISIBLE);
            } else {
                function.setVisibility(View.VISIBLE);
                chat_send.setVisibility(View.GONE);
            }
        }
    };

    /**
     * 显示软键盘
     */
    private void showKeyboard() {
        // SHOW_FORCED asks for the keyboard even without a direct user request; any exception is
        // swallowed.
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(chat_ll, InputMethodManager.SHOW_FORCED);
            chat_import.setVisibility(View.VISIBLE);
        } catch (Exception e) {
        }
    }

    /**
     * 隐藏软键盘
     */
    public void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(chat_ll.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
        }
    }

    // Connect calls this with a payload and a kind; the work moves to a ThreadHelper thread, so
    // list changes go through the handler. Kind 2 is a send receipt, kind 5 a batch of message
    // streams; other kinds are parsed and ignored.
    @Override
    public void Chat_backData(final Object o, final int types) {
        ThreadHelper.getInstance().addThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Every kind is parsed as SocketAccept JSON from the payload's toString; a
                    // parse failure lands in the outer catch.
                    SocketAccept socketAccept = (SocketAccept) GsonUtils.getInstance().analysis(o.toString(), SocketAccept.class);
                    switch (types) {
                        case 2://消息回执
                            // getSessionId is taken as the message id: success posts code 6 and
                            // writes "0", failure posts code 3 and writes "1", in the chat table
                            // for type "1" or "2".
                            if (socketAccept.isSuccess()) {
                                handler.sendMessage(handler.obtainMessage(6, socketAccept.getSessionId()));
                                if (type.equals("1")) {
                                    singleChat.Up_Success(socketAccept.getSessionId(), "0");
                                } else if (type.equals("2")) {
                                    groupChat.Up_Success(socketAccept.getSessionId(), "0");
                                }
                            } else {
                                handler.sendMessage(handler.obtainMessage(3, socketAccept.getSessionId()));
                                if (type.equals("1")) {
                                    singleChat.Up_Success(socketAccept.getSessionId(), "1");
                                } else if (type.equals("2")) {
                                    groupChat.Up_Success(socketAccept.getSessionId(), "1");
                                }
                            }
                            break;
                        case 5://消息/系统
                            if (socketAccept.getResult() != null) {
                                // The batch's highest stream index is saved before its streams are
                                // walked.
                                SPUtils.put(ChatActivity.this, "maxStreamIndex", socketAccept.getResult().getMaxStreamIndex());
                                ArrayList<SocketAccept.Result.Streams> streams = socketAccept.getResult().getStreams();
                                for (int i = 0; i < streams.size(); i++) {
                                    // Only streams whose thirdId equals this chat's id are read;
                                    // the rest belong to other conversations.
                                    if (streams.get(i).getThirdId() == Long.parseLong(chatId)) {
                                        // Items are read from last to first, at index size - j -
                                        // 1: with 3 items, j 0, 1, 2 reads 2, 1, 0.
                                        for (int j = 0; j < streams.get(i).getData().size(); j++) {
                                            int duplicates = 0;
                                            // An item whose clientId already matches any row's
                                            // msgId in select is skipped, so a message already
                                            // listed is not added twice.
                                            for (int j2 = 0; j2 < select.size(); j2++) {
                                                if (streams.get(i).getData().get(streams.get(i).getData().size() - j - 1).getClientId().equals(select.get(j2).getmsgId())) {
                                                    duplicates++;
                                                }
                                            }
                                            if (duplicates == 0) {
                                                data = new ShowData();
//                                                    图片
                                                if (streams.get(i).getData().get(streams.get(i).getData().size() - j - 1).getMessageChat().getPicture() != null &&
                                                        streams.get(i).getData().get(streams.get(i).getData().size() - j - 1).getMessageChat().getPicture() != "") {
                                                    // The picture is downloaded to a local file named
                                                    // from the item id plus "Connect"; the row keeps
                                                    // both the local path and the remote address.
                                                    String remotePicture = streams.get(i).getData().get(streams.get(i).getData().size() - j - 1).getMessageChat().getPicture();
                                                    String localPicture = HttpUtils.PictureDownload(remotePicture, streams.get(i).getData().get(streams.get(i).getData().size() - j - 1).getId() + "Connect");
                                                    data.setPicture(localPicture);
                                                    //                                                        图片请求
                                                    data.setWPicture(remotePicture);
                                                }
//                                                  文字
                                                if (streams.get(i).getData().get(streams.get(i).getData().size() - j - 1).getMessageChat().getWord() != null &&
                                                        streams.get(i).getData().get(streams.get(i).getData().size() - j - 1).getMessageChat().getWord() != "") {
                                                    data.setWord(streams.get(i).getData().get(streams.get(i).getData().size() - j - 1).getMessageChat().getWord());
                                                }
//                                                  语音
                                                if (streams.get(i).getData().get(streams.get(i).getData().size() - j - 1).getMessageChat().getVoice() != null &&
                                                        streams.get(i).getData().get(streams.get(i).getData().size() - j - 1).getMessageChat().getVoice() != "") {
                                                    try {
                                                        // VoiceDownload gets the row and the item's position
                                                        // and returns a local path, which goes with the item
                                                        // id to Up_voice; a download error is printed and
                                                        // the row still goes out.
                                                        String voicePath = VoiceDownload.download(data, streams, i, streams.get(i).getData().size() - j - 1);
                                                        if ("1".equals(ChatActivity.this.type)) {
                                                            singleChat.Up_voice("" + streams.get(i).getData().get(streams.get(i).getData().size() - j - 1).getId(),
                                                                    voicePath);
                                                        } else {
                                                            groupChat.Up_voice("" + streams.get(i).getData().get(streams.get(i).getData().size() - j - 1).getId(),
                                                                    voicePath);
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
//                                                  表情
                                                if (streams.get(i).getData().get(streams.get(i).getData().size() - j - 1).getMessageChat().getEmotion() != null &&
                                                        streams.get(i).getData().get(streams.get(i).getData().size() - j - 1).getMessageChat().getEmotion() != "") {
                                                    data.setEmotion(streams.get(i).getData().get(streams.get(i).getData().size() - j - 1).getMessageChat().getEmotion());
                                                }
//                                                    UID
                                                data.setUid(uid);
//                                                    头像
                                                if (streams.get(i).getData().get(streams.get(i).getData().size() - j - 1).getAuthorIcon() != null &&
                                                        streams.get(i).getData().get(streams.get(i).getData().size() - j - 1).getAuthorIcon() != "") {
                                                    data.setAuthorIcon(streams.get(i).getData().get(streams.get(i).getData().size() - j - 1).getAuthorIcon());
                                                }
//                                                    昵称
                                                data.setAuthorNick(streams.get(i).getData().get(streams.get(i).getData().size() - j - 1).getAuthorNick());
//                                                    ID
                                                data.setAuthorId("" + streams.get(i).getData().get(streams.get(i).getData().size() - j - 1).getAuthorId());
//                                                    时间
                                                data.setTime("" + streams.get(i).getData().get(streams.get(i).getData().size() - j - 1).getTime());
//                                                    消息ID（与库里一样是 clientId）
                                                data.setmsgId(streams.get(i).getData().get(streams.get(i).getData().size() - j - 1).getClientId());

                                                // Messages by the signed-in user are marked "2", all
                                                // others "1". uid and chatId must be numeric: parseLong
                                                // throws otherwise, and the outer catch drops the
                                                // rest of the batch.
                                                if (streams.get(i).getData().get(streams.get(i).getData().size() - j - 1).getAuthorId() != Long.parseLong(uid)) {
                                                    data.setSend("1");//接受
                                                } else {
                                                    data.setSend("2");//回执
                                                }
                                                // The row goes to code 0, which appends it to select
                                                // and refreshes the list on the main thread.
                                                handler.sendMessage(handler.obtainMessage(0, data));
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    // Any exception, from the parse or from one item, stops the rest of this
                    // callback and is only printed.
                    e.printStackTrace();
                }
            }
        });
    }
}
