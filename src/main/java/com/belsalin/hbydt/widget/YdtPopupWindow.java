/*
 * Builds the add menu as a focusable popup with four entries: scan a QR code, start a group chat,
 * add a friend and add a device. A local account hides the group chat and add friend entries. Each
 * entry dismisses the popup first, then starts its activity on the given Activity with a slide
 * transition.
 */
package com.belsalin.hbydt.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.device.AddDeviceActivity;
import com.belsalin.hbydt.activity.friends.AddFriendActivity;
import com.belsalin.hbydt.activity.friends.InitiateGroupChatActivity;
import com.belsalin.hbydt.activity.friends.ScanQrActivity;
import com.belsalin.hbydt.manager.account.Account;

public class YdtPopupWindow extends PopupWindow {

	public YdtPopupWindow(final Activity activity, Account account) {
		super(activity);

		View contentView = LayoutInflater.from(activity).inflate(R.layout.add_friends_popuwindow, null);
		View scan = contentView.findViewById(R.id.scan);
		View groupChat = contentView.findViewById(R.id.group_chat);
		View addFriends = contentView.findViewById(R.id.add_friends);
		View addDevice = contentView.findViewById(R.id.add_device);

		// For a local account, only the scan and add device entries remain.
		if (account.getCurrentAccount().isLocalAccount()){
			groupChat.setVisibility(View.GONE);
			addFriends.setVisibility(View.GONE);
		}

		// 设置弹出窗体的View
		this.setContentView(contentView);

		// 设置弹出窗体的宽
		this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置弹出窗体的高
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置弹出窗体可点击
		this.setFocusable(true);
		// Together with focus and a background drawable, this lets a touch outside the popup
		// dismiss it.
		this.setOutsideTouchable(true);
		// 设置弹出窗体的背景
		this.setBackgroundDrawable(new ColorDrawable(0));

		scan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				YdtPopupWindow.this.dismiss();
				Intent intent = new Intent(activity, ScanQrActivity.class);
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});

		final Activity fActivity = activity;
		groupChat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				YdtPopupWindow.this.dismiss();

				// 创建多人聊天
				Intent intent = new Intent(fActivity, InitiateGroupChatActivity.class);
				fActivity.startActivity(intent);
				// Group chat slides in from the bottom, while the other entries slide in from the
				// right.
				fActivity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
			}
		});

		addFriends.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				YdtPopupWindow.this.dismiss();

				Intent intent = new Intent(fActivity, AddFriendActivity.class);
				fActivity.startActivity(intent);
				fActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});

		addDevice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				YdtPopupWindow.this.dismiss();

				Intent intent = new Intent(fActivity, AddDeviceActivity.class);
				fActivity.startActivity(intent);
				fActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
	}
}
