/*
 * Hosts a photo picker: a PhotoFragment list fills the frame on start, and index_switch swaps
 * between that list and a PhotoBigFragment showing one picture. The back arrow and the hardware
 * back key both go through back(), which leaves the big view first and closes the screen only from
 * the list. Pressing send gathers every Photos whose artwork flag is set in the list fragment and
 * posts them, together with this activity, as a FirstEvent on the default EventBus. The activity
 * does not finish after posting.
 */
package com.misanix.family.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.misanix.family.R;
import com.misanix.family.bean.Photos;
import com.misanix.family.fragment.PhotoBigFragment;
import com.misanix.family.fragment.PhotoFragment;
import com.misanix.family.utils.FirstEvent;
import com.misanix.family.utils.SPUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/***************************************************
 *
 * 文件名：PhotoActivity
 * 描    述：选图（最多九张），发送时发出 FirstEvent
 *
 ***************************************************/
public class PhotoActivity extends FragmentActivity implements View.OnClickListener {

    public Button photo_send;
    private ImageView photo_back;
    private PhotoFragment photoFragment;
    /**
     * Non-null only while a big picture is shown; back() relies on this to choose between
     * returning to the list and finishing.
     */
    private PhotoBigFragment bigFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        // 已选张数从 0 开始
        SPUtils.put(this, "num", 0);
        photo_send = (Button) findViewById(R.id.photo_send);
        photo_back = (ImageView) findViewById(R.id.photo_back);
        photo_send.setOnClickListener(this);
        photo_back.setOnClickListener(this);
        // The list fragment is added once here and afterwards only hidden or shown, never
        // replaced, so its selection state survives viewing big pictures.
        photoFragment = new PhotoFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.photo_fl, photoFragment);
        transaction.commit();
    }

    /**
     * 切换碎片：2 看大图，其它回到图片列表
     */
    public void index_switch(int which, Photos photos, int position) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // 看过的大图只隐藏，下次再看新建一个（大图在 onStart 里取数据）
        if (bigFragment != null) {
            transaction.hide(bigFragment);
            bigFragment = null;
        }
        // Only 2 opens the big view; any other value, such as the 1 passed by back(), shows the
        // list again and ignores photos and position.
        if (which == 2) {
            bigFragment = PhotoBigFragment.newFragment(photos, position);
            transaction.hide(photoFragment);
            transaction.add(R.id.photo_fl, bigFragment);
        } else {
            transaction.show(photoFragment);
        }
        transaction.commit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.photo_back:
                back();
                break;
            case R.id.photo_send:
                List<Photos> chosen = new ArrayList<Photos>();
                // Selection lives on the Photos objects held by the list fragment, so chosen
                // follows the fragment's list order, not the order of tapping.
                for (Photos photos : photoFragment.getPhotos()) {
                    if (photos.isArtwork()) {
                        chosen.add(photos);
                    }
                }
                EventBus.getDefault().post(new FirstEvent(chosen, this));
                break;
        }
    }

    // 看大图时回到列表，否则关闭
    private void back() {
        if (bigFragment != null) {
            // The arguments after 1 are unused on this path.
            index_switch(1, null, 0);
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            back();
            // Returning true consumes the key, so the default back handling, which would finish
            // the activity, does not run while a big picture is open.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
