/*
 * Binds a list of ShowData chat messages into ListView rows of two layouts: items whose getSend()
 * is "1" get the right-hand layout, and all others get the left. getView inflates or recycles a
 * row and caches its child views in a LeftHolder or RightHolder tag. It then shows the item's
 * text, picture, voice bubble or emotion GIF, plus a time header when TimeUtil.chat_time reports a
 * gap from the previous item. Voice bubbles play through MediaManager and share one animation
 * state (background, viewAnim, isLeft), so starting a clip first stops the last one's animation.
 * Voices not yet on the phone are fetched by downloadLater and download on the ThreadHelper
 * thread; download writes the local path back into the item, and downloadLater then rebinds the
 * rows on the UI thread.
 */
package com.misanix.family.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.misanix.family.R;
import com.misanix.family.activity.ChatActivity;
import com.misanix.family.bean.ShowData;
import com.misanix.family.bean.VideoData;
import com.misanix.family.dao.GroupChat;
import com.misanix.family.dao.GroupMemberList;
import com.misanix.family.dao.SingleChat;
import com.misanix.family.dao.SqlitUtils;
import com.misanix.family.fastdfs.ProtoCommon;
import com.misanix.family.net.ThreadHelper;
import com.misanix.family.utils.DDWXUrl;
import com.misanix.family.utils.EmotionUtils;
import com.misanix.family.utils.GsonUtils;
import com.misanix.family.utils.HttpUtils;
import com.misanix.family.utils.SPUtils;
import com.misanix.family.utils.TimeUtil;
import com.misanix.family.view.CircleImageView;
import com.welmenia.coder.MediaManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * InflateParams covers the inflate calls in getView, which pass a null parent.
 */
@SuppressLint({"InflateParams", "SimpleDateFormat", "NewApi"})
public class ChatAdapter extends BaseAdapter {

	// Tag used when logging a failed time comparison on right-hand rows.
	private static final String TAG = "ChatAdapter";
	// The same object as context, cast in the constructor; resend, picture enlarging and
	// runOnUiThread all go through it.
	private ChatActivity activity;
	private Context context;
	// Held by reference as given. Click listeners call list.get(position) when tapped, so they act
	// on whatever item sits at that position at tap time.
	private List<ShowData> list;

	private final int TYPE_LEFT = 1, TYPE_RIGHT = 2;
	// Set only in Initialize from the display width at construction. In the voice-width formula it
	// is the growth per 60 seconds, not an upper bound.
	private int mMaxItemWidth;
	private int mMinItemWidth;
	// Animation of the voice bubble now playing, or null when none is; stopAnim stops it and sets
	// it back to null.
	private AnimationDrawable background = null;// 开始播放
	// Written in a bubble's click handler before playback starts, and read by stopAnim calls in
	// later clicks and in completion listeners.
	private boolean isLeft;// 判断是左边语音动画还是右边语音动画
	// The anim child found inside the last tapped bubble; stopAnim puts the idle drawable back on
	// it.
	private View viewAnim;// 播放动画view

	// Only one of chat and groupChat is opened in Initialize, chosen by chat_type; the other stays
	// null. The read-flag update after playback makes the same choice, so each call lands on the
	// opened DAO.
	private SingleChat chat;// dao
	private GroupMemberList groupMemberList;// dao
	private GroupChat groupChat;// dao

	// Read from the "PicturePath" preference. It is the left-row avatar fallback when UserPicture
	// holds the "加载失败" marker.
	private String clienticon;// 本地头像存储地址

	private String UserPicture;// 用户头像

	// Chooses which DAO Initialize opens and which DAO receives the read flag after a right-hand
	// voice finishes.
	private String chat_type;

	/**
	 * @param context
	 * @param list
	 * @param chat_type "1" 为单聊，其他为群聊
	 */
	public ChatAdapter(Context context, List<ShowData> list, String chat_type) {
		this.context = context;
		this.list = list;
		this.chat_type = chat_type;
		// Throws ClassCastException unless context is a ChatActivity, so the adapter can only be
		// built from that activity.
		activity = (ChatActivity) context;
		// Must run after chat_type is assigned, because Initialize branches on it.
		Initialize();
	}

