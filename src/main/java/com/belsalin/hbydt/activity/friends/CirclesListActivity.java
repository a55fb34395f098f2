/*
 * Shows the user's circles as an always-expanded list grouped by pinyin first letter, with a
 * letter index bar on the side, pull-to-refresh and an empty-state view. Circle data is read from
 * mCommunication.getCircles() on create, on resume, after a refresh and on each
 * "action_circle_changed" local broadcast. Every read goes through showCircleList, which rebuilds
 * the CirclesAdapter from scratch. A synthetic "search_circle" entry is added to the data, and
 * group 0 is drawn as a search row. The local broadcast receiver is registered only between
 * onResume and onPause.
 */
package com.belsalin.hbydt.activity.friends;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.manager.callback.FinishCallback;
import com.belsalin.hbydt.manager.communication.Circle;
import com.belsalin.hbydt.manager.communication.CircleParam;
import com.belsalin.hbydt.manager.communication.CirclesPinyinList;
import com.belsalin.hbydt.manager.communication.YdtCirclesComparator_CN;
import com.belsalin.hbydt.widget.AssortView;
import com.belsalin.hbydt.widget.NoContentView;
import com.belsalin.hbydt.widget.YdtTwinklingHeadView;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CirclesListActivity extends BaseActivity {
    ExpandableListView mCirclesListView;
    AssortView mAssortView;
    CirclesAdapter mCirclesAdapter;
    TwinklingRefreshLayout mTwinklingRefreshLayout;
    NoContentView mNoCircleView;
    View mCircleListFooterView;
    UpdateUIBroadcastReceiver mBroadcastReceiver;
    /**
     * Overwritten by each reload; showCircleList tests this field rather than its own argument,
     * and every caller passes this field.
     */
    List<Circle> mCircles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circle_list);

        initView();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void initView() {
        ((TextView) findViewById(R.id.title_center)).setText(R.string.friend_group_list);
        View menuBack = findViewById(R.id.menu_back);
        menuBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mCirclesListView = (ExpandableListView) findViewById(R.id.circles_list);

        mAssortView = (AssortView) findViewById(R.id.assortview);

        mNoCircleView = (NoContentView) findViewById(R.id.no_circle);
        mNoCircleView.mNoContentImage.setImageResource(R.drawable.no_group);

        mTwinklingRefreshLayout = (TwinklingRefreshLayout) findViewById(R.id.refresh_circle_list);
        YdtTwinklingHeadView headView = new YdtTwinklingHeadView(this);
        mTwinklingRefreshLayout.setHeaderView(headView);
        // Only pull-down refresh is used; load-more at the bottom is turned off.
        mTwinklingRefreshLayout.setEnableLoadmore(false);

        mCircles = mCommunication.getCircles();
        LayoutInflater inflater = LayoutInflater.from(this);
        // The list is passed only to supply layout params (attachToRoot false), and the footer is
        // added once here. Later showCircleList calls only rewrite its count text.
        mCircleListFooterView = inflater.inflate(R.layout.item_listview_footer, mCirclesListView, false);
        // Added before showCircleList first calls setAdapter, which older ListView versions
        // require for footers.
        mCirclesListView.addFooterView(mCircleListFooterView);
        showCircleList(mCircles);

        mAssortView.setOnTouchAssortListener(new AssortView.OnTouchAssortListener() {
            // These fields belong to this one listener instance, so the popup view is inflated
            // once and reused across touches.
            View layoutView = LayoutInflater.from(CirclesListActivity.this).inflate(R.layout.alert_dialog_menu_layout, null);
            TextView text = (TextView) layoutView.findViewById(R.id.content);
            PopupWindow popupWindow;

            @Override
            public void onTouchAssortListener(String str) {
                // mCirclesAdapter is only created when there are circles, so this guard also keeps
                // a null adapter from being used while the empty view is showing.
                if (mCircles == null || mCircles.size() == 0) {
                    return;
                }
                // Looks up the touched letter among the group keys; the result is the group
                // position, or -1 when no circle starts with that letter.
                int index = mCirclesAdapter.getFriendsPinyinList().getHashList().indexOfKey(str);
                if (index != -1) {
                    mCirclesListView.setSelectedGroup(index);
                }
                // The popup is created on the first touch and kept while the finger moves, so
                // later letters only update its text.
                if (popupWindow != null) {
                    text.setText(str);
                } else {
                    // 300 by 300 pixels, not focusable, centred over the whole window.
                    popupWindow = new PopupWindow(layoutView, 300, 300, false);
                    popupWindow.showAtLocation(CirclesListActivity.this.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                }
                text.setText(str);
            }

            @Override
            public void onTouchAssortUP() {
                if (popupWindow != null)
                    popupWindow.dismiss();
                // Reset so the next touch on the index bar creates and shows a fresh popup.
                popupWindow = null;
            }
        });

        mTwinklingRefreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                // The error code is ignored. The list is redrawn only when circles came back, so
                // an empty or failed result keeps the old list on screen.
                mCommunication.getAllJoinedCircles(new FinishCallback() {
                    @Override
                    public void onFinish(int errorCode, Object obj) {
                        mCircles = mCommunication.getCircles();
                        if (mCircles != null && mCircles.size() > 0) {
                            showCircleList(mCircles);
                        }
                        // Called on every path so the refresh header always stops animating.
                        mTwinklingRefreshLayout.finishRefreshing();
                    }
                }, null);
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
            }

            @Override
            public void onFinishRefresh() {
                super.onFinishRefresh();
            }

            @Override
            public void onFinishLoadMore() {
                super.onFinishLoadMore();
            }
        });
    }

    /**
     * Chooses the empty state when mCircles is null or empty, otherwise rebuilds the list. In the
     * empty state the refresh layout is hidden too, so the list can only come back through
     * onResume or the broadcast.
     */
    void showCircleList(List<Circle> circles) {
        if (mCircles == null || mCircles.size() == 0) {
            mNoCircleView.setVisibility(View.VISIBLE);
            mCirclesListView.setVisibility(View.GONE);
            mTwinklingRefreshLayout.setVisibility(View.GONE);
            mAssortView.setVisibility(View.GONE);
            mNoCircleView.mNoContentDescription.setText(R.string.no_circles);
            mNoCircleView.setMarginBootom();
            mNoCircleView.mNoContentAction.setText(R.string.friend_create_group);
            // The action button opens InitiateGroupChatActivity so the user can create a group.
            mNoCircleView.mNoContentAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(CirclesListActivity.this, InitiateGroupChatActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
                }
            });
        } else {
            mNoCircleView.setVisibility(View.GONE);
            mCirclesListView.setVisibility(View.VISIBLE);
            mTwinklingRefreshLayout.setVisibility(View.VISIBLE);
            mAssortView.setVisibility(View.VISIBLE);
            // The placeholder with id "search_circle" and an empty name goes first; getChildView
            // turns group 0 into the search row.
            List<CircleParam> circleParams = new ArrayList<>();
            CircleParam circleParam = new CircleParam();
            circleParam.mCircleId = "search_circle";
            circleParam.mCircleName = "";
            circleParams.add(circleParam);
            for (Circle circle : circles) {
                CircleParam param = circle.getCircleParam();
                circleParams.add(param);
            }
            // A new adapter each time replaces the old pinyin grouping entirely, and its
            // constructor also resets the letters on the index bar.
            mCirclesAdapter = new CirclesAdapter(CirclesListActivity.this, circleParams);
            mCirclesListView.setAdapter(mCirclesAdapter);
            int length = mCirclesAdapter.getGroupCount();
            // Every group is expanded, so the list reads as one flat list with letter headers.
            for (int i = 0; i < length; i++) {
                mCirclesListView.expandGroup(i);
            }

            TextView count = (TextView) mCircleListFooterView.findViewById(R.id.count);
            // Subtracts the search placeholder: with 3 circles, circleParams holds 4 entries and
            // the footer shows 3.
            count.setText(String.format(getResources().getString(R.string.friend_circles_num), circleParams.size()-1));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so UI updates arrive only while the screen is
        // in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here picks up changes made while paused, when the receiver was not registered.
        mCircles = mCommunication.getCircles();
        showCircleList(mCircles);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_circle_changed");
        // A new receiver instance is made on every resume; onPause unregisters the same field.
        mBroadcastReceiver = new UpdateUIBroadcastReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Intent extra key that carries the tapped circle's id to ChatActivity.
     */
    public static final String CIRCLE_ID = "circleId";

    /**
     * The intent's contents are ignored; any matching broadcast rereads all circles and rebuilds
     * the list.
     */
    private class UpdateUIBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            mCircles = mCommunication.getCircles();
            showCircleList(mCircles);
        }
    }

    /**
     * Groups are the keys of the CirclesPinyinList hash list and children are the CircleParam
     * entries filed under each key. All positions are resolved through that hash list.
     */
    public class CirclesAdapter extends BaseExpandableListAdapter {
        private Context mContext;
        private LayoutInflater inflater;
        private List<CircleParam> mCircles;
        private CirclesPinyinList mCirclesPinyinList;
        private YdtCirclesComparator_CN mYdtSort = new YdtCirclesComparator_CN();
        private StringComparator_CN strSort = new StringComparator_CN();

        /**
         * A null list becomes an empty one. Sorting happens here, so grouping is complete before
         * the adapter is attached to the list.
         */
        public CirclesAdapter(Context context, List<CircleParam> circles) {
            mContext = context;
            inflater = LayoutInflater.from(context);
            mCircles = circles;
            mCirclesPinyinList = new CirclesPinyinList();
            if (mCircles == null) {
                mCircles = new ArrayList<CircleParam>();
            }

            sort();
        }

        //按拼音首字母分组排序，并更新右侧索引栏
        private void sort() {
            for (CircleParam circle : mCircles) {
                mCirclesPinyinList.getHashList().add(circle);
            }
            //全部数据加载完成之后进行数据的排序功能
            mCirclesPinyinList.getHashList().sortKeyComparator(strSort);
            // The hash list's entries are turned into strings with toString, in sorted key order,
            // to serve as the index bar's labels.
            Object[] objects = mCirclesPinyinList.getHashList().toArray();
            String arr[] = new String[objects.length];
            for (int i = 0; i < objects.length; i++) {
                arr[i] = objects[i].toString();
            }
            mAssortView.setAssort(arr, CirclesListActivity.this);

            //给每个分类进行排序
            int i = 0;
            int length = mCirclesPinyinList.getHashList().size();

            for (i = 0; i < length; i++) {
                // Sorts the circles inside each group with YdtCirclesComparator_CN; the order of
                // the groups was already set by the key sort above.
                Collections.sort(mCirclesPinyinList.getHashList().getValueListIndex(i), mYdtSort);
            }

        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return mCirclesPinyinList.getHashList().getValueIndex(groupPosition, childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are plain positions within the group.
            return childPosition;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            final CircleParam circleParam = mCirclesPinyinList.getHashList().getValueIndex(groupPosition, childPosition);
            ViewHolder viewHolder = null;
            // ViewHolder pattern: a row is inflated only when there is no recycled view, and its
            // child views are cached in the tag for reuse.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.child_item_friends_list, null);
                viewHolder.mHeadImg = (ImageView) convertView.findViewById(R.id.head);
                viewHolder.mNickName = (TextView) convertView.findViewById(R.id.name);
                viewHolder.bottomLine = (ImageView) convertView.findViewById(R.id.bootom_line);
                viewHolder.topLine = (ImageView) convertView.findViewById(R.id.top_line);
                viewHolder.bottomLine1 = (ImageView) convertView.findViewById(R.id.bottom_line1);
                viewHolder.mSearchLayout = convertView.findViewById(R.id.search_layout);
                viewHolder.mItemLayout = convertView.findViewById(R.id.item_friend_info);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Group 0 is drawn as the search entry instead of a circle row; both layouts live in
            // the same inflated view and one of them is hidden.
            if (groupPosition == 0) {
                viewHolder.mSearchLayout.setVisibility(View.VISIBLE);
                viewHolder.mItemLayout.setVisibility(View.GONE);
            } else {
                viewHolder.mSearchLayout.setVisibility(View.GONE);
                viewHolder.mItemLayout.setVisibility(View.VISIBLE);
            }

            // Divider choice: none for group 0, the bottomLine divider for the last child in a
            // group, and bottomLine1 for the others. In a group of 3, children 0 and 1 get
            // bottomLine1 and child 2 gets bottomLine.
            if (groupPosition == 0) {
                viewHolder.bottomLine.setVisibility(View.GONE);
                viewHolder.bottomLine1.setVisibility(View.GONE);
            } else if (childPosition == getChildrenCount(groupPosition) - 1) {
                viewHolder.bottomLine.setVisibility(View.VISIBLE);
                viewHolder.bottomLine1.setVisibility(View.GONE);
            } else {
                viewHolder.bottomLine.setVisibility(View.GONE);
                viewHolder.bottomLine1.setVisibility(View.VISIBLE);
            }

            viewHolder.mNickName.setText(circleParam.mCircleName);
            viewHolder.mHeadImg.setImageResource(R.drawable.label_grouplist);
            // A new listener is set on each bind so it captures this row's current positions and
            // circle, since recycled views may have held another row.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (groupPosition == 0) {
                        // Shared-element transition from the tapped row, using the transition name
                        // "TRANSITION_IMAGE".
                        ActivityOptionsCompat ao = ActivityOptionsCompat.makeSceneTransitionAnimation(CirclesListActivity.this, v, "TRANSITION_IMAGE");
                        Intent intent = new Intent(CirclesListActivity.this, SearchLocalFriendsActivity.class);
                        // Tells the search screen it was opened from the circle list.
                        intent.putExtra("is_come_from_circle", true);
                        ActivityCompat.startActivity(CirclesListActivity.this, intent, ao.toBundle());
                    } else {
                        Intent intent = new Intent(CirclesListActivity.this, ChatActivity.class);
                        intent.putExtra(CIRCLE_ID, circleParam.mCircleId);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                }
            });
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Size of the value list stored under this group's key.
            return mCirclesPinyinList.getHashList().getValueListIndex(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mCirclesPinyinList.getHashList().getValueListIndex(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return mCirclesPinyinList.getHashList().size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * The header label is the first character of the group's first circle, found through
         * getFirstChar.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_group_item, null);
                // Because the view is clickable, it handles its own taps, so they never reach the
                // list's group click handling and groups cannot be collapsed.
                convertView.setClickable(true);
            }
            TextView textView = (TextView) convertView.findViewById(R.id.name);
            View bottomLine = convertView.findViewById(R.id.bottom_line);
            String groupStr = mCirclesPinyinList.getFirstChar(mCirclesPinyinList.getHashList().getValueIndex(groupPosition, 0));
            // A "?" key shows no header text and no divider line.
            if ("?".equals(groupStr)) {
                textView.setVisibility(View.GONE);
                bottomLine.setVisibility(View.GONE);
            } else {
                textView.setVisibility(View.VISIBLE);
                bottomLine.setVisibility(View.VISIBLE);
                textView.setText(groupStr);
            }

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Used by the index bar listener to map a touched letter to a group position.
         */
        public CirclesPinyinList getFriendsPinyinList() {
            return mCirclesPinyinList;
        }
    }

    /**
     * Holds one child row's views; it is stored as the row's tag and read back when the row is
     * recycled.
     */
    class ViewHolder {
        ImageView mHeadImg;
        TextView mNickName;
        ImageView bottomLine;
        ImageView topLine;
        ImageView bottomLine1;
        View mSearchLayout;
        View mItemLayout;
    }

}
