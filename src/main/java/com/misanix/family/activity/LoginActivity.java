/*
 * Bridges an HTML5 app shell to native Android features. Listeners registered in bindSomething
 * record the calling page in webViewProvider, then set up login and the socket connection, handle
 * logout, store settings, open native screens or start small-video recording. Results go back to
 * the page through sendEventToHtml5 or through the getVideoSrc JavaScript call in sendH5. Socket
 * messages reach Msg_Data, which turns them into recent-session rows on a worker thread and then
 * pushes the unread count. A recorded video is uploaded by two threads that share static fields
 * and flags and meet in the synchronized control, which posts the outcome to the main-thread
 * handler; that handler also drives the update dialog, download progress, the signature-checked
 * install and the storage cleanup dialog.
 */
package com.misanix.family.activity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.misanix.family.R;
import com.misanix.family.application.MyApplication;
import com.misanix.family.bean.Children;
import com.misanix.family.bean.NotificationAlerts;
import com.misanix.family.bean.PhotoInfo;
import com.misanix.family.bean.ShareData;
import com.misanix.family.bean.ShowData;
import com.misanix.family.bean.SocketAccept;
import com.misanix.family.bean.UPVersion;
import com.misanix.family.bean.VideoData;
import com.misanix.family.connector.LoginMessage;
import com.misanix.family.connector.MpushData;
import com.misanix.family.dao.GroupList;
import com.misanix.family.dao.GroupMemberList;
import com.misanix.family.dao.RecentlyMsg;
import com.misanix.family.dao.SqlitUtils;
import com.misanix.family.fastdfs.ProtoCommon;
import com.misanix.family.model.LoginDataPackaging;
import com.misanix.family.net.Connect;
import com.misanix.family.net.ThreadHelper;
import com.misanix.family.unfinished.AllMessageActivity;
import com.misanix.family.unfinished.ChildrenActivity;
import com.misanix.family.unfinished.SchoolBusActivity;
import com.misanix.family.utils.DDWXUrl;
import com.misanix.family.utils.GsonUtils;
import com.misanix.family.utils.HttpUtils;
import com.misanix.family.utils.NotificationVoice;
import com.misanix.family.utils.SPUtils;
import com.misanix.family.utils.ZoomImage;
import com.misanix.family.version_update.Download;
import com.misanix.family.version_update.GetVersionCode;
import com.misanix.family.version_update.Httputils;
import com.uzmap.pkg.openapi.ExternalActivity;
import com.uzmap.pkg.openapi.Html5EventListener;
import com.uzmap.pkg.openapi.WebViewProvider;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * HandlerLeak is suppressed for the anonymous handler field, which as an inner class holds a
 * reference to this activity; InflateParams is suppressed for the inflate calls that pass a null
 * parent.
 */
@SuppressLint({ "HandlerLeak", "InflateParams" })
public class LoginActivity extends ExternalActivity implements LoginMessage {

	// Every H5 event overwrites this, so sendH5 answers through whichever page spoke last. It
	// stays null until the first event arrives.
	public static WebViewProvider webViewProvider = null;
	// Each login or profile event replaces this with the value returned by
	// dataPackaging.UserModelData, which also receives the previous value; Logout destroys it and
	// sets it back to null.
	private Connect connect;
	public static final String TAG = "LoginActivity";
	// Static hook assigned in onCreate; calling it forwards the given text to the page through
	// shareToH5.
	public static ShareData shareData;// 分享事件回调
	private GroupList groupList;

	// Session store that Msg_Data adds rows to and that messageNumber counts; it is created lazily
	// by whichever of the login listeners or Msg_Data runs first.
	private RecentlyMsg recentlyMsg;
	// While this is true, every push callback sleeps five seconds on its calling thread before it
	// forwards data to the page.
	public static boolean firstInit=true;
	private MpushData mpushData;
	
	// The form fields are built before the worker task is queued and are read inside it.
	private List<NameValuePair> pair; // 集合传递的参数
	private UPVersion upVersion; // 版本更新返回对象
	// isVideo and isIcon are reset by the ShotSmallVideo listener, set by the two upload threads
	// and read by control to decide when both uploads are done.
	private boolean isVideo = false; // 上传视频是否成功
	private boolean isIcon = false; // 上传缩率图是否成功

	private Myicon myicon; // 缩率图
	private MyVideo myVideo; // 视频
	// These statics are written by the upload threads and read by the handler's case 0 on the main
	// thread, so they keep the results of the last upload.
	private static byte[] thumbnailBytes; // 图片转成功图片
	private static PhotoInfo photoInfo; // 缩率图上传成功后的对象
	private static VideoData videoData; // 视频上传成功后的对象

	private static File videoFile; // 视频
	private static File thumbnailFile; // 视频缩率图

	private ProgressBar progressbar1;
	private TextView schedule;
	private int progress;

	// Guards checkVersion and detectionFileSize so that they run only on the first onResume of
	// this instance, not on every return to the screen.
	private boolean startChecksDone = false;
	private View view; // 清理弹出框
	// The cleanup dialog created by detectionFileSize; handler cases 4 and 5 dismiss it when it is
	// showing.
	private Dialog dialog; // 清理弹出框

