package com.misanix.family.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.misanix.family.R;
import com.misanix.family.utils.ZoomImage;
import com.misanix.family.view.ZoomView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/***************************************************
 *
 * 文件名：ZoomActivity
 * 描    述：图片放大
 *
 ***************************************************/
@SuppressLint({"ClickableViewAccessibility", "InflateParams"})
public class ZoomActivity extends BaseActivity implements View.OnClickListener{

    // Sized to the list and filled by position as pages are created, so destroyItem removes the
    // same view it added.
    private ImageView[] mImageViews;
    private ViewPager mViewPager;
    private ImageView zoom_compile;
    private List<String> list;
    private WindowManager.LayoutParams lp;
    private PopupWindow window;
    // Read only when the list holds more than one path; with a single image the pager opens at 0.
    private String tappedPath;
    // Taken when the popup opens, so export uses that page even if the pager moves afterwards.
    private int  currentItem;
    @SuppressLint("ClickableViewAccessibility")
    @Override 
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zoom);
       Intent intent = getIntent();
        list = intent.getStringArrayListExtra("icon");
        int index=0;
        lp = getWindow().getAttributes();
        // With an empty list neither the pager adapter nor the export button's listener is set,
        // and the screen stays blank.
        if(list.size()!=0){
            if (list.size()!=1) {
                 tappedPath = intent.getStringExtra("index");
              for (int i=0;i<list.size();i++){
                  // No break, so with duplicate paths the last match wins; with no match index
                  // stays 0.
                  if (list.get(i).equals(tappedPath)){
                      index = i;
                  }
              }
            }

            mImageViews = new ImageView[list.size()];
            zoom_compile = (ImageView) findViewById(R.id.zoom_compile);
            zoom_compile.setOnClickListener(this);
            mViewPager = (ViewPager) findViewById(R.id.zoom_vp);
            mViewPager.setAdapter(new PagerAdapter() {

                @Override
                public Object instantiateItem(ViewGroup container, int position) {

                    ZoomView imageView = new ZoomView(ZoomActivity.this);
                    ImageLoader.getInstance().displayImage("file:///"+list.get(position), imageView);
                    container.addView(imageView);
                    mImageViews[position] = imageView;
                    return imageView;

                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {

                    container.removeView(mImageViews[position]);

                }

                @Override
                public boolean isViewFromObject(View view, Object object) {
                    // instantiateItem returns the view itself, so identity is the test the pager
                    // needs.
                    return view == object;
                }

                @Override
                public int getCount() {
                    return list.size();
                }
            });
            mViewPager.setCurrentItem(index);

        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reached only for touches no child view consumed; it resets the window's alpha to fully
        // opaque and closes any open popup.
        lp.alpha=1.0f;
        getWindow().setAttributes(lp);
        if (window != null) {
            window.dismiss();
        }
        return false;
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) { // 返回
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.zoom_compile:
        currentItem = mViewPager.getCurrentItem();
        Display display = getWindowManager().getDefaultDisplay();// 获得手机屏幕
        View view = LayoutInflater.from(this).inflate(R.layout.user_pop_set_head, null); // 设置PopupWindows由那个布局来显示
        // Integer math: for a 1080 by 1920 display, 1080 / 20 * 18 = 972 px wide (90%) and 1920 /
        // 5 = 384 px high. The true argument makes the popup focusable.
        window = new PopupWindow(view, display.getWidth() / 20 * 18, display.getHeight() / 5, true);
        TextView user_photograph = (TextView) view.findViewById(R.id.user_photograph);// 导出
        Button user_cancel = (Button) view.findViewById(R.id.user_cancel);// 取消
        user_cancel.setOnClickListener(this);
        user_photograph.setOnClickListener(this);
        window.setOutsideTouchable(true);
        window.setAnimationStyle(R.style.mystyle);
        // Gravity.BOTTOM with y = 20 places the popup 20 px above the bottom edge.
        window.showAtLocation(view, Gravity.BOTTOM, 0, 20);

                break;
            case R.id.user_photograph:
                // The popup stays open after an export, so the same page can be exported again.
                if (ZoomImage.getInstance().export(list.get(currentItem))){
                    Toast.makeText(this, "导出成功", Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(this, "导出失败", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.user_cancel:
                lp.alpha=1.0f;
                getWindow().setAttributes(lp);
                window.dismiss();
                break;
        }
    }
}