	/**
	 * 初始化参数
	 */
	private void Initialize() {

		if ("1".equals(chat_type)) {// 单聊
			chat = SqlitUtils.getIntancet().initSingleChat(activity);
		} else {// 群聊
			groupChat = SqlitUtils.getIntancet().initGroupChat(activity);
		}
		groupMemberList = SqlitUtils.getIntancet().initGroupMemberList(context);

		clienticon = (String) SPUtils.get(context, "PicturePath", "");
		UserPicture = (String) SPUtils.get(context, "UserPicture", "");

		// 为了动态设置气泡的最大宽度用的
		WindowManager wManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		wManager.getDefaultDisplay().getMetrics(outMetrics);
		// On a screen 1080 pixels wide this gives 756, and the next line gives 162.
		mMaxItemWidth = (int) (outMetrics.widthPixels * 0.7f);
		mMinItemWidth = (int) (outMetrics.widthPixels * 0.15f);
	}

	@Override
	public int getCount() {
		// One row per item, with no extra header or footer rows.
		return list.size();
	}

	@Override
	public int getItemViewType(int position) {
		// A null or any other getSend() value yields TYPE_LEFT, because "1".equals(null) is false.
		return "1".equals(list.get(position).getSend()) ? TYPE_RIGHT : TYPE_LEFT;
	}