	private LoginDataPackaging dataPackaging; // 数据分装
	// Set by checkVersion when the server names this device's stored phone number; it makes the
	// "以后再说" button finish the activity.
	private boolean isForce = false;

	@Override
	protected void onStop() {
		// Clearing "Activity" means that sendVideo on the next restart acts only if the key is
		// written again after this stop.
		SPUtils.put(getApplicationContext(), "Activity", "");
		super.onStop();
	}

	/**
	 * 获取文件大小
	 * 
	 * @param f
	 * @return
	 */
	public long getFileSize(File f) {
		// Adds the lengths of all files below f recursively; a folder holding a 100-byte file and
		// a subfolder with a 50-byte file gives 150. If listFiles returns null, the
		// NullPointerException is caught here and that call returns 0, so an unreadable subfolder
		// adds 0 while its parent keeps counting.
		long size = 0;
		try {
			File flist[] = f.listFiles();
			for (int i = 0; i < flist.length; i++) {
				if (flist[i].isDirectory()) {
					size = size + getFileSize(flist[i]);
				} else {
					size = size + flist[i].length();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			size = 0;
		}
		return size;
	}

	// 清理选择确定
	public void confirm(View v) {
		// Posts what=5 so that the deletion and the dismissal run in the handler.
		handler.sendEmptyMessage(5);
	}

	// 清理选择取消
	public void canner(View v) {
		// Posts what=4, which only dismisses the cleanup dialog.
		handler.sendEmptyMessage(4);
	}

	// 分享事件回掉
	public void shareToH5(String data) {
		try {
			// The data must be JSON object text; if parsing fails, the error is logged and no
			// MicroSiteShare event is sent.
			JSONObject extra = new JSONObject(data);
			sendEventToHtml5("MicroSiteShare", extra);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 重写getResource方法，防止系统字体影响
	 */
	public Resources getResources() {// 限制字体大小
		Resources res = super.getResources();
		Configuration config = new Configuration();
		// setToDefaults resets fontScale to 1.0, so the system font-size setting does not scale
		// this activity's text; the reset repeats on every call.
		config.setToDefaults();
		res.updateConfiguration(config, res.getDisplayMetrics());
		return res;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On the first launch msgId is seeded with "0" and IsFirst is set to true, so this block
		// runs once per install data.
		Boolean launchedBefore = (Boolean) SPUtils.get(this, "IsFirst", false);
		
		if (!launchedBefore) {
			SPUtils.put(this, "msgId", "0");
			SPUtils.put(this, "IsFirst", true);
		}

		// init must come before bindSomething, because every listener uses dataPackaging;
		// mpushData is also built before the listeners that pass it on.
		init();
		// App启动分享事件
		shareData = new ShareData() {
			@Override
			public void shareData(String data) {
				shareToH5(data);
			}
		};

		// Mpush推送数据监听
		mpushData = new MpushData() {
			@Override
			public void sendData(String str, int type) {
				try {

					// This blocks whichever thread delivers the push for five seconds.
					if(firstInit){
						Thread.sleep(5000);
					}

					// Each type wraps str as {"notice": str}: type 5 closes the connection and
					// sends AppEventDataFromNative, types 2 and 3 send NoticeDataFromNative, and
					// type 4 sends PromptsDataFromNative. Any other type is dropped.
					switch (type) {
					case 5:
						connect.colse();
						connect.colse_Callback();
						
						JSONObject extra5 = new JSONObject();
						extra5.put("notice", str);
						sendEventToHtml5("AppEventDataFromNative", extra5);
						break;
					case 2:
					case 3:// 发送通知给 HTML
						JSONObject extra3 = new JSONObject();
						extra3.put("notice", str);
						sendEventToHtml5("NoticeDataFromNative", extra3);
						break;
					case 4:// 提示
						JSONObject extra = new JSONObject();
						extra.put("notice", str);
						sendEventToHtml5("PromptsDataFromNative", extra);
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onKick() {
				// When the session is kicked, the connection is closed, the page receives
				// BeKickedFromNative with an empty object, and push is stopped.
				try {
					connect.colse();
					connect.colse_Callback();
					JSONObject extra = new JSONObject();
					sendEventToHtml5("BeKickedFromNative", extra);
					dataPackaging.StopMpush();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		bindSomething();
	}

	/**
	 * 检测file下DDWX文件夹是否超过600M
	 */
	private void detectionFileSize() {
		// Clears video_path so that sendVideo finds no path left over from an earlier recording.
		SPUtils.put(getApplicationContext(), "video_path", "");

		String client = (String) SPUtils.get(this, "client", "");
		if (client == "") {
			return;
		}
		// The limit 629145600 is 600 × 1024 × 1024 bytes; only the DDWX folder at the external
		// storage root is measured.
		File file = new File(Environment.getExternalStorageDirectory(), "DDWX");
		if (file.exists()) {
			long size = getFileSize(file);
			if (size > 629145600) {
				// 弹出窗
				dialog = new Dialog(this);
				view = LayoutInflater.from(this).inflate(
						R.layout.dialong_view, null);
				dialog.setContentView(view);
				dialog.show();
			}
		}
	}

	private void init() {
		dataPackaging = new LoginDataPackaging();
	}

	/**
	 * 检测版本号
	 */
	private void checkVersion() {

		try {
			// Sends name=ANDROID and type=0 to detection_versions from a ThreadHelper worker, so
			// the network call stays off the main thread.
			pair = new ArrayList<NameValuePair>();
			pair.add(new BasicNameValuePair("name", "ANDROID"));
			pair.add(new BasicNameValuePair("type", "0"));

			ThreadHelper.getInstance().addThread(new Runnable() {
				public void run() {
					String str = Httputils.http_post(DDWXUrl.detection_versions,
							pair);
					// A reply of "000" or null is treated as no update information.
					if (!"000".equals(str) && str != null && str != "") {
						upVersion = (UPVersion) GsonUtils.getInstance().analysis(str,
								UPVersion.class);
						if (upVersion != null) {
							// isForce is true only when the server returns a phone number equal to
							// the stored PhoneNum; a missing phone clears it.
							if (upVersion.getPhone() == null) {
								isForce = false;
							} else {
								String phone = (String) SPUtils.get(
										getApplicationContext(), "PhoneNum", "");
								if (phone.equals(upVersion.getPhone())) {
									isForce = true;
								} else {
									isForce = false;
								}
							}
							String versionCode = GetVersionCode
									.getVersionCode(getApplicationContext());

							// Both codes are compared as integers, so a local "12" against a
							// server "13" posts message 3, and the dialog is then shown on the
							// main thread.
							if (Integer.valueOf(versionCode) < Integer
									.valueOf(upVersion.getVersionCode())) {

								// 提示框
								handler.sendEmptyMessage(3);
							}
						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {

		// Msg_Data stores recent sessions only while "isSave" equals "LoginActivity". release()
		// clears it.
		SPUtils.put(this, "isSave", "LoginActivity");
		// Returning to this screen cancels every notification shown by the application.
		if (MyApplication.notificationManager != null) {
			MyApplication.notificationManager.cancelAll();
		}
		if (!startChecksDone) {
			startChecksDone = true;
			checkVersion();
			detectionFileSize();
		}

		// The unread count is refreshed on every resume, after the one-time checks have been
		// queued.
		statisticsMessageNumber();

		super.onResume();
	}

	// 统计未读消息条数
	public void statisticsMessageNumber() {
		// 统计条目信息

		try {
			if (dataPackaging != null || recentlyMsg != null) {
				// messageNumber derives the count from recentlyMsg; any exception is logged and no
				// count is sent.
				int messageNumber = dataPackaging.messageNumber(this,
						recentlyMsg);
				interactiveMessageNumber(messageNumber);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void interactiveMessageNumber(int messageNumber) {
		try {
			JSONObject extra = new JSONObject();
			// Sends {"number": n} as SumOfMsgDataFromNative, so 3 unread messages give
			// {"number":3}.
			extra.put("number", messageNumber);
			sendEventToHtml5("SumOfMsgDataFromNative", extra);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// onRestart runs when the user comes back from another activity, which is where a finished
		// recording is picked up.
		sendVideo();

	}

	/**
	 * 上传录制视频服务
	 */
	private void sendVideo() {

		// Acts only when "Activity" holds "ShotSmallVideoVC", which onStop clears, so one
		// recording is handled once.
		final String activity = (String) SPUtils.get(getApplicationContext(),
				"Activity", "");
		if (activity != "") {
			if ("ShotSmallVideoVC".equals(activity)) {
				ThreadHelper.getInstance().addThread(new Runnable() {
					@Override
					public void run() {
						try {
							String video_path = (String) SPUtils.get(
									getApplicationContext(), "video_path", "");
							if (video_path != "") {

								// 取消上传录制的小视频
								if ("取消".equals(video_path)) {
									handler.sendEmptyMessage(2);
								} else {
									// videoFile must be set before the threads start, because both
									// of them read it.
									videoFile = new File(video_path);

									myicon = new Myicon();
									myVideo = new MyVideo();

									// The two uploads run in parallel and in any order; each one
									// reports its result through control or uploadingVideoError.
									myicon.start();
									myVideo.start();
								}
							} else {
								// 取消上传录制的小视频
								handler.sendEmptyMessage(2);
							}
						} catch (Exception e) {
							uploadingVideoError();
						}
					}
				});
			}
		}
	}

	@Override
	public void Msg_Data(final Object objData) {

		// The parsing runs on a ThreadHelper worker, because building the rows can download avatar
		// images.
		Runnable runnable = new Runnable() {
			public void run() {

				try {

					SocketAccept fromJson = (SocketAccept) GsonUtils
							.getInstance().analysis(objData.toString(),
									SocketAccept.class);
					// Only successful messages of type 5, the recent-session list, are handled;
					// every other type is ignored.
					if (fromJson.isSuccess()) {
						switch (fromJson.getType()) {

						case 5: // 登陆后获取最近会话


							String isSave = (String) SPUtils.get(
									LoginActivity.this, "isSave", "");
							if ("LoginActivity".equals(isSave)) {
								// The link may answer before the login listener keeps its store.
								if (recentlyMsg == null) {
									recentlyMsg = SqlitUtils.getIntancet().initRecentlyMsg(getApplicationContext());
								}
								double maxStreamIndex = fromJson.getResult()
										.getMaxStreamIndex();

								// Stores the server's maxStreamIndex for later use before the
								// streams are processed.
								SPUtils.put(getApplicationContext(),
										"maxStreamIndex", maxStreamIndex);

								ArrayList<SocketAccept.Result.Streams> streams = fromJson
										.getResult().getStreams();

								// ChatUserId is compared through Integer.parseInt, so an empty or
								// non-numeric value throws inside the loop and the catch below
								// drops the whole batch.
								String chatUserId = (String) SPUtils.get(
										LoginActivity.this, "ChatUserId", "");

								// Each stream becomes at most one ShowData row: type 1 for a
								// private chat, type 2 for a group, and other types are skipped.
								for (int i = 0; i < streams.size(); i++) {

									switch (streams.get(i).getType()) {

									case 1:// 个人聊天
										// A private stream whose thirdId equals the user's own id
										// is not listed.
										if (streams.get(i).getThirdId() != Integer
												.parseInt(chatUserId)) {
											ShowData data = new ShowData();
											// number is the count of messages in the stream, and
											// the timestamp, msgId and preview text come from
											// data.get(0); an empty data list throws and ends the
											// batch.
											data.setNumber(streams.get(i)
													.getData().size());
											data.setTimestamp(streams.get(i)
													.getData().get(0).getTime());
											data.setAuthorId(""
													+ streams.get(i)
															.getThirdId());
											data.setAuthorNick(streams.get(i)
													.getThirdNick());

											data.setmsgId(""
													+ streams.get(i).getData()
															.get(0).getId());
											data.setAuthorType("1");

											// 头像
											if (streams.get(i).getThirdIcon() != null) {

												data.setAuthorIcon(streams
														.get(i).getThirdIcon());
												// The avatar is cached under thirdId + "msg_sign",
												// such as "42msg_sign", and the returned local path
												// is stored as locality.
												String localPath = HttpUtils
														.PictureDownload(
																streams.get(i)
																		.getThirdIcon(),
																streams.get(i)
																		.getThirdId()
																		+ "msg_sign");

												data.setLocality(localPath);
											}

											// 最后一条消息文字
											if (streams.get(i).getData().get(0)
													.getMessageChat().getWord() != null
													&& streams.get(i)
															.getData().get(0)
															.getMessageChat()
															.getWord() != "") {
												data.setWord(streams.get(i)
														.getData().get(0)
														.getMessageChat()
														.getWord());
											}

											// 最后一条消息作品是否是图片
											if (streams.get(i).getData().get(0)
													.getMessageChat()
													.getPicture() != null
													&& streams.get(i)
															.getData().get(0)
															.getMessageChat()
															.getPicture() != "") {
												data.setWord("[图片]");
											}

											// 最后一条消息是否是语言
											if (streams.get(i).getData().get(0)
													.getMessageChat().getVoice() != null
													&& streams.get(i)
															.getData().get(0)
															.getMessageChat()
															.getVoice() != "") {
												data.setWord("[语音]");
											}

											// 最后一条消息是否是表情
											if (streams.get(i).getData().get(0)
													.getMessageChat()
													.getEmotion() != null
													&& streams.get(i)
															.getData().get(0)
															.getMessageChat()
															.getVoice() != "") {
												data.setWord("[表情]");
											}

											recentlyMsg.add(data);
										}
										break;

									case 2:// 群聊

										// A group stream is skipped when the author of its first
										// message is the user; the row's id is the group's thirdId
										// and its authorType is "2".
										if (streams.get(i).getData().get(0)
												.getAuthorId() != Integer
												.parseInt(chatUserId)) {
											ShowData data = new ShowData();

											data.setNumber(streams.get(i)
													.getData().size());
											data.setTimestamp(streams.get(i)
													.getData().get(0).getTime());
											data.setAuthorId(""
													+ streams.get(i)
															.getThirdId());
											data.setAuthorNick(streams.get(i)
													.getThirdNick());

											data.setmsgId(""
													+ streams.get(i).getData()
															.get(0).getId());
											data.setAuthorType("2");

											// 头像
											if (streams.get(i).getThirdIcon() != null) {

												data.setAuthorIcon(streams
														.get(i).getThirdIcon());
												String localPath = HttpUtils
														.PictureDownload(
																streams.get(i)
																		.getThirdIcon(),
																streams.get(i)
																		.getThirdId()
																		+ "msg_sign");

												data.setLocality(localPath);
											}

											// 最后一条消息文字
											if (streams.get(i).getData().get(0)
													.getMessageChat().getWord() != null
													&& streams.get(i)
															.getData().get(0)
															.getMessageChat()
															.getWord() != "") {
												data.setWord(streams.get(i)
														.getData().get(0)
														.getMessageChat()
														.getWord());
											}

											// 最后一条消息作品是否是图片
											if (streams.get(i).getData().get(0)
													.getMessageChat()
													.getPicture() != null
													&& streams.get(i)
															.getData().get(0)
															.getMessageChat()
															.getPicture() != "") {
												data.setWord("[图片]");
											}

											// 最后一条消息是否是语言
											if (streams.get(i).getData().get(0)
													.getMessageChat().getVoice() != null
													&& streams.get(i)
															.getData().get(0)
															.getMessageChat()
															.getVoice() != "") {
												data.setWord("[语音]");
											}

											// 最后一条消息是否是表情
											if (streams.get(i).getData().get(0)
													.getMessageChat()
													.getEmotion() != null
													&& streams.get(i)
															.getData().get(0)
															.getMessageChat()
															.getVoice() != "") {
												data.setWord("[表情]");
											}

											recentlyMsg.add(data);
										}
										break;
									}

								}

								// 统计条目信息
								statisticsMessageNumber();
							}

							break;

						default:
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		};
		ThreadHelper.getInstance().addThread(runnable);
	}

	@Override
	public void Notifi_data(final String str) {

		// 程序不在前台时推送通知
		if (!isForeground()) {

			String chatVoice = (String) SPUtils.get(this, "Chat_Voice", "");

			if ("Yes".equals(chatVoice)) {
				// 声音推送
				NotificationVoice.ring(this);
			}
			// 通知推送
			NotificationVoice.showNotification(this, str);
		}
	}

	// Created while the activity is being built on the main thread, so every case runs there.
	// Message codes: 0 upload success, 1 upload error with its text in obj, 2 recording cancelled,
	// 3 update dialog, 4 and 5 cleanup dialog, 6 download failed, 11 progress in arg1, 200
	// install.
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				try {
					JSONObject jsonObject = new JSONObject();
					// The page receives {"success":1,"videoInfo":{...}}, where thumbnailServerPath
					// is uploading_icon followed by the thumbnail's md5.
					jsonObject.put("success", 1);
					JSONObject object = new JSONObject();
					// Only control() posts case 0, and only after both uploads succeeded, so videoData,
					// photoInfo, thumbnailFile and videoFile are all set.
					object.put("group", videoData.getGroupName());
					object.put("fileName", videoData.getFileName());
					object.put("thumbnailServerPath", DDWXUrl.uploading_icon
							+ photoInfo.getInfo().getMd5());
					object.put("thumbnailLocalPath",
							thumbnailFile.getAbsolutePath());
					object.put("videoLocalPath",
							videoFile.getAbsolutePath());
					jsonObject.put("videoInfo", object);
					sendH5(jsonObject);
					// The upload threads are released after the result is sent, so the next
					// recording starts fresh ones.
					closeThread();
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			case 1:// 上传错误
				try {
					String word = (String) msg.obj;

					Toast.makeText(getApplicationContext(), word,
							Toast.LENGTH_SHORT).show();

					JSONObject jsonObject = new JSONObject();
					// Failure is reported as {"success":0} after the toast shows the text carried
					// in msg.obj.
					jsonObject.put("success", 0);
					sendH5(jsonObject);
					closeThread();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case 2:// 取消上传视频
				try {
					JSONObject jsonObject = new JSONObject();
					// No threads were started for a cancelled recording, so there is nothing to
					// close here.
					jsonObject.put("success", 2);
					jsonObject.put("info", "取消录制小视频");
					sendH5(jsonObject);
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;

			case 3:// 显示更新框
				showUpdateDialog();
				break;

			case 4:// 取消清理文件
				try {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case 5:// 确定清理文件
				try {

					// 清空检测大小的 DDWX 文件夹
					File ddwxDir = new File(Environment
							.getExternalStorageDirectory(), "DDWX");

					if (ddwxDir.exists()) {
						// Deletes everything inside DDWX but keeps the DDWX folder itself.
						deleteFiles(ddwxDir);
					}

					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// 安装下载的新版本
			case 200:
				// Family.apk at the external storage root is handed to the package installer only
				// when its package name and signatures match this app; otherwise "下载失败" is shown.
				File apkFile = new File(Environment
						.getExternalStorageDirectory(), "Family.apk");
				if (!isSignedAsThisApp(apkFile)) {
					Toast.makeText(LoginActivity.this, "下载失败 ",
							Toast.LENGTH_SHORT).show();
					break;
				}
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(
						Uri.fromFile(apkFile),
						"application/vnd.android.package-archive");
				startActivity(intent);
				break;

			case 11:// 设置下载进度
				// arg1 is used as a percentage, so 45 sets the bar to 45 and shows "45%".
				progress = msg.arg1;
				progressbar1.setProgress(progress);
				schedule.setText(progress + "%");
				break;

			case 6:// 下载失败
				Toast.makeText(LoginActivity.this, "下载失败 ", Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	};

	@Override
	protected void onPause() {
		// Every pending message is dropped on pause, including upload results, progress updates
		// and install requests queued before it.
		handler.removeCallbacksAndMessages(null);
		super.onPause();
	}

	// 校验安装包与当前应用的包名和签名一致
	private boolean isSignedAsThisApp(File apk) {
		// Rejects an archive that cannot be parsed, has no signatures or has a different package
		// name. Arrays.equals then requires the same number of signatures, in the same order, as
		// the installed app; any exception gives false.
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(
					apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null
					|| archive.signatures.length == 0
					|| !getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			return Arrays.equals(installed.signatures, archive.signatures);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	// 删除文件夹里的所有文件
	private void deleteFiles(File dir) {
		// Depth first, so each folder is emptied before its own delete call, since File.delete
		// does not remove a non-empty folder. A null listFiles result throws, and handler case 5
		// catches it.
		for (File f : dir.listFiles()) {
			if (f.isDirectory()) {
				deleteFiles(f);
			}
			f.delete();
		}
	}

	// 上传录制视频出错误所提示内容
	private void uploadingVideoError() {
		// Sends what=1 with the toast text, and case 1 then reports {"success":0} to the page.
		Message msg = Message.obtain();
		msg.what = 1;
		msg.obj = "上传视频失败";
		handler.sendMessage(msg);

	}

	// 上传录制视频控制台
	public synchronized void control() {

		// Each upload thread calls this right after setting its own flag. The first to finish
		// therefore leaves the result waiting for the other; the lock lets the second see the
		// first's flag, and clearing isIcon sends the result only once.
		if (!isVideo && !isIcon) {
			uploadingVideoError();
		}

		if (isVideo && isIcon) {
			isIcon = false;
			handler.sendEmptyMessage(0);
		}
	}

	// Each listener first records the calling page in webViewProvider, so sendH5 answers the page
	// that triggered the latest event.
	private void bindSomething() {

		// 修改个人信息
		addHtml5EventListener(new Html5EventListener("ChangeBabyUserModelData") {
			@Override
			public void onReceive(WebViewProvider provider, Object extra) {
				try {
					webViewProvider = provider;

					// Same call as LoginUserModelData except that the last argument is false; the
					// returned connection replaces the current one.
					connect = dataPackaging.UserModelData(LoginActivity.this,
							connect, extra.toString(), LoginActivity.this,
							mpushData, false);

					if (recentlyMsg == null) {
						recentlyMsg = SqlitUtils.getIntancet().initRecentlyMsg(
								getApplicationContext());
					}
					if (groupList != null) {
						groupList = SqlitUtils.getIntancet().initGroupList(
								getApplicationContext());
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

		// 获得登陆用户对象，建立连接
		addHtml5EventListener(new Html5EventListener("LoginUserModelData") {
			@Override
			public void onReceive(WebViewProvider provider, Object extra) {
				try {
					webViewProvider = provider;

					connect = dataPackaging.UserModelData(LoginActivity.this,
							connect, extra.toString(), LoginActivity.this,
							mpushData, true);
					
					

					if (recentlyMsg == null) {
						recentlyMsg = SqlitUtils.getIntancet().initRecentlyMsg(
								getApplicationContext());
					}
					if (groupList != null) {
						groupList = SqlitUtils.getIntancet().initGroupList(
								getApplicationContext());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// 登出
		addHtml5EventListener(new Html5EventListener("Logout") {
			@Override
			public void onReceive(WebViewProvider provider, Object extra) {
				try {
					// Pending handler messages are cleared first, then group data, the database,
					// user data, push and the socket are released in turn.
					handler.removeCallbacksAndMessages(null);

					webViewProvider = provider;
					GroupList.delete();
					SqlitUtils.getIntancet().close();
					GroupMemberList.delete();
					if (dataPackaging != null) {
						dataPackaging.closeUserData(LoginActivity.this);
						dataPackaging.StopMpush();
					}

					if (connect != null) {
						connect.Destroy();
						// Setting connect to null means the next login call receives null instead
						// of the destroyed connection.
						connect = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// 设置
		addHtml5EventListener(new Html5EventListener("SystemSettings") {
			@Override
			public void onReceive(WebViewProvider provider, Object extra) {
				try {

					webViewProvider = provider;

					if (extra != null) {
						
						// The three alert settings are stored as they come; Notifi_data later
						// reads Chat_Voice and compares it with "Yes".
						NotificationAlerts alerts = 
								(NotificationAlerts)GsonUtils.getInstance().analysis(extra.toString(),NotificationAlerts.class);

						SPUtils.put(getApplicationContext(), "Chat_Voice",
								alerts.getIsReceiveMessageAlerts());
						SPUtils.put(getApplicationContext(),
								"Notification_Voice",
								alerts.getIsNotificationAlerts());
						SPUtils.put(getApplicationContext(),
								"ReceiveNotification",
								alerts.getIsReceiveNotification());

					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// 进入幼儿园
		addHtml5EventListener(new Html5EventListener("PushWebVC") {
			@Override
			public void onReceive(WebViewProvider provider, Object extra) {
				try {
					webViewProvider = provider;

					if (extra != null) {

						Children children = (Children) GsonUtils.getInstance()
								.analysis(extra.toString(), Children.class);

						Intent intent = new Intent(LoginActivity.this,
								ChildrenActivity.class);

						// Passing the Children object as an extra requires it to be Serializable
						// or Parcelable.
						intent.putExtra("children", children);

						startActivity(intent);
						overridePendingTransition(R.anim.fade, R.anim.hold);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

		// 录制小视频
		addHtml5EventListener(new Html5EventListener("ShotSmallVideo") {
			@Override
			public void onReceive(WebViewProvider provider, Object extra) {
				try {

					// Both flags are reset before a new recording, so control does not see a
					// result from the previous upload.
					isVideo = false;
					isIcon = false;
					webViewProvider = provider;

					Intent intent = new Intent(LoginActivity.this,
							ShotSmallVideoVC.class);
					startActivity(intent);
					overridePendingTransition(R.anim.fade, R.anim.hold);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});

		// 跳转视频消息 班车 聊天等
		addHtml5EventListener(new Html5EventListener("Push") {
			@Override
			public void onReceive(final WebViewProvider provider,
					final Object extra) {
				webViewProvider = provider;

				// extra is matched against four screen names; any other value opens nothing.
				if (extra.equals("monitorVC")) {// 个人视频消息

					Intent intent = new Intent(LoginActivity.this,
							PlayListActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.fade, R.anim.hold);

				} else if (extra.equals("ChatVC")) {// 个人聊天消息

					try {
						String studentId = (String) SPUtils.get(
								LoginActivity.this, "StudentId", "");
						// Opens the first GroupList row for the stored StudentId as a type "2"
						// chat; an empty result opens nothing.
						ArrayList<ShowData> select = GroupList.select(studentId);
						if (select.size() != 0) {
							Intent intent = new Intent(LoginActivity.this,
									ChatActivity.class);

							intent.putExtra("type", "2");
							intent.putExtra("id", select.get(0).getAuthorId());
							intent.putExtra("icon", select.get(0)
									.getAuthorIcon());
							intent.putExtra("Locality", select.get(0)
									.getLocality());
							intent.putExtra("name",
									select.get(0).getAuthorNick());
							intent.putExtra("ignore", select.get(0).getIgnore());
							intent.putExtra("className",
									select.get(0).getClassName());

							startActivity(intent);
							overridePendingTransition(R.anim.fade, R.anim.hold);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else if (extra.equals("MessageVC")) { // 全部消息

					Intent intent = new Intent(LoginActivity.this,
							AllMessageActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.fade, R.anim.hold);

				} else if (extra.equals("SchoolBusAttendanceVC")) { // 班车

					Intent intent = new Intent(LoginActivity.this,
							SchoolBusActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.fade, R.anim.hold);
				}
			}
		});

	}

	/**
	 * 判断程序是否在前台运行
	 * 
	 * @return true:运行在前台 false:运行在后台
	 */
	public boolean isForeground() {
		// Scans the running processes for one named after this package with IMPORTANCE_FOREGROUND;
		// a null list gives false.
		boolean isForeground = false;

		ActivityManager am = (ActivityManager) getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();

		List<ActivityManager.RunningAppProcessInfo> runningProcesses = am
				.getRunningAppProcesses();

		if (runningProcesses != null) {
			for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {

				if (processInfo.processName.equals(packageName)
						&& processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					isForeground = true;
					break;
				}
			}
		}

		return isForeground;
	}

	/**
	 * 回调 H5视频集合返回
	 * 
	 * @param jsonObject
	 * 
	 * 
	 */
	private void sendH5(JSONObject jsonObject) {

		// From KitKat onwards evaluateJavascript is used, and older versions load a javascript:
		// URL; both call getVideoSrc with the JSON text, so webViewProvider must already be set by
		// an H5 event.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webViewProvider.evaluateJavascript("javascript:getVideoSrc("
					+ jsonObject.toString() + ")");
		} else {
			webViewProvider.loadUrl("javascript:getVideoSrc("
					+ jsonObject.toString() + ")");
		}

	}

	public void showload() {
		// The download gets this handler, whose cases 11, 6 and 200 deal with progress, failure
		// and install. Those cases run on the main thread after this method returns, by which
		// point schedule and progressbar1 are assigned.
		Download.getInstance().loadFile(upVersion.getAppPath(), handler);

		View layout = LayoutInflater.from(this).inflate(
				R.layout.loaddialog, null);
		schedule = (TextView) layout.findViewById(R.id.schedule);
		progressbar1 = (ProgressBar) layout.findViewById(R.id.progressbar1);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		// The "后台下载" button only closes the dialog; it does not stop the download.
		builder.setPositiveButton("后台下载",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				});
		builder.show();

	}

	/***
	 * 版本更新提示框
	 */
	public void showUpdateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("检查更新！");

		// Shows the server's content text when there is any, and the default question otherwise.
		if (upVersion.getContent() != null && !upVersion.getContent().isEmpty()) {
			builder.setMessage(upVersion.getContent());
		} else {
			builder.setMessage("是否下载更新");
		}

		builder.setPositiveButton("立即下载",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						showload();
					}
				}).setNegativeButton("以后再说",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						// "以后再say" finishes the activity when isForce is set or when the server's
						// force value is 1; otherwise it only closes the dialog.
						if (isForce) {
							finish();
						} else {

							if (upVersion.getForce() == 1) {
								finish();
							}
						}

					}
				});
		builder.show();
	}

	protected void onDestroy() {
		super.onDestroy();
		// All resources are released after super.onDestroy has run.
		release();
	};
	
	// 程序退出释放资源
	private void release() {

		// Disconnects the push client, then clears isSave, closes the database, user data, push,
		// the upload threads and the socket, and finally finishes every activity the application
		// tracks.
		if (MyApplication.client != null) {
			MyApplication.client.disconnect();
		}

		SPUtils.put(this, "isSave", "");

		SqlitUtils.getIntancet().close();

		EventBus.getDefault().unregister(this);
		dataPackaging.closeUserData(this);
		dataPackaging.StopMpush();

		closeThread();
		
		//socket 关闭
		if(connect != null){
			connect.Destroy();
		}
		
		MyApplication.getInstance().removeAllActivity();
	}

	// 关闭子线程
	private void closeThread() {

		// Live threads are interrupted (Thread.stop throws on Android), which ends their wait for
		// an upload, and the references dropped, so sendVideo always creates new ones.
		if (myicon != null) {

			if (myicon.isAlive()) {
				myicon.interrupt();
			}

			myicon = null;
		}

		if (myVideo != null) {

			if (myVideo.isAlive()) {
				myVideo.interrupt();
			}

			myVideo = null;
		}
	}

	/**
	 * 上传录制视频
	 * 
	 */
	class MyVideo extends Thread {
		@Override
		public void run() {
			try {
				// The same action path is signed into the token and appended to the upload URL.
				String file_id = "/FdfsHttp/fdfs_uploadFile.action";
				// ts is Unix time in seconds, so 1234567890123 ms becomes 1234567890; the token is
				// computed from the path and this value.
				int ts = (int) (System.currentTimeMillis() / 1000L);

				String token = ProtoCommon.getToken(file_id, ts);

				Map<String, String> params = new HashMap<String, String>();

				params.put("name", "video");
				params.put("mimeType", "video/mp4");

				String url = DDWXUrl.uploading_video
						+ "/FdfsHttp/fdfs_uploadFile.action?token=" + token
						+ "&ts=" + ts;

				// Posts the video file as a multipart upload with the fields name=video and
				// mimeType=video/mp4.
				String result = HttpUtils.FileParameterPost(url,
						videoFile.getAbsolutePath(), params);

				if ("上传失败".equals(result) && result == null) {
					Toast.makeText(LoginActivity.this, "上传失败",
							Toast.LENGTH_SHORT).show();
				} else {

					// A parsed reply with code "1" sets isVideo and calls control; a null parse or
					// any other code reports an error.
					videoData = (VideoData) GsonUtils.getInstance().analysis(result,
							VideoData.class);

					if (videoData != null) {
						if ("1".equals(videoData.getCode())) {
							isVideo = true;
							control();
						} else {
							uploadingVideoError();
						}

					} else {
						uploadingVideoError();
					}
				}
			} catch (Exception e) {
				uploadingVideoError();
			}
		}
	}

	/**
	 * 上传录制视频缩率图
	 * 
	 */
	class Myicon extends Thread {
		@Override
		public void run() {
			try {
				MediaMetadataRetriever media = new MediaMetadataRetriever();
				// getFrameAtTime() with no arguments returns a representative frame of the video,
				// which becomes the thumbnail.
				media.setDataSource(videoFile.getAbsolutePath());
				Bitmap bitmap = media.getFrameAtTime();
				// The frame is saved to a file for the thumbnailLocalPath sent to the page, and it
				// is also turned into bytes for the upload.
				thumbnailFile = ZoomImage.getInstance().saveImage(bitmap);

				thumbnailBytes = ZoomImage.getInstance().bmToby(bitmap);
				String result = HttpUtils.URLConnectionPostByte(
						DDWXUrl.uploading_icon, thumbnailBytes);
				// A null reply reports an error and ends the thread without calling control.
				if (result == null || result == "") {
					uploadingVideoError();
					return;
				}
				photoInfo = (PhotoInfo) GsonUtils.getInstance().analysis(result,
						PhotoInfo.class);
				if (photoInfo != null) {
					// isRet true sets isIcon and calls control; a false value or an unparsable
					// reply reports an error.
					if (photoInfo.isRet()) {
						isIcon = true;
						control();
					} else {
						uploadingVideoError();
					}
				} else {
					uploadingVideoError();
				}
			} catch (Exception e) {
				uploadingVideoError();
			}
		}
	}

}
