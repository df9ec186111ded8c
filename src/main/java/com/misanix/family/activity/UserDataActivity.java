/*
 * Shows a contact's profile from a ChatLists object passed in the launching Intent, and lets the
 * user call the contact, message them or view the avatar full screen. onCreate binds the views and
 * reads the extras, and the data is read only when the "index" extra is 1. onStart builds the
 * avatar popup the first time, and onResume then attaches the click listeners, which needs the
 * popup's image view to exist. When data is null, the message button shows a toast, and the avatar
 * and call buttons end in their catch blocks.
 */
package com.misanix.family.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.misanix.family.R;
import com.misanix.family.bean.ChatLists;
import com.nostra13.universalimageloader.core.ImageLoader;

/***************************************************
 * <p/>
 * 文件名：UserDataActivity
 * 描    述：用户资料
 * <p/>
 ***************************************************/
@SuppressLint("InflateParams")
public class UserDataActivity extends BaseActivity implements View.OnClickListener {

    private ImageView compile_back, pop_title_iv;
    private TextView user_name, user_nick, user_bq;
    private ImageView user_ic;
    private Button user_mobile, user_send;
    /**
     * Makes initpop build the popup on the first onStart only, so later restarts reuse the same
     * popup and view.
     */
    private boolean isShow = false;
    private PopupWindow pop;
    private View view_pop;
    /**
     * Stays null unless the Intent carries "index" equal to 1 and a "data" extra.
     */
    private ChatLists data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_data);
        initview();
        initialize();
    }

    private void initialize() {
        Intent mIntent = getIntent();
        // A missing extra gives 0, so SetData is skipped and every view keeps its layout content.
        int index = mIntent.getIntExtra("index", 0);
        if (index == 1) {
            data = (ChatLists) mIntent.getSerializableExtra("data");
            SetData();
        }

    }

    private void initview() {
        compile_back = (ImageView) findViewById(R.id.compile_back);
        user_mobile = (Button) findViewById(R.id.user_mobile);
        user_send = (Button) findViewById(R.id.user_send);
        user_nick = (TextView) findViewById(R.id.user_nick);
        user_name = (TextView) findViewById(R.id.user_name);
        user_ic = (ImageView) findViewById(R.id.user_ic);
        user_bq = (TextView) findViewById(R.id.user_bq);

    }

    @Override
    protected void onStart() {
        initpop();
        super.onStart();
    }

    private void initpop() {
        if (!isShow) {
            isShow = true;
            // 全屏弹框
            view_pop = LayoutInflater.from(this).inflate(R.layout.pop_title, null);
            // FILL_PARENT in both directions makes the popup cover the whole window.
            pop = new PopupWindow(view_pop, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            pop.setOutsideTouchable(true);
            // Background color with alpha 80 of 255, red 255, green 0 and blue 255, a translucent
            // magenta behind the enlarged avatar.
            pop.setBackgroundDrawable(new ColorDrawable(Color.argb(80, 255, 0, 255)));
            pop_title_iv = (ImageView) view_pop.findViewById(R.id.pop_title_iv);
        }
    }

    @Override
    protected void onResume() {
        // onStart runs before onResume, so pop_title_iv is already set when its listener is
        // attached here.
        Listener();
        super.onResume();
    }

    private void Listener() {
        pop_title_iv.setOnClickListener(this);
        user_ic.setOnClickListener(this);
        compile_back.setOnClickListener(this);
        user_mobile.setOnClickListener(this);
        user_send.setOnClickListener(this);
    }

    private void SetData() {
        if (data != null) {
            if (data.getAuthorIcon() != null) {
                ImageLoader.getInstance().displayImage(data.getAuthorIcon(), user_ic);
            }
            // "0" shows parent, "1" shows teacher, and any other value, null included, shows
            // kindergarten principal.
            if("0".equals(data.getType())){
                user_bq.setText("家长");
            }else if("1".equals(data.getType())){
                user_bq.setText("老师");
            }else {
                user_bq.setText("园长");
            }

            // The signature goes into the view bound as user_nick and the nickname into the one
            // bound as user_name.
            user_nick.setText(data.getSign());//签名
            user_name.setText(data.getAuthorNick()); //昵称
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.compile_back:
                finish();
                break;
            case R.id.user_ic:  // 显示头像
                try {
                    // A second tap on the avatar closes the popup; if data is null, getAuthorIcon
                    // throws, the catch drops the error and the tap does nothing.
                    if (pop.isShowing()) {
                        pop.dismiss();
                    } else {
                        ImageLoader.getInstance().displayImage(data.getAuthorIcon(), pop_title_iv);
                        pop.showAtLocation(v, Gravity.CENTER, 0, 0);
                    }
                } catch (Exception e) {

                }
                break;
            case R.id.user_send: // 发送消息
                if (data != null) {
                    // ChatActivity gets type "1" and only the fields that are non-null, so it sees
                    // a missing extra rather than a null one.
                    Intent intent = new Intent(this, ChatActivity.class);
                    intent.putExtra("type", "1");
                    if (data.getAuthorNick() != null) {
                        intent.putExtra("name", data.getAuthorNick());
                    }
                    if (data.getAuthorIcon() != null) {
                        intent.putExtra("icon", data.getAuthorIcon());
                    }
                    if (data.getAuthorId() != null) {
                        intent.putExtra("id", data.getAuthorId());
                    }
                    if (data.getLocality() != null) {
                        intent.putExtra("Locality", data.getLocality());
                    }
                    startActivity(intent);
                } else {
                    Toast.makeText(this, "获取消息失败", Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.user_mobile: // 给他打电话
                try {
                    // A null data throws here and is reported by the catch with the same "call
                    // failed" toast as a failed startActivity.
                    if (data.getMobile() != null) {
                        // ACTION_CALL dials at once instead of opening the dialer, and needs the
                        // CALL_PHONE permission; without it startActivity throws and the catch
                        // shows the toast.
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        Uri uri = Uri.parse("tel:" + data.getMobile());
                        intent.setData(uri);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, "电话号码为空", Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    Toast.makeText(this, "拨打电话失败", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.pop_title_iv:
                // Tapping the enlarged image closes the popup, the same as a second tap on the
                // avatar.
                pop.dismiss();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            UserDataActivity.this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
