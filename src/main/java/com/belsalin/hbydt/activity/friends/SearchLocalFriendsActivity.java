/*
 * Searches the user's local friends and circles as they type, and shows the matches in an
 * expandable list. On each text change mItems is cleared, getItems refills it by case-insensitive
 * substring matching, and a new ItemAdapter is built from it. The adapter splits the matches into
 * a friends group and a circles group and sorts each with ItemComparator_CN. It binds rows whose
 * clicks open a friend's details or a circle chat. When the activity is started with
 * is_come_from_circle set, friends are never loaded, so only circles are searched.
 */
package com.belsalin.hbydt.activity.friends;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.manager.communication.Circle;
import com.belsalin.hbydt.manager.communication.Friend;
import com.belsalin.hbydt.manager.communication.FriendParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.pinyin4j.PinyinHelper;

public class SearchLocalFriendsActivity extends BaseActivity {

    public static final String SHARED_ELEMENT_NAME = "TRANSITION_IMAGE";

    /**
     * One search match; mType 0 marks a friend and any other value a circle, which decides the
     * grouping in sort, the avatar source and the click target.
     */
    class Item{
        public Item(){
            mType = 0;
            mName = "";
            mId = "";
            mAvatarUrl = "";
        }
        public int mType; //0 friend 1 group
        public String mName;
        public String mId;
        public String mAvatarUrl;
    }
    /**
     * Turns a flat match list into at most two groups, friends first, and binds group headers and
     * child rows; built once per text change, so its data never changes after construction.
     */
    class ItemAdapter extends BaseExpandableListAdapter {
        Context mContext;
        List<Item> items;
        /**
         * Keyed by the localized group titles; holds both lists even when one is empty, while
         * mGroups lists only the non-empty ones.
         */
        Map<String,List<Item>> mItemMap = new HashMap<String,List<Item>>();
        List<String> mGroups = new ArrayList<String>();
        private LayoutInflater inflater;
        /**
         * Grouping and sorting run in the constructor, so the list passed in must already be
         * complete; sort copies items into new lists, so later clearing of items_ does not alter
         * this adapter's groups.
         */
        public ItemAdapter(Context context,List<Item> items_){
            mContext = context;
            items = items_;
            inflater = LayoutInflater.from(context);
            sort();
        }
        class ViewHolder {
            ImageView mHeadImg;
            TextView mNickName;
            ImageView mNewFriendBage;
            ImageView bottomLine;
            ImageView topLine;
            ImageView bottomLine1;
        }
        /**
         * Partitions by mType, sorts each part, and registers a group title only when its list is
         * non-empty. With two friends and no circles, getGroupCount returns 1 and group 0 is the
         * friends list.
         */
        private void sort(){
            List<Item> itemFriends = new ArrayList<Item>();
            List<Item> itemCircls = new ArrayList<Item>();
            for(Item item:items){
                if(item.mType == 0){
                    itemFriends.add(item);
                }else{
                    itemCircls.add(item);
                }
            }
            ItemComparator_CN sort=new ItemComparator_CN();
            Collections.sort(itemFriends,sort);
            Collections.sort(itemCircls,sort);
            String friend = getResources().getString(R.string.friend_search_type_friend);
            String circle = getResources().getString(R.string.friend_search_type_circle);
            mItemMap.put(friend,itemFriends);
            mItemMap.put(circle,itemCircls);
            if(itemFriends.size()>0){
                mGroups.add(friend);
            }
            if(itemCircls.size()>0) {
                mGroups.add(circle);
            }
        }
        /**
         * Counts only non-empty groups, so positions passed to the other methods always map to a
         * list with at least one child.
         */
        @Override
        public int getGroupCount() {
            return mGroups.size();
        }
        @Override
        public int getChildrenCount(int groupPosition) {
            return mItemMap.get(mGroups.get(groupPosition)).size();
        }
        @Override
        public Object getGroup(int groupPosition) {
            return mGroups.get(groupPosition);
        }
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return mItemMap.get(mGroups.get(groupPosition)).get(childPosition);
        }
        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }
        @Override
        public boolean hasStableIds() {
            return false;
        }
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            // The group header is inflated once per recycled view; only its title text is rebound.
            if (convertView== null) {
                convertView=inflater.inflate(R.layout.list_group_item, null);
                convertView.setClickable(true);
            }

            TextView text = (TextView)convertView.findViewById(R.id.name);
            text.setText(mGroups.get(groupPosition));
            return convertView;
        }
        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            // The ViewHolder is stored as the view tag so recycled rows skip the findViewById
            // lookups.
            ViewHolder holder = null;
            if (convertView== null) {
                holder=new ViewHolder();
                convertView=inflater.inflate(R.layout.child_item_friends_list, null);
                holder.mHeadImg = (ImageView)convertView.findViewById(R.id.head);
                holder.mNickName = (TextView)convertView.findViewById(R.id.name);
                holder.mNewFriendBage = (ImageView)convertView.findViewById(R.id.msg_num);
                holder.bottomLine = (ImageView)convertView.findViewById(R.id.bootom_line);
                holder.topLine = (ImageView)convertView.findViewById(R.id.top_line);
                holder.bottomLine1 = (ImageView)convertView.findViewById(R.id.bottom_line1);
                convertView.setTag(holder);
            }else {
                holder=(ViewHolder)convertView.getTag();
            }
            final Item item = mItemMap.get(mGroups.get(groupPosition)).get(childPosition);
            // Dividers frame each group: the top line shows on the first child only, and the last
            // child gets the full bottom line instead of the inner separator bottomLine1. A
            // one-child group shows both top and bottom lines.
            if(childPosition == 0){
                holder.topLine.setVisibility(View.VISIBLE);
            }else{
                holder.topLine.setVisibility(View.GONE);
            }
            if(childPosition == getChildrenCount(groupPosition)-1){
                holder.bottomLine.setVisibility(View.VISIBLE);
                holder.bottomLine1.setVisibility(View.GONE);
            }else{
                holder.bottomLine.setVisibility(View.GONE);
                holder.bottomLine1.setVisibility(View.VISIBLE);
            }
            holder.mNickName.setText(item.mName);
            // Friends load their avatar URL through Glide, falling back to the default image when
            // the load fails; circles always use the fixed group icon.
            if(item.mType == 0) {

                String imgUrl = item.mAvatarUrl;

                Glide.with(SearchLocalFriendsActivity.this).load(imgUrl).error(Glide.with(SearchLocalFriendsActivity.this).load(R.drawable.default_image)).into(holder.mHeadImg);
            }else{
                holder.mHeadImg.setImageResource(R.drawable.label_grouplist);
            }
            // The listener is set again on every bind because it captures this row's item; on a
            // recycled view it replaces the listener from the previous item.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(item.mType == 0){
                        // The friend is looked up again by id at click time, so the details shown
                        // come from the communication manager's current data rather than from the
                        // Item.
                        Friend friend = mCommunication.getFriendById(item.mId);
                        FriendParam friendParam = friend.getFriendParam();
                        Intent friendDetail = new Intent(mContext, FriendDetailActivity.class);
                        FriendIntent.setAccountInfo(friendDetail,friendParam.friendId,friendParam.friendName,friendParam.avatarUrl,friendParam.friendFlag,friendParam.mNameInCircle,friendParam.friendNickname);
                        mContext.startActivity(friendDetail);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }else{
                        // Circles open the chat screen keyed only by the circle id extra.
                        Intent it = new Intent(SearchLocalFriendsActivity.this, ChatActivity.class);
                        it.putExtra("circleId", item.mId);
                        SearchLocalFriendsActivity.this.startActivity(it);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                }
            });
            return convertView;
        }
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lists are created before initView because the text watcher writes to mItems, and
        // mFriends starts empty so a circle-origin search has nothing to iterate.
        setContentView(R.layout.activity_search_loacal_friends);

        mFriends = new ArrayList<Friend>();
        mCircles = new ArrayList<Circle>();
        mItems = new ArrayList<Item>();
        isComeFromCircle = getIntent().getBooleanExtra("is_come_from_circle", false);

        mManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        initView();
    }

    private void initView() {
        LinearLayout parentLayout = (LinearLayout) findViewById(R.id.search_local_friends_activity);
        // Names the root layout for a shared-element transition with the same name the launching
        // screen is expected to use.
        ViewCompat.setTransitionName(parentLayout, SHARED_ELEMENT_NAME);
        mSearchFriendList = (ExpandableListView) findViewById(R.id.search_friends_list);
        mNoItemView = (TextView)findViewById(R.id.text_search_no_friend);

        View menuBack = findViewById(R.id.cancel_btn);
        menuBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is cleared before leaving, so the watcher runs once more with empty
                // text and hides the list.
                mSearchEdit.setText("");
                onBackPressed();
            }
        });
        mSearchEdit = (EditText)findViewById(R.id.search_new_friends);
        mDeleteBtn = findViewById(R.id.delete_btn);
        mDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSearchEdit.setText("");
            }
        });
        mSearchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the clear button's visibility is handled here; the result list is rebuilt
                // in afterTextChanged.
                String editTxt = mSearchEdit.getText().toString();
                if(editTxt.isEmpty()){
                    mDeleteBtn.setVisibility(View.GONE);
                }else{
                    mDeleteBtn.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {
                //清除项目
                mItems.clear();
                //填充项目列表
                if(!editable.toString().isEmpty())
                    getItems(editable.toString());
                if(mItems.size()>0) {
                    //显示好友搜索列表
                    mNoItemView.setVisibility(View.GONE);
                    mSearchFriendList.setVisibility(View.VISIBLE);

                    //设置Adapter
                    ItemAdapter adapter = new ItemAdapter(SearchLocalFriendsActivity.this, mItems);
                    mSearchFriendList.setAdapter(adapter);
                    int count = adapter.getGroupCount();
                    for(int i = 0;i<count;i++){
                        mSearchFriendList.expandGroup(i);
                    }

                }else{
                    //显示无此用户
                    mNoItemView.setVisibility(View.VISIBLE);
                    mSearchFriendList.setVisibility(View.GONE);
                }
            }
        });
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Appends matches to mItems without clearing it, so callers must clear first. Matching is a
     * lowercase substring test: typing "an" matches a friend whose nickname is "Anna" or a circle
     * named "Plan". A friend is added once even if several of their names match, and the friend's
     * display name is used as the label.
     */
    void getItems(String contentStr){
        // Friends are reloaded only for the normal entry; from a circle, mFriends keeps whatever
        // it held before, which at start is the empty list.
        if(!isComeFromCircle) {
            mFriends = mCommunication.getFriendsByFlag(0);
        }
        mCircles = mCommunication.getCircles();
        String contentStr1 = contentStr.toLowerCase();
        for(Friend f:mFriends){
            FriendParam fp = f.getFriendParam();
            String remarkName = fp.remarkName;
            String friendNickName = fp.friendNickname;
            String friendName = fp.friendName;
            remarkName = remarkName.toLowerCase();
            friendNickName = friendNickName.toLowerCase();
            friendName = friendName.toLowerCase();
            if(remarkName.contains(contentStr1) || friendNickName.contains(contentStr1) || friendName.contains(contentStr1)){
                Item item = new Item();
                item.mType = 0;
                item.mName = f.getFriendShowName();
                item.mId = fp.friendId;
                item.mAvatarUrl = fp.avatarUrl;
                mItems.add(item);
            }
        }
        for(Circle c:mCircles){
            String circleName = c.getCircleParam().mCircleName;
            circleName = circleName.toLowerCase();
            if(circleName.contains(contentStr1)){
                Item item = new Item();
                item.mType = 1;
                item.mName = c.getCircleParam().mCircleName;
                item.mId = c.getCircleParam().mCircleId;
                mItems.add(item);
            }
        }
    }
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            if (getCurrentFocus() != null &&
                    getCurrentFocus().getWindowToken() != null)
            {
                // 点击时隐藏键盘
                mManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }
    /**
     * Orders names character by character: Chinese characters compare by their pinyin reading, and
     * other characters by their char value.
     */
    class ItemComparator_CN implements Comparator<Item> {

        @Override
        public int compare(Item lhs, Item rhs) {
            String ostr1 = lhs.mName;
            String ostr2 = rhs.mName;
            // Compares positions up to the shorter length; the first difference decides the order.
            for (int i = 0; i < ostr1.length() && i < ostr2.length(); ++i) {
                int codePoint1 = ostr1.charAt(i);
                // A name that is exactly "#" has its character compared as 130.
                if("#".equals(ostr1)){
                    codePoint1 = 130;
                }
                int codePoint2 = ostr2.charAt(i);
                if("#".equals(ostr2)){
                    codePoint2 = 130;
                }
                if (Character.isSupplementaryCodePoint(codePoint1)
                        || Character.isSupplementaryCodePoint(codePoint2)) {
                    i++;
                }

                if (codePoint1 != codePoint2) {
                    if (Character.isSupplementaryCodePoint(codePoint1)
                            || Character.isSupplementaryCodePoint(codePoint2)) {
                        return codePoint1 - codePoint2;
                    }
                    // compare by pinyin where both characters have one
                    String str1 = pinyin((char) codePoint1);
                    String str2 = pinyin((char) codePoint2);
                    if (str1 != null && str2 != null) {
                        if (!str1.equals(str2)) {
                            return str1.compareTo(str2);
                        }
                    } else {
                        // When either character has no reading, char values decide; 'A' (65)
                        // against 张 (0x5F20) gives a negative result, so Latin names sort before
                        // Chinese ones.
                        return codePoint1 - codePoint2;
                    }
                }
            }

            // Equal prefixes put the shorter name first: "Bo" against "Bob" returns 2 - 3 = -1.
            return ostr1.length() - ostr2.length();
        }

        /**
         * Returns the first reading of the character, so a character with several readings always
         * sorts by the first; null for characters with no reading.
         */
        private String pinyin(char ch) {
            String[] piyin = PinyinHelper
                    .toHanyuPinyinStringArray(ch);
            if (piyin == null) {
                return null;
            }
            return piyin[0];
        }
    }
    ExpandableListView mSearchFriendList;
    TextView mNoItemView;
    View mDeleteBtn;
    EditText mSearchEdit;
    /**
     * Filled by getItems and kept between searches; the match list mItems is the only one cleared
     * per keystroke.
     */
    List<Friend> mFriends;
    List<Circle> mCircles;
    List<Item> mItems;
    boolean isComeFromCircle;
    InputMethodManager mManager;
}
