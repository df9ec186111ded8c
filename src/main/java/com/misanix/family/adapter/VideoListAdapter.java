/*
 * Fills each row of a camera list with the camera's name, its open hours and a background image.
 * Rows are read straight from the list given to the constructor. PlayListActivity's static index
 * and bitmap decide which row shows the captured snapshot, and every other row alternates between
 * two drawables. Rows are recycled through a holder kept in the view tag, so the view lookups run
 * once per inflated view.
 */
package com.misanix.family.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.misanix.family.R;
import com.misanix.family.activity.PlayListActivity;
import com.misanix.family.bean.CameraList;
import com.misanix.family.bean.Time;
import com.misanix.family.utils.TimeUtil;

import java.util.ArrayList;

/*****************************************
 * 预览列表适配器
 *
 ******************************************/
@SuppressLint("InflateParams")
public class VideoListAdapter extends BaseAdapter {
    /**
     * Typed as PlayListActivity because the constructor casts the context; it serves as the
     * inflater's context and is passed to TimeUtil.
     */
    private PlayListActivity activity;
    // 终端集合
    public ArrayList<CameraList.Cameras> list;
    // 终端背景集合
    public static int[] bg = new int[]{
            R.drawable.bg_video1, R.drawable.bg_vide2};
    // 构造函数
    public VideoListAdapter(Context context, ArrayList<CameraList.Cameras> videoListData) {
        list = videoListData;
        // The cast throws ClassCastException if the adapter is built with any other kind of
        // context.
        activity = (PlayListActivity) context;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        //声明view的holder类
        ViewHolderForVideoList holder;
        //判断布局文件是否为空
        if (convertView == null) {
            holder = new ViewHolderForVideoList();
            //加载主布局样式
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_video, null);
            //获取控件
            holder.tvVideoName = (TextView) convertView.findViewById(R.id.tv_videoname);
            holder.tvVideoTime = (TextView) convertView.findViewById(R.id.tv_videotime);
            holder.flArea = (FrameLayout) convertView.findViewById(R.id.fl_playarea);
            holder.ivBg = (ImageView) convertView.findViewById(R.id.iv_videostate);
            //设置控件的标签
            convertView.setTag(holder);
        } else {
            // A recycled row already carries the holder set at inflation, so no findViewById call
            // is repeated.
            holder = (ViewHolderForVideoList) convertView.getTag();
        }
        // 判断list集合是否有数据，防止空指针异常
        if (list.size() == 0 || position >= list.size()) {
            // An out-of-range position returns the row unfilled, so a recycled view keeps whatever
            // text it last showed.
            return convertView;
        } else {
            holder.tvVideoName.setText(list.get(position).getCameraName());
            // TimeUtil turns the camera's open-times string into the start and end times used in
            // the label.
            Time time = TimeUtil.play_time(activity, list.get(position).getOpenTimes());
            String isPlay = time.getIsPlay();
            if ("当前不在视频开放时段".equals(isPlay)) {
                holder.tvVideoTime.setText("开放时间：" + time.getStart_time() + "-" + time.getEnd_time());
            } else {
                holder.tvVideoTime.setText("开放时间：" + time.getStart_time() + "-" + time.getEnd_time());
            }
            // Only the row at the activity's current index shows the captured bitmap; when that
            // bitmap is null, the row's image is left as it was.
            if (PlayListActivity.index == position) {
                if (PlayListActivity.bitmap != null) {
                    holder.ivBg.setImageBitmap(PlayListActivity.bitmap);
                }
            } else {
                // Rows alternate by parity: position 0 gets bg_video1, 1 gets bg_vide2, and 2 gets
                // bg_video1 again.
                holder.ivBg.setImageResource(bg[position % 2]);
            }
        }
        return convertView;
    }

    // 清空数据集合
    public void clearData() {
        if (list != null) {
            // A new list replaces the reference, so the list passed to the constructor keeps its
            // items, and the refresh then reports zero rows.
            list = new ArrayList<>();
            notifyDataSetChanged();// 若数据源有变化，可刷新视图
        }
    }

    // 定义一个视图控件的类，主要用来存储控件
    class ViewHolderForVideoList {
        public TextView tvVideoName;
        public TextView tvVideoTime;
        public FrameLayout flArea;
        public ImageView ivBg;
    }
}
