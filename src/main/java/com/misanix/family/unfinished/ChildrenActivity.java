package com.misanix.family.unfinished;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.misanix.family.R;
import com.misanix.family.activity.BaseActivity;
import com.misanix.family.activity.LoginActivity;
import com.misanix.family.bean.Children;

@SuppressLint("SetJavaScriptEnabled")
public class ChildrenActivity extends BaseActivity implements View.OnClickListener {

	private Children children;
	
	private ProgressBar progressBar1;
	private ImageView children_share,children_back;
	private TextView children_title; 
    private WebView children_wb;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_children);
		initview();
		initialize();
	}
	private void initialize() {
		children = (Children)getIntent().getSerializableExtra("children");
		if (children.getWebVCTitle()!=null) {
			children_title.setText(children.getWebVCTitle());
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && children_wb.canGoBack()) {
			children_wb.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (children_wb!=null) {
			children_wb.onPause();
		}
	}
	
	
	
	@Override
	protected void onStart() {
		setData();
		super.onStart();
	}
	
	/**
	 * 加载网页
	 */
	private void setData() {
		
		WebSettings setting=children_wb.getSettings();//WebSettings帮助类
        setting.setJavaScriptEnabled(true);//支持JavaScript
	    setting.setLoadWithOverviewMode(true);//使页面缩放到适当比例
       setting.setSupportZoom(true); //支持缩放
       setting.setDomStorageEnabled(true);//浏览器离线存储，可以设置
       setting.setCacheMode(WebSettings.LOAD_NO_CACHE);//不使用缓存
       setting.setAllowFileAccess(false);  
       setting.setUseWideViewPort(true);  //支持viewport
       setting.setSupportMultipleWindows(true);//允许支持多个窗口同时打开
       setting.setBlockNetworkImage(false);//不阻止加载网络图片
       children_wb.setVerticalScrollBarEnabled(true); //垂直滚动条  
       children_wb.setHorizontalScrollBarEnabled(true); //水平滚动条 
		if (children_wb.getUrl() == null) { // 只在第一次进入时加载，回到界面时留在用户所在的页面
			children_wb.loadUrl(children.getWebVCUrl());
		}
		children_wb.setWebViewClient(new WebViewClient(){
			  @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		            // 使自己的WebView加载链接
		            view.loadUrl(url);
		            return true;
		        }});
	}

	@Override
	protected void onResume() {
		initListener();
		children_wb.onResume();
		super.onResume();
	}
	private void initListener() {
		 children_share.setOnClickListener(this);
		 children_back.setOnClickListener(this);
		 children_wb.setWebChromeClient(new WebChromeClient(){  
	         @Override  
	         public void onProgressChanged(WebView view, int newProgress) {  
	             if (newProgress == 100) {  
	                 progressBar1.setVisibility(View.GONE);//加载完网页进度条消失  
	             } else {  
	                 progressBar1.setVisibility(View.VISIBLE);//开始加载网页时显示进度条  
	                 progressBar1.setProgress(newProgress);//设置进度值  
	             }  
	         }  
	  
	     });  
	}
	 private void initview() {
		 progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
		children_share=(ImageView)findViewById(R.id.children_share);//分享
		children_wb=(WebView)findViewById(R.id.children_wb);
		children_title=(TextView)findViewById(R.id.children_title);//获取标题
		children_back=(ImageView)findViewById(R.id.children_back);//返回键
	}
	 
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.children_back:
			finish();
			break;
		case R.id.children_share: // 分享：交给 H5 页面
			LoginActivity.shareData.shareData(new Gson().toJson(children));
			break;

		default:
			break;
		}
	}
	
}