	@Override
	public int getViewTypeCount() {
		// This is 3, not 2, because BaseAdapter needs every view type to be below this count and
		// TYPE_RIGHT is 2.
		return 3;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever items are inserted before a row.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Only the holder matching type is filled below; the other stays null for this call.
		LeftHolder leftHolder = null;
		RightHolder rightHolder = null;
		int type = getItemViewType(position);
		// A new row: inflate the layout for its type, look each child up once and keep the holder
		// as the tag, so recycled rows skip findViewById.
		if (convertView == null) {
			switch (type) {
			case TYPE_LEFT:
				convertView = LayoutInflater.from(context).inflate(
						R.layout.chat_item_left, null);
				leftHolder = new LeftHolder();
				leftHolder.recorder_left_anim = convertView
						.findViewById(R.id.recorder_left_anim);
				leftHolder.chat_left_gif = (ImageView) convertView
						.findViewById(R.id.chat_left_gif);
				leftHolder.chat_left_anew = (ImageButton) convertView
						.findViewById(R.id.chat_left_anew);
				leftHolder.recorder_left_length = (FrameLayout) convertView
						.findViewById(R.id.recorder_left_length);
				leftHolder.recorder_left_time = (TextView) convertView
						.findViewById(R.id.recorder_left_time);
				leftHolder.accept_left_tv = (TextView) convertView
						.findViewById(R.id.accept_left_tv);
				leftHolder.chat_left_time = (TextView) convertView
						.findViewById(R.id.chat_left_time);
				leftHolder.chat_left_iv = (ImageView) convertView
						.findViewById(R.id.chat_left_iv);
				leftHolder.left_header = (CircleImageView) convertView
						.findViewById(R.id.left_header);
				convertView.setTag(leftHolder);
				break;
			case TYPE_RIGHT:
				convertView = LayoutInflater.from(context).inflate(
						R.layout.chat_item_right, null);
				rightHolder = new RightHolder();
				rightHolder.recorder_right_anim = convertView
						.findViewById(R.id.recorder_right_anim);
				rightHolder.is_ring = (ImageView) convertView
						.findViewById(R.id.is_ring);
				rightHolder.recorder_right_length = (FrameLayout) convertView
						.findViewById(R.id.recorder_right_length);
				rightHolder.recorder_right_time = (TextView) convertView
						.findViewById(R.id.recorder_right_time);
				rightHolder.accept_right_tv = (TextView) convertView
						.findViewById(R.id.accept_right_tv);
				rightHolder.chat_right_time = (TextView) convertView
						.findViewById(R.id.chat_right_time);
				rightHolder.chat_right_iv = (ImageView) convertView
						.findViewById(R.id.chat_right_iv);
				rightHolder.chat_right_gif = (ImageView) convertView
						.findViewById(R.id.chat_right_gif);
				rightHolder.chat_right_name = (TextView) convertView
						.findViewById(R.id.chat_right_name);
				rightHolder.right_header = (CircleImageView) convertView
						.findViewById(R.id.right_header);
				convertView.setTag(rightHolder);
				break;

			}
		} else {
			// ListView recycles only views of the same view type, so the tag holds the matching
			// holder class.
			switch (type) {
			case TYPE_LEFT:
				leftHolder = (LeftHolder) convertView.getTag();
				break;
			case TYPE_RIGHT:
				rightHolder = (RightHolder) convertView.getTag();
				break;
			}
		}

		if (list.size() != 0 && position < list.size()) {
			switch (type) {
			case TYPE_LEFT:// 左边

				// Everything for a left row runs inside this try; an exception anywhere ends the
				// binding of this row in the empty catch below.
				try {
					// 发送失败，点击重新发送
					if (list.get(position).Success() == 1) {
						// Success() == 1 marks an item whose send failed, and only such items show
						// the resend button.
						leftHolder.chat_left_anew
								.setVisibility(View.VISIBLE);
						// A recycled button may still be disabled by a tap on another row.
						leftHolder.chat_left_anew.setEnabled(true);
						leftHolder.chat_left_anew
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										// Disabled at tap so repeated taps do not send the same
										// msgId again; the next bind of a failed item enables it
										// again.
										v.setEnabled(false);
										// The content kind is tried in the order word, emotion,
										// voice, picture, and only the first non-null one is
										// resent. Each activity call passes the item's msgId and
										// the literal 1.
										if (list.get(position).getWord() != null) {
											activity.PackagingWord(list.get(
													position).getWord(), list
													.get(position).getmsgId(), 1);
										} else if (list.get(position)
												.getEmotion() != null) {
											activity.SendEmotion(list.get(
													position).getEmotion(),
													list.get(position)
															.getmsgId(),1);
										} else if (list.get(position)
												.getVoice() != null) {
											// A voice or picture is uploaded again, which waits on the
											// network, so it runs on the ThreadHelper thread.
											final ShowData row = list.get(position);
											ThreadHelper.getInstance().addThread(new Runnable() {
												@Override
												public void run() {
													activity.PackagingVoice(row.getmsgId(),
															row.getVoiceDurationn(), row.getVoice(), 1);
												}
											});
										} else if (list.get(position)
												.getPicture() != null) {
											// The item is taken from list on the UI thread, so the
											// background task never indexes list itself.
											final ShowData row = list.get(position);
											ThreadHelper.getInstance().addThread(new Runnable() {
												@Override
												public void run() {
													activity.SendPhoto(null, row.getPicture(),
															row.getmsgId(), 1);
												}
											});
										}
									}

								});
					} else {
						// Every item that did not fail hides the button, including rows recycled
						// from failed items.
						leftHolder.chat_left_anew.setVisibility(View.GONE);
					}

					// 显示时间
					if (position == 0) {
						// The first row always shows its time, because there is no earlier item to
						// compare with.
						leftHolder.chat_left_time.setVisibility(View.VISIBLE);
						leftHolder.chat_left_time.setText(TimeUtil
								.getInstance().getCurrentDate(
										Long.parseLong(list.get(position)
												.getTime())));
					} else {
						try {
							// Compares this item's time string with the previous item's, and only
							// a result of 1 shows the header. The inner try keeps a failure here
							// from skipping the avatar and content below.
							int time = TimeUtil.getInstance().chat_time(
									list.get(position).getTime(),
									list.get(position - 1).getTime());
							if (time == 1) {
								leftHolder.chat_left_time
										.setVisibility(View.VISIBLE);
								leftHolder.chat_left_time.setText(TimeUtil
										.getInstance().getCurrentDate(
												Long.parseLong(list
														.get(position)
														.getTime())));
							} else {
								leftHolder.chat_left_time
										.setVisibility(View.GONE);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
					// 显示头像
					if (UserPicture != null) {
						if (!"加载失败".equals(UserPicture)) {
							ImageLoader.getInstance().displayImage(
									"file:///" + UserPicture,
									leftHolder.left_header);
						} else {
							if (clienticon != null) {
								ImageLoader.getInstance().displayImage(
										clienticon, leftHolder.left_header);
							}
						}
					}
					// 显示文字
					if (list.get(position).getWord() != null) {
						// Each content block below hides the other content views and shows its
						// own. They run in the order text, picture, voice, emotion, so for an item
						// with several kinds set, the last matching block decides what is visible.
						leftHolder.chat_left_iv.setVisibility(View.GONE);
						leftHolder.chat_left_gif.setVisibility(View.GONE);
						leftHolder.recorder_left_length
								.setVisibility(View.GONE);
						leftHolder.recorder_left_time
								.setVisibility(View.GONE);
						leftHolder.accept_left_tv.setVisibility(View.VISIBLE);
						leftHolder.accept_left_tv.setText(list.get(position)
								.getWord());
					}
					// 显示图片
					if (list.get(position).getPicture() != null) {
						// A local picture path is preferred. When it holds the marker, the remote
						// getwPicture() address is loaded instead, if there is one.
						leftHolder.chat_left_gif.setVisibility(View.GONE);
						leftHolder.accept_left_tv.setVisibility(View.GONE);
						leftHolder.chat_left_iv.setVisibility(View.VISIBLE);
						leftHolder.recorder_left_length
								.setVisibility(View.GONE);
						leftHolder.recorder_left_time
								.setVisibility(View.GONE);
						if (!"加载失败".equals(list.get(position).getPicture())) {
							ImageLoader.getInstance().displayImage(
									"file:///" + list.get(position).getPicture(),
									leftHolder.chat_left_iv);
						} else {
							if (list.get(position).getwPicture() != null) {
								ImageLoader.getInstance().displayImage(
										list.get(position).getwPicture(),
										leftHolder.chat_left_iv);
							}
						}

						// Tapping passes the row position to BigPic, which reads that position
						// when called.
						leftHolder.chat_left_iv
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										activity.BigPic(position);
									}
								});
					} else if (list.get(position).getwPicture() != null) {
						// A picture known only by its remote address.
						leftHolder.chat_left_gif.setVisibility(View.GONE);
						leftHolder.accept_left_tv.setVisibility(View.GONE);
						leftHolder.chat_left_iv.setVisibility(View.VISIBLE);
						leftHolder.recorder_left_length
								.setVisibility(View.GONE);
						leftHolder.recorder_left_time
								.setVisibility(View.GONE);
						ImageLoader.getInstance().displayImage(
								list.get(position).getwPicture(),
								leftHolder.chat_left_iv);
						leftHolder.chat_left_iv
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										activity.BigPic(position);
									}
								});
					}

					// 显示声音
					if (list.get(position).getVoice() != null) {
						leftHolder.accept_left_tv.setVisibility(View.GONE);
						leftHolder.chat_left_gif.setVisibility(View.GONE);
						leftHolder.chat_left_iv.setVisibility(View.GONE);
						leftHolder.recorder_left_length
								.setVisibility(View.VISIBLE);
						leftHolder.recorder_left_time
								.setVisibility(View.VISIBLE);
						// The duration is rounded and followed by a double quote as the seconds
						// mark; for example, 4.6 shows as 5".
						leftHolder.recorder_left_time.setText(Math.round(list
								.get(position).getVoiceDurationn())
								+ "\"");

						ViewGroup.LayoutParams lParams = leftHolder.recorder_left_length
								.getLayoutParams();
						// The width grows linearly by mMaxItemWidth/60 per second. With the
						// 1080-pixel figures, 10 s gives 162 + 12.6 × 10 = 288, and 60 s gives
						// 918. The result is not clamped.
						lParams.width = (int) (mMinItemWidth + mMaxItemWidth / 60f
								* list.get(position).getVoiceDurationn());
						leftHolder.recorder_left_length
								.setLayoutParams(lParams);

						// A voice marked "加载失败" is fetched again from getVideoUrl() in the
						// background when the row is bound; once it is here the rows are bound again
						// and take the branch below.
						if ("加载失败".equals(list.get(position).getVoice())) {
							// Until the voice is here the bubble plays nothing, not the voice of the row it
							// showed before it was recycled.
							leftHolder.recorder_left_length.setOnClickListener(null);
							downloadLater(list.get(position));
						} else {

							leftHolder.recorder_left_length
									.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											// The previous bubble's animation is stopped with its
											// own side before isLeft is overwritten; reversing
											// these two lines would reset it with the wrong idle
											// drawable.
											stopAnim(isLeft);
											isLeft = true;
											// Looked up inside the tapped bubble v, so the
											// animation runs on this row's anim view.
											viewAnim = v
													.findViewById(R.id.recorder_left_anim);
											viewAnim.setBackgroundResource(R.drawable.send_voice_anim);
											background = (AnimationDrawable) viewAnim
													.getBackground();
											background.start();

											// 播放音频
											MediaManager
													.playSound(
															list.get(position)
																	.getVoice(),
															new MediaPlayer.OnCompletionListener() {

																@Override
																public void onCompletion(
																		MediaPlayer mp) {
																	// Reads isLeft when playback ends, which is the side
																	// of the last bubble started.
																	stopAnim(isLeft);
																}
															});
										}

									});
						}

					} else if (list.get(position).getVideoUrl() != null) {
						// Here there is no voice path yet, only the stored descriptor, so it is
						// downloaded in the background. On success, download sets the voice path, and
						// the next bind takes the branch above.
						leftHolder.chat_left_gif.setVisibility(View.GONE);
						leftHolder.accept_left_tv.setVisibility(View.GONE);
						leftHolder.chat_left_iv.setVisibility(View.GONE);
						leftHolder.recorder_left_length
								.setVisibility(View.VISIBLE);
						leftHolder.recorder_left_time
								.setVisibility(View.VISIBLE);
						leftHolder.recorder_left_time.setText(Math.round(list
								.get(position).getVoiceDurationn())
								+ "\"");

						ViewGroup.LayoutParams lParams = leftHolder.recorder_left_length
								.getLayoutParams();
						lParams.width = (int) (mMinItemWidth + mMaxItemWidth / 60f
								* list.get(position).getVoiceDurationn());
						leftHolder.recorder_left_length
								.setLayoutParams(lParams);

						// Until the voice is here the bubble plays nothing, not the voice of the row it
						// showed before it was recycled.
						leftHolder.recorder_left_length.setOnClickListener(null);
						downloadLater(list.get(position));

					}

					// 显示表情
					if (list.get(position).getEmotion() != null) {
						// EmotionUtils.Emotion maps the stored emotion value to what Glide loads,
						// shown as an animated GIF; DiskCacheStrategy.SOURCE caches the source
						// data on disk.
						leftHolder.chat_left_gif.setVisibility(View.VISIBLE);
						leftHolder.accept_left_tv.setVisibility(View.GONE);
						leftHolder.chat_left_iv.setVisibility(View.GONE);
						leftHolder.recorder_left_length
								.setVisibility(View.GONE);
						leftHolder.recorder_left_time
								.setVisibility(View.GONE);
						Glide.with(context)
								.load(EmotionUtils.Emotion(list.get(position)
										.getEmotion())).asGif()
								.diskCacheStrategy(DiskCacheStrategy.SOURCE)
								.into(leftHolder.chat_left_gif);
					}

				} catch (Exception e) {

				}

				break;
			case TYPE_RIGHT:// 右边
				try {
					// Right rows use the same time-header rule as left rows, but they log
					// comparison failures under TAG.
					if (position == 0) {
						rightHolder.chat_right_time.setVisibility(View.VISIBLE);
						rightHolder.chat_right_time.setText(TimeUtil
								.getInstance().getCurrentDate(
										Long.parseLong(list.get(position)
												.getTime())));
					} else {
						try {
							int time = TimeUtil.getInstance().chat_time(
									list.get(position).getTime(),
									list.get(position - 1).getTime());
							if (time == 1) {
								rightHolder.chat_right_time
										.setVisibility(View.VISIBLE);
								rightHolder.chat_right_time.setText(TimeUtil
										.getInstance().getCurrentDate(
												Long.parseLong(list
														.get(position)
														.getTime())));
							} else {
								rightHolder.chat_right_time
										.setVisibility(View.GONE);
							}
						} catch (Exception e) {
							Log.e(TAG, e.toString());
							e.printStackTrace();
						}

					}
					// 显示昵称
					if (list.get(position).getAuthorNick() != null) {
						rightHolder.chat_right_name.setText(list.get(position)
								.getAuthorNick());
					}

					// 显示头像
					if (list.get(position).getAuthorIcon() != null) {
						// The local avatar copy from getA_locality() is used unless it is null or
						// the marker; in either of those cases the remote getAuthorIcon() address
						// is loaded.
						if (list.get(position).getA_locality() != null) {
							if (!list.get(position).getA_locality()
									.equals("加载失败")) {
								ImageLoader.getInstance().displayImage(
										"file:///"
												+ list.get(position)
														.getA_locality(),
										rightHolder.right_header);
							} else {
								ImageLoader.getInstance().displayImage(
										list.get(position).getAuthorIcon(),
										rightHolder.right_header);
							}
						} else {
							ImageLoader.getInstance().displayImage(
									list.get(position).getAuthorIcon(),
									rightHolder.right_header);
						}

					}

					// 显示文字
					if (list.get(position).getWord() != null) {
						// Right-hand text also hides the unread dot, which only voice rows use.
						rightHolder.is_ring.setVisibility(View.GONE);
						rightHolder.chat_right_gif.setVisibility(View.GONE);
						rightHolder.recorder_right_length
								.setVisibility(View.GONE);
						rightHolder.recorder_right_time
								.setVisibility(View.GONE);
						rightHolder.chat_right_iv.setVisibility(View.GONE);
						rightHolder.accept_right_tv.setVisibility(View.VISIBLE);
						rightHolder.accept_right_tv.setText(list.get(position)
								.getWord());
					}

					// 显示图片
					if (list.get(position).getwPicture() != null) {
						rightHolder.is_ring.setVisibility(View.GONE);
						rightHolder.chat_right_gif.setVisibility(View.GONE);
						rightHolder.accept_right_tv.setVisibility(View.GONE);
						rightHolder.recorder_right_length
								.setVisibility(View.GONE);
						rightHolder.recorder_right_time
								.setVisibility(View.GONE);
						rightHolder.chat_right_iv.setVisibility(View.VISIBLE);
						if (list.get(position).getPicture() != null) {
							if (!"加载失败".equals(list.get(position).getPicture())) {
								ImageLoader.getInstance().displayImage(
										"file:///"
												+ list.get(position)
														.getPicture(),
										rightHolder.chat_right_iv);
							} else {
								ImageLoader.getInstance().displayImage(
										list.get(position).getwPicture(),
										rightHolder.chat_right_iv);
							}
						} else {
							ImageLoader.getInstance()
									.displayImage(
											list.get(position).getwPicture(),
											rightHolder.chat_right_iv);
						}

						rightHolder.chat_right_iv
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										activity.BigPic(position);
									}
								});

					}
					// 显示声音
					if (list.get(position).getVoice() != null) {
						// getV_IsRead() == 0 shows the unread dot. INVISIBLE keeps the dot's space
						// in the layout, so the bubble does not shift once the voice has been
						// heard.
						if (list.get(position).getV_IsRead() == 0) {
							rightHolder.is_ring.setVisibility(View.VISIBLE);
						} else {
							rightHolder.is_ring.setVisibility(View.INVISIBLE);
						}
						rightHolder.chat_right_gif.setVisibility(View.GONE);
						rightHolder.accept_right_tv.setVisibility(View.GONE);
						rightHolder.chat_right_iv.setVisibility(View.GONE);
						rightHolder.recorder_right_length
								.setVisibility(View.VISIBLE);
						rightHolder.recorder_right_time
								.setVisibility(View.VISIBLE);
						rightHolder.recorder_right_time.setText(Math.round(list
								.get(position).getVoiceDurationn())
								+ "\"");

						ViewGroup.LayoutParams lParams = rightHolder.recorder_right_length
								.getLayoutParams();
						lParams.width = (int) (mMinItemWidth + mMaxItemWidth / 60f
								* list.get(position).getVoiceDurationn());
						rightHolder.recorder_right_length
								.setLayoutParams(lParams);

						if ("加载失败".equals(list.get(position).getVoice())) {
							// Until the voice is here the bubble plays nothing, not the voice of the row it
							// showed before it was recycled.
							rightHolder.recorder_right_length.setOnClickListener(null);
							downloadLater(list.get(position));
						} else {
							rightHolder.recorder_right_length
									.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											// Same sequence as the left bubble, but it marks the
											// right side and uses the right-hand drawable.
											stopAnim(isLeft);
											isLeft = false;
											viewAnim = v
													.findViewById(R.id.recorder_right_anim);
											viewAnim.setBackgroundResource(R.drawable.right_play);
											background = (AnimationDrawable) viewAnim
													.getBackground();
											background.start();

											// 播放音频
											MediaManager
													.playSound(
															list.get(position)
																	.getVoice(),
															new MediaPlayer.OnCompletionListener() {

																@Override
																public void onCompletion(
																		MediaPlayer mp) {
																	stopAnim(isLeft);

																	// Once playback ends, the item is marked read in
																	// memory and then in the DAO that Initialize opened
																	// for this chat type, keyed by msgId.
																	// notifyDataSetChanged rebinds the rows, so the dot
																	// disappears.
																	list.get(
																			position)
																			.setV_IsRead(
																					1);
																	if ("1"
																			.equals(chat_type)) {
																		chat.Up_Read(
																				list.get(
																						position)
																						.getmsgId(),
																				1);
																	} else {
																		groupChat
																				.Up_Read(
																						list.get(
																								position)
																								.getmsgId(),
																						1);
																	}
																	notifyDataSetChanged();
																}
															});
										}

									});
						}

					} else if (list.get(position).getVideoUrl() != null) {
						// Unread dot for a voice still being fetched; here a read item hides it
						// with GONE rather than INVISIBLE.
						if (list.get(position).getV_IsRead() == 0) {
							rightHolder.is_ring.setVisibility(View.VISIBLE);
						} else {
							rightHolder.is_ring.setVisibility(View.GONE);
						}
						rightHolder.chat_right_gif.setVisibility(View.GONE);
						rightHolder.accept_right_tv.setVisibility(View.GONE);
						rightHolder.chat_right_iv.setVisibility(View.GONE);
						rightHolder.recorder_right_length
								.setVisibility(View.VISIBLE);
						rightHolder.recorder_right_time
								.setVisibility(View.VISIBLE);
						rightHolder.recorder_right_time.setText(Math.round(list
								.get(position).getVoiceDurationn())
								+ "\"");

						ViewGroup.LayoutParams lParams = rightHolder.recorder_right_length
								.getLayoutParams();
						lParams.width = (int) (mMinItemWidth + mMaxItemWidth / 60f
								* list.get(position).getVoiceDurationn());
						rightHolder.recorder_right_length
								.setLayoutParams(lParams);

						// Until the voice is here the bubble plays nothing, not the voice of the row it
						// showed before it was recycled.
						rightHolder.recorder_right_length.setOnClickListener(null);
						downloadLater(list.get(position));
					}

					// 显示表情
					if (list.get(position).getEmotion() != null) {
						// An emotion hides the unread dot along with every other content view.
						rightHolder.is_ring.setVisibility(View.GONE);
						rightHolder.chat_right_gif.setVisibility(View.VISIBLE);
						rightHolder.accept_right_tv.setVisibility(View.GONE);
						rightHolder.chat_right_iv.setVisibility(View.GONE);
						rightHolder.recorder_right_length
								.setVisibility(View.GONE);
						rightHolder.recorder_right_time
								.setVisibility(View.GONE);
						Glide.with(context)
								.load(EmotionUtils.Emotion(list.get(position)
										.getEmotion())).asGif()
								.diskCacheStrategy(DiskCacheStrategy.SOURCE)
								.into(rightHolder.chat_right_gif);
					}

				} catch (Exception e) {

				}

				break;
			}
		}
		return convertView;
	}

	// Does nothing when no animation is running. Otherwise it puts the idle drawable for the given
	// side back on viewAnim, stops the animation and clears background, so a second call is a
	// no-op.
	private void stopAnim(boolean isLeft) {
		if (background != null) {
			// 停止动画
			if (viewAnim != null) {
				if (isLeft) {
					viewAnim.setBackgroundResource(R.drawable.chatto_voice_playing);
				} else {
					viewAnim.setBackgroundResource(R.drawable.chatfrom_voice_playing);
				}

			}
			background.stop();

			// Clearing background is what marks that nothing is playing any more.
			background = null;
		}

	}
 
	// Child views of chat_item_left, kept as the row's tag so each one is looked up only once per
	// inflated row.
	class LeftHolder {

		ImageView chat_left_gif;
		ImageButton chat_left_anew;
		TextView chat_left_time, accept_left_tv, recorder_left_time;
		ImageView chat_left_iv;
		View recorder_left_anim;
		FrameLayout recorder_left_length;

		CircleImageView left_header;
	}

	// Child views of chat_item_right. Unlike the left holder, it has a nickname view and an unread
	// dot, and it has no resend button.
	class RightHolder {
		ImageView chat_right_gif;
		TextView chat_right_time, accept_right_tv, chat_right_name;
		ImageView chat_right_iv;
		View recorder_right_anim;
		FrameLayout recorder_right_length;
		TextView recorder_right_time;

		CircleImageView right_header;

		ImageView is_ring;
	}

	// Fetches a voice that is not on the phone yet on the ThreadHelper thread, so binding a row
	// never waits for the network; once it is here the rows are bound again and its bubble plays it.
	private void downloadLater(final ShowData row) {
		// Each bind of a row that lacks its voice queues one task. notifyDataSetChanged is called
		// only after a successful download, so a failure leaves the row as it is until it is bound
		// again.
		ThreadHelper.getInstance().addThread(new Runnable() {
			@Override
			public void run() {
				if (download(row.getVideoUrl(), row)) {
					// notifyDataSetChanged updates views, so it is posted back to the UI thread
					// instead of running on the worker.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							notifyDataSetChanged();
						}
					});
				}
			}
		});
	}

	// Parses descriptor, a JSON VideoData, builds a token-signed download URL, and
	// fetches the voice file. It returns true only when a usable path came back. As a side effect,
	// it stores that path as the item's voice, so later binds play it directly. Any parse or
	// network exception yields false.
	private boolean download(String descriptor, ShowData row) {
		try {
			// Gson turns the stored JSON descriptor into a VideoData that supplies the file name
			// and group name for the URL.
			VideoData videoData = (VideoData) GsonUtils.getInstance().analysis(
					descriptor, VideoData.class);

			// Seconds since the epoch; for example, 12,345,678 ms becomes 12,345. The same value
			// goes into the token and the ts parameter, so the two match.
			int timestamp = (int) (System.currentTimeMillis() / 1000);
			String token = ProtoCommon.getToken(videoData.getFileName(),
					timestamp);
			// For group g1 and file M00/a.amr, this gives download_voice +
			// "g1/M00/a.amr?token=…&ts=…".
			String url = DDWXUrl.download_voice + videoData.getGroupName()
					+ "/" + videoData.getFileName() + "?token=" + token
					+ "&ts=" + timestamp;
			// The stored file's own name plus "voice" names the local file, so the same descriptor
			// always maps to the same name.
			String path = HttpUtils.DownloadVoice(url, new java.io.File(videoData.getFileName()).getName() + "voice");
			// For example, a stored name M00/00/a.amr is saved as "a.amrvoice". A null result or
			// the marker counts as failure; the equals check comes first and returns false on null
			// without throwing.
			if (!"加载失败".equals(path) && path != null) {
				// From here on, binds of this item take the playable voice branch instead of
				// queuing another download.
				row.setVoice(path);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached on an unusable path and after any caught exception, so the caller does not
		// refresh the rows.
		return false;

	}
}
