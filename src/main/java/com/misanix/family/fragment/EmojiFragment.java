/*
 * Builds a paged emoji picker for the chat screen. initdata inflates one page for every four icons
 * in EmotionUtils.icon, and initview hands the finished pages to a ViewPager. Each icon's tap
 * listener stores an entry of EmotionUtils.names in the name field, then calls Send, which passes
 * it to the hosting ChatActivity. The page-change listener keeps currentPage in step with the
 * visible page, and the full-page listeners read it at tap time to pick the name.
 */
package com.misanix.family.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.misanix.family.R;
import com.misanix.family.activity.ChatActivity;
import com.misanix.family.utils.EmotionUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressLint({ "InflateParams", "ClickableViewAccessibility" })
public class EmojiFragment extends Fragment {
	private static final String TAG = "EmojiFragment";
	private View view;
	private ViewPager face_viewpager;
	private List<View> list;
	// Set by a tap listener just before Send reads it; it carries no meaning between taps.
	private String name;
	// Starts at 0 to match the first page a new ViewPager shows before any onPageSelected call.
	private int currentPage = 0;
	private ChatActivity activity;
	// Next unused position in EmotionUtils.icon; every filled slot consumes one, so after initdata
	// it equals icon.length.
	private int iconIndex;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_emoji, null);
		// initdata must run before initview: it fills list, which the adapter's getCount and
		// instantiateItem read, and it sets activity, which Send needs.
		initdata();
		initview();
		return view;
	}

	private void initdata() {
		// The cast throws ClassCastException unless the host is a ChatActivity, so this fragment
		// only works inside that activity.
		activity = (ChatActivity) getActivity();
		list = new ArrayList<View>();
		// Four icons per page: fullPages is the number of full pages, leftover the icons left for a
		// final partial page. With 19 icons, fullPages = 4 and leftover = 3, giving 5 pages.
		int fullPages = EmotionUtils.icon.length / 4;
		int leftover = EmotionUtils.icon.length % 4;
		iconIndex = 0;
		// Each pass inflates a fresh copy of the four-slot view_iv layout and binds the next four
		// icons in order, so page i shows icons 4i to 4i+3.
		for (int i = 0; i < fullPages; i++) {
			final View v = LayoutInflater.from(getActivity()).inflate(
					R.layout.view_iv, null);
			ImageView iv1 = (ImageView) v.findViewById(R.id.view_iv1);
			ImageView iv2 = (ImageView) v.findViewById(R.id.view_iv2);
			ImageView iv3 = (ImageView) v.findViewById(R.id.view_iv3);
			ImageView iv4 = (ImageView) v.findViewById(R.id.view_iv4);
			iv1.setImageResource(EmotionUtils.icon[iconIndex++]);
			iv2.setImageResource(EmotionUtils.icon[iconIndex++]);
			iv3.setImageResource(EmotionUtils.icon[iconIndex++]);
			iv4.setImageResource(EmotionUtils.icon[iconIndex++]);
			// The listeners do not capture i; they branch on currentPage at tap time, so the same
			// code serves every full page. For example, tapping the first slot while page 2 is
			// selected sends names[8].
			iv1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// currentPage is the selected page, and the name is names[page * 4 + slot]. Only
					// pages 0 to 3 are mapped, so a tap on any other full page sends nothing.
					if (currentPage == 0) {
						name = EmotionUtils.names[0];
						Send();
					} else if (currentPage == 1) {
						name = EmotionUtils.names[4];
						Send();
					} else if (currentPage == 2) {
						name = EmotionUtils.names[8];
						Send();
					} else if (currentPage == 3) {
						name = EmotionUtils.names[12];
						Send();
					}
				}
			});
			iv2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (currentPage == 0) {
						name = EmotionUtils.names[1];
						Send();
					} else if (currentPage == 1) {
						name = EmotionUtils.names[5];
						Send();
					} else if (currentPage == 2) {
						name = EmotionUtils.names[9];
						Send();
					} else if (currentPage == 3) {
						name = EmotionUtils.names[13];
						Send();
					}
				}
			});
			iv3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (currentPage == 0) {
						name = EmotionUtils.names[2];
						Send();
					} else if (currentPage == 1) {
						name = EmotionUtils.names[6];
						Send();
					} else if (currentPage == 2) {
						name = EmotionUtils.names[10];
						Send();
					} else if (currentPage == 3) {
						name = EmotionUtils.names[14];
						Send();
					}
				}
			});
			iv4.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (currentPage == 0) {
						name = EmotionUtils.names[3];
						Send();
					} else if (currentPage == 1) {
						name = EmotionUtils.names[7];
						Send();
					} else if (currentPage == 2) {
						name = EmotionUtils.names[11];
						Send();
					} else if (currentPage == 3) {
						name = EmotionUtils.names[15];
						Send();
					}

				}
			});
			list.add(v);
		}
		// For leftover of 1 to 3, one more page fills only that many slots; for leftover == 0 no
		// extra page is added.
		if (leftover == 1) {
			final View v = LayoutInflater.from(getActivity()).inflate(
					R.layout.view_iv, null);
			ImageView iv1 = (ImageView) v.findViewById(R.id.view_iv1);

			iv1.setImageResource(EmotionUtils.icon[iconIndex++]);
			iv1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Leftover icons always map to names from 16 upward, whatever currentPage holds.
					name = EmotionUtils.names[16];
					Send();
				}
			});
			list.add(v);
		} else if (leftover == 2) {
			final View v = LayoutInflater.from(getActivity()).inflate(
					R.layout.view_iv, null);
			ImageView iv1 = (ImageView) v.findViewById(R.id.view_iv1);
			ImageView iv2 = (ImageView) v.findViewById(R.id.view_iv2);
			iv1.setImageResource(EmotionUtils.icon[iconIndex++]);
			iv2.setImageResource(EmotionUtils.icon[iconIndex++]);
			iv1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					name = EmotionUtils.names[16];
					Send();
				}
			});
			iv2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					name = EmotionUtils.names[17];
					Send();
				}
			});
			list.add(v);

		} else if (leftover == 3) {
			final View v = LayoutInflater.from(getActivity()).inflate(
					R.layout.view_iv, null);
			ImageView iv1 = (ImageView) v.findViewById(R.id.view_iv1);
			ImageView iv2 = (ImageView) v.findViewById(R.id.view_iv2);
			ImageView iv3 = (ImageView) v.findViewById(R.id.view_iv3);
			iv1.setImageResource(EmotionUtils.icon[iconIndex++]);
			iv2.setImageResource(EmotionUtils.icon[iconIndex++]);
			iv3.setImageResource(EmotionUtils.icon[iconIndex++]);
			iv1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					name = EmotionUtils.names[16];
					Send();
				}
			});
			iv2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					name = EmotionUtils.names[17];
					Send();
				}
			});
			iv3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					name = EmotionUtils.names[18];
					Send();
				}
			});
			list.add(v);
		}
	}

	// Forwards the last chosen name to the host activity; the null and 0 arguments are the same on
	// every call.
	private void Send() {
		activity.SendEmotion(name, null, 0);
	}

	private void initview() {
		Log.i(TAG, list.size() + "list");
		face_viewpager = (ViewPager) view.findViewById(R.id.face_viewpager);
		// The adapter never creates views. instantiateItem attaches the prebuilt page from list
		// and returns that same View as its key, which lets isViewFromObject compare by identity.
		// destroyItem only detaches the page, so it can be added again when the user swipes back.
		face_viewpager.setAdapter(new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public int getCount() {
				return list.size();
			}

			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				container.removeView(list.get(position));
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(list.get(position));
				return list.get(position);
			}
		});
		// Only onPageSelected does anything here; without it currentPage would stay 0 and every
		// full page would send page 0's names.
		face_viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				currentPage = position;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

	}
}
