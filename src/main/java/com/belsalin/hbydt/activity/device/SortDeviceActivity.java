/*
 * Lets the user reorder the account's devices by dragging rows up and down. mDevices holds the
 * list returned by mAccount.getMyDevices, and the ItemTouchHelper callback moves entries within it
 * while a row is dragged. MyRecyclerAdapter draws each row from the account's device list by
 * position. Each time the activity pauses, including when it is left, resetDeviceOrder writes the
 * on-screen order into every device's order value.
 */
package com.belsalin.hbydt.activity.device;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.manager.device.Device;
import com.belsalin.hbydt.manager.error.ManagerError;
import com.belsalin.hbydt.util.Log;

import java.util.Collections;
import java.util.List;

public class SortDeviceActivity extends BaseActivity {
    final static String TAG = SortDeviceActivity.class.getSimpleName();

    RecyclerView mRecyclerView;

    MyRecyclerAdapter mRecyclerAdapter;

    List<Device> mDevices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Entry animation, paired with the reverse slide in onBackPressed.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        setContentView(R.layout.activity_manage_device);

        mDevices = mAccount.getMyDevices();

        init();
    }

    @Override
    protected void onDestroy() {

        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Must come after super.onBackPressed, which finishes the activity, for the reverse slide
        // to apply to this exit.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }


    @Override
    protected void onPause() {

        Log.i(TAG, "onPause");
        super.onPause();

        // The order is written on every pause rather than on a button press, so it reaches the
        // devices however the user leaves the screen.
        mRecyclerAdapter.resetDeviceOrder();
    }


    @Override
    protected void onResume() {

        Log.i(TAG, "onResume");
        super.onResume();

    }

    void init() {
        //设置标题数据
        TextView textTitle = (TextView) findViewById(R.id.title_center);
        textTitle.setText(R.string.device_sort);
        //返回键响应
        View menuBack = findViewById(R.id.menu_back);
        menuBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SortDeviceActivity.this.onBackPressed();
            }
        });

        //设备数据
        mRecyclerView = (RecyclerView) findViewById(R.id.drag_sort_listview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));//布局管理器
        mRecyclerAdapter = new MyRecyclerAdapter();
        //绑定数据适配器
        mRecyclerView.setAdapter(mRecyclerAdapter);

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            //判断用户操作所属的拖拽或滑动的类型
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Only vertical drags are allowed; a zero swipe flag disables swiping, so onSwiped
                // is never reached.
                int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                int swipeFlags = 0;
                return makeMovementFlags(dragFlags, swipeFlags);
            }


            //得到当拖拽的viewHolder的position
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Moves the dragged device with adjacent swaps, which shifts the devices in
                // between by one. Example: from 1 to 3 swaps (1,2) then (2,3), so the device at 1
                // lands at 3 and those at 2 and 3 move up to 1 and 2, which matches what
                // notifyItemMoved reports.
                int fromPosition = viewHolder.getAdapterPosition();
                int toPosition = target.getAdapterPosition();

                //得到当前的位置
                if (fromPosition < toPosition) {
                    //分别把中间所有的item的位置重新交换
                    for (int i = fromPosition; i < toPosition; i++) {
                        Collections.swap(mDevices, i, i + 1);
                    }
                } else {
                    for (int i = fromPosition; i > toPosition; i--) {
                        Collections.swap(mDevices, i, i - 1);
                    }
                }
                mRecyclerAdapter.notifyItemMoved(fromPosition, toPosition);
                // Returning true tells the helper the move was applied, so dragging continues from
                // the new position.
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }
        });
        //关联到RecyclerView上。
        itemTouchHelper.attachToRecyclerView(mRecyclerView);
    }


    class MyRecyclerAdapter extends RecyclerView.Adapter<MyRecyclerAdapter.MyViewHolder> {
        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MyViewHolder(LayoutInflater.from(SortDeviceActivity.this).inflate(R.layout.widget_device, parent, false));
        }


        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // State, name and serial are set first; the rest of the method adapts the shared
            // device row layout for sorting.
            updateState(holder, position);

            holder.mAlreadyAdded.setVisibility(View.GONE);
            // The right arrow becomes a drag handle icon.
            holder.mArrawRight.setImageResource(R.drawable.drag);

            // Same divider rule as the search list: mTopLine1 on the first row only, mTopLine2 on
            // the rest, and mBottomLine1 only on the last row.
            if (position == 0) {
                holder.mTopLine1.setVisibility(View.VISIBLE);
                holder.mTopLine2.setVisibility(View.GONE);
            } else {
                holder.mTopLine1.setVisibility(View.GONE);
                holder.mTopLine2.setVisibility(View.VISIBLE);
            }

            if (position == mDevices.size() - 1) {
                holder.mBottomLine1.setVisibility(View.VISIBLE);
            } else {
                holder.mBottomLine1.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            // Counts the account's device list, the same list updateState indexes by position.
            return mAccount.getMyDevices().size();
        }

        /**
         * Numbers the devices from the bottom: the last row gets 1 and the first gets the list
         * size, so a higher order value means nearer the top. With three devices, indices 0, 1 and
         * 2 get 3, 2 and 1. A null or empty list writes nothing.
         */
        void resetDeviceOrder() {
            if (mDevices != null && !mDevices.isEmpty()) {
                int size = mDevices.size();
                for (int i = size - 1; i >= 0; i--) {
                    Device d = mDevices.get(i);
                    d.setOrder(size - i);
                }
            }
        }

        /**
         * Holds the views of the widget_device layout that the adapter sets for each row.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView mDeviceName;
            TextView mDeviceSn;
            TextView mDevceStatus;
            ImageView mStatusImg;
            TextView mAlreadyAdded;
            ImageView mTopLine1;
            ImageView mTopLine2;
            ImageView mBottomLine1;
            ImageView mArrawRight;

            public MyViewHolder(View view) {
                super(view);
                mDeviceName = (TextView) view.findViewById(R.id.device_name);
                mDeviceSn = (TextView) view.findViewById(R.id.device_sn);
                mDevceStatus = (TextView) view.findViewById(R.id.device_state);
                mStatusImg = (ImageView) view.findViewById(R.id.device_image);

                mAlreadyAdded = (TextView) view.findViewById(R.id.text_added);
                mTopLine1 = (ImageView) view.findViewById(R.id.top_line1);
                mTopLine2 = (ImageView) view.findViewById(R.id.top_line2);
                mBottomLine1 = (ImageView) view.findViewById(R.id.bottom_line1);
                mArrawRight = (ImageView) view.findViewById(R.id.arrow_right);
            }
        }

        /**
         * Picks an icon and status text for the device at this position. An enabled device in
         * state 1 shows the online icon and its channel count followed by the video_channel
         * string, so 4 channels give "4" plus that string. Any other state, -1 included, shows the
         * offline icon and the message for its last login error. A disabled device shows the
         * hidden label and the already-hidden string, and a null device leaves the row's views as
         * they were.
         */
        public void updateState(MyViewHolder holder, int position) {
            String stateStr;
            int resId;
            Device device = mAccount.getMyDevices().get(position);
            if (device != null) {
                if (device.isEnabled()) {
                    switch (device.getConnectionState()) {
                        // online
                        case 1:
                            resId = R.drawable.device_online;
                            stateStr = getResources().getString(R.string.video_channel);
                            stateStr = device.getChannels().size() + stateStr;
                            break;
                        // offline
                        case -1:
                        default:
                            resId = R.drawable.device_offline;
                            stateStr = ManagerError.getErrorMessage(SortDeviceActivity.this, device.getLastLoginError());
                            break;
                    }
                } else {
                    resId = R.drawable.device_label_hide;
                    stateStr = getResources().getString(R.string.device_already_hide);
                }

                holder.mStatusImg.setImageResource(resId);
                holder.mDeviceName.setText(device.getName());
                holder.mDeviceSn.setText(device.getDeviceSn());
                holder.mDevceStatus.setText(stateStr);
                holder.mDevceStatus.setVisibility(View.VISIBLE);
            }
        }
    }
}
