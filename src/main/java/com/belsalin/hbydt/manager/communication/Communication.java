/*
 * Manages one account's friends, circles, file transfers and chat messages. Most public methods
 * queue a perform... method on Account's shared thread pool. That method calls the account's
 * network instance or the YdtIMSdk singleton, updates in-memory caches, and posts the result to
 * the main thread through a Handler. Friends and circles are cached in lists guarded by two
 * ReentrantLocks, while open chats and conversations are plain lists filled from received, sent
 * and historical messages. Changes reach the rest of the app as local broadcasts using the ACTION_
 * constants. init() registers the IM listeners, and loginIm() starts the IM session, whose login
 * listener then reloads circles and friends.
 */
package com.belsalin.hbydt.manager.communication;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.belsalin.hbydt.manager.account.Account;
import com.belsalin.hbydt.manager.account.AccountInfo;
import com.belsalin.hbydt.manager.callback.FinishCallback;
import com.belsalin.ydtsdk.AlarmUploadResultInfo;
import com.belsalin.ydtsdk.YdtCircleMemberInfo;
import com.belsalin.ydtsdk.YdtCircleResourceInfo;
import com.belsalin.ydtsdk.YdtDownloadFileInfo;
import com.belsalin.ydtsdk.YdtFriendGroupInfo;
import com.belsalin.ydtsdk.YdtFriendInfo;
import com.belsalin.ydtsdk.YdtFriendParam;
import com.belsalin.ydtsdk.YdtFriendsCircleInfo;
import com.belsalin.ydtsdk.YdtFriendsCircleParam;
import com.belsalin.ydtsdk.YdtUserInfo;
import com.talnorix.ydtimsdk.ChatMessageInfo;
import com.talnorix.ydtimsdk.YdtIMListener;
import com.talnorix.ydtimsdk.YdtIMSdk;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class Communication{
	/**
	 * Broadcast action names sent through local broadcasts. The friend and circle actions carry no
	 * extras; the chat action carries the four keys declared below.
	 */
	public static final String ACTION_FRIEND_CHANGED = "action_friend_changed";
	public static final String ACTION_CIRCLE_CHANGED = "action_circle_changed";
	public static final String ACTION_CHAT_MESSAGE = "action_chat_message";
	
	/**
	 * Extra keys that onChatNotification puts on ACTION_CHAT_MESSAGE intents: the message id, the
	 * chat id the message belongs to, and the message type and chat type as ints.
	 */
	public static final String MESSAGE_ID = "message_id";
	public static final String MESSAGE_FROM_ID = "from_id";
	public static final String MESSAGE_TYPE = "message_type";
	public static final String CHAT_TYPE = "chat_type";
	
	/**
	 * Weak reference, so this object does not keep the Account alive. Every perform... method
	 * dereferences it with get() and uses the result directly, so the Account must still exist
	 * while work is queued.
	 */
	private final WeakReference<Account> mParentAccount;

	/**
	 * Friend cache, merged in place by performGetFriends and read under mLockFriend; reset()
	 * clears it.
	 */
	private List<Friend> mFriends = new ArrayList<>();
	/**
	 * Circle cache guarded by mLockCircle. getCircles hands out a copy so callers can iterate
	 * without holding the lock.
	 */
	private final LinkedList<Circle> mCircles = new LinkedList<>();
	private final ReentrantLock mLockFriend = new ReentrantLock();
	private final ReentrantLock mLockCircle = new ReentrantLock();

	/**
	 * One OpenChater per chat, matched by comparing OpenChater.otherId with
	 * ChatMessageInfo.chatId, holding the messages seen through onChatNotification and
	 * getHistoryMsg.
	 */
	private List<OpenChater> mOpenChaters = new LinkedList<>();
	/**
	 * Conversation entries, each with a last-message preview and an unread count.
	 * loadHistoryOpenChater builds them and updateConversations keeps them current.
	 */
	private List<Conversation> mConversations = new ArrayList<>(); // 会话

	/**
	 * Obtained once from the account's context in the constructor. It is used for every broadcast
	 * except the two in loginIm, which look the manager up again from the same context.
	 */
	final LocalBroadcastManager mLocalBroadcast;

	/**
	 * Handler on the main looper. runOnUiThread posts to it so callbacks run on the UI thread
	 * whichever pool thread produced the result.
	 */
	private Handler mMainHandler;

	/**
	 * The Account must be non-null here, because its context is read straight through the new weak
	 * reference.
	 */
	public Communication(Account account) {
		this.mParentAccount = new WeakReference<>(account);
		this.mLocalBroadcast = LocalBroadcastManager.getInstance(mParentAccount.get().getContext());
		this.mMainHandler = new Handler(Looper.getMainLooper());
	}

	public Account getAccount() {
		return mParentAccount.get();
	}

	/**
	 * post always enqueues, even when called on the main thread, so the action runs after the
	 * current message has been handled rather than inline.
	 */
	public void runOnUiThread(@NonNull Runnable action) {
		mMainHandler.post(action);
	}

	/**
	 * Shared completion path for FinishCallback operations. A null callback skips posting
	 * entirely; error and tag are passed through unchanged, and error 0 means success throughout
	 * this class.
	 */
	public void runFinishCallbackOnUiThread(final int error, final FinishCallback callback, final Object tag) {
		if (callback != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					callback.onFinish(error, tag);
				}
			});
		}
	}

	/**
	 * Registers the message listener and six notification listeners with the YdtIMSdk singleton.
	 * Each handler works on this instance's caches and broadcasts.
	 */
	public void init() {
		messageHandler();
		friendApplyNotificationHandler();
		agreeNotificationHandler();
		friendBeDeletedNotificationHandler();
		beKickedOutNotificationHandler();
		circleDissolvedNotifyHandler();
		mucInvitationReceivedHandler();
	}

	void friendApplyNotificationHandler() {
		// A friend application re-fetches the whole friend list with flag 5 instead of inserting
		// the applicant locally. The broadcast is sent only if that refresh reports error 0.
		YdtIMSdk.getInstance().addFriendApplyNotifyListener(new YdtIMListener.FriendApplyNotifyListener() {
			@Override
			public void onFriendApply(String friendId) {
				resfreshFriends(5, new FinishCallback() {
					@Override
					public void onFinish(int error, Object tag) {
						if (error == 0) {
							Intent intent = new Intent(ACTION_FRIEND_CHANGED);
							mLocalBroadcast.sendBroadcast(intent);
						}
					}
				}, null);
			}
		});
	}

	void agreeNotificationHandler(){
		// Same refresh-then-broadcast path as an application, so the agreed friend's new state
		// comes from the server list rather than from the notification.
		YdtIMSdk.getInstance().addFriendAgreeNotifyListener(new YdtIMListener.FriendAgreeNotifyListener() {
			@Override
			public void onFriendAgree(String friendId) {
				resfreshFriends(5, new FinishCallback() {
					@Override
					public void onFinish(int error, Object tag) {
						if (error == 0) {
							Intent intent = new Intent(ACTION_FRIEND_CHANGED);
							mLocalBroadcast.sendBroadcast(intent);
						}
					}
				}, null);
			}
		});
	}
	
	void friendBeDeletedNotificationHandler() {
		YdtIMSdk.getInstance().addFriendDeleteNotifyListener(new YdtIMListener.FriendDeleteNotifyListener() {
			@Override
			public void onFriendDelete(final String friendId) {
				// friendId is final so the nested callback can drop that friend's conversation
				// once the refreshed list, without the deleted friend, has been stored.
				resfreshFriends(5, new FinishCallback() {
					@Override
					public void onFinish(int error, Object tag) {
						if (error == 0) {
							deleteConversations(friendId);
							Intent intent = new Intent(ACTION_FRIEND_CHANGED);
							mLocalBroadcast.sendBroadcast(intent);
						}
					}
				}, null);
			}
		});
	}

	void mucInvitationReceivedHandler() {
		YdtIMSdk.getInstance().addMucInvitationReceivedListener(new YdtIMListener.MucInvitationReceivedListener() {
			@Override
			public void onInvitationReceived(final String circleId) {
				// Re-reads all joined circles, which adds the invited circle to the cache and
				// joins its IM room, then looks it up and requests its members to set
				// mMemberCount. The broadcast is sent as soon as the member request is queued, so
				// receivers may still see the previous count.
				getAllJoinedCircles(new FinishCallback() {
					@Override
					public void onFinish(int error, Object tag) {
						if (error == 0) {
							final Circle circle = getCircleById(circleId);
							// The member count is taken from the size of the returned member list,
							// e.g. a list of 4 entries sets mMemberCount to 4.
							circle.refreshAllMembersInCircle(circle.getCircleParam().mCircleId, new Circle.RefreshAllMembersInCircleCallBack() {
								@Override
								public void OnRefreshAllMembersInCircle(int error, YdtCircleMemberInfo ydtCircleMemberInfo, Object tag) {
									if (error == 0) {
										circle.getCircleParam().mMemberCount = ydtCircleMemberInfo.memberList.size();
									}
								}
							}, null);
							Intent intent = new Intent(ACTION_CIRCLE_CHANGED);
							mLocalBroadcast.sendBroadcast(intent);
						}
					}
				}, null);
			}
		});
	}

	void beKickedOutNotificationHandler() {
		YdtIMSdk.getInstance().addBeKickedOutNotifyListener(new YdtIMListener.BeKickedOutNotifyListener() {
			@Override
			public void onKickedOutOfCircle(String circleId) {
				// The cached circle, its conversation and the IM room are dropped locally without
				// any server call, then circle listeners are told.
				deleteCircleById(circleId);
				deleteConversations(circleId);
				YdtIMSdk.getInstance().leaveCircle(circleId);
				Intent intent = new Intent(ACTION_CIRCLE_CHANGED);
				mLocalBroadcast.sendBroadcast(intent);
			}
		});
	}

	void circleDissolvedNotifyHandler() {
		YdtIMSdk.getInstance().addCircleDissolvedNotifyListener(new YdtIMListener.CircleDissolvedNotifyListener() {
			@Override
			public void onCircleDissolved(String circleId) {
				// Same cleanup as being kicked out: drop the cached circle and its conversation,
				// leave the IM room, broadcast the change.
				deleteCircleById(circleId);
				deleteConversations(circleId);
				YdtIMSdk.getInstance().leaveCircle(circleId);
				Intent intent = new Intent(ACTION_CIRCLE_CHANGED);
				mLocalBroadcast.sendBroadcast(intent);
			}
		});
	}
	
	void messageHandler() {
		YdtIMSdk.getInstance().addMessageReceiveListener(new YdtIMListener.MessageReceivedListener() {
			@Override
			public void onReceivedMessage(ChatMessageInfo messageInfo) {
				// Received messages take the same synchronized path as sent messages that come
				// back with state 1.
				onChatNotification(messageInfo);
			}
		});
	}

	/**
	 * Requires a current account. The SDK is initialised with the account id and the login
	 * listener is added before the login task is queued, so it is in place when login runs; login
	 * then runs on the pool with the network instance's access token.
	 */
	public void loginIm() {
		final Account actualAccount = mParentAccount.get();
		final AccountInfo accountInfo = actualAccount.getCurrentAccount();

		final YdtIMSdk ydtIMSdk = YdtIMSdk.getInstance();
		ydtIMSdk.init(actualAccount.getContext(), accountInfo.accountId);
		ydtIMSdk.addLoggedInListener(new YdtIMListener.LoggedInListener() {
			@Override
			public void onLoggedIn(boolean isSuccess) {
				// Runs whatever isSuccess is. Circles and friends are reloaded as two separate
				// pool tasks, so their callbacks may finish in either order.
				getAllJoinedCircles(new FinishCallback() {
					@Override
					public void onFinish(int error, Object tag) {
						// The error code is not checked here, so the circle broadcast is sent even
						// if the refresh failed. For each cached circle, resources and members are
						// re-fetched with empty callbacks.
						if (mCircles.size() > 0) {
							// getCircles returns a copy, so the refresh calls are started without
							// holding mLockCircle.
							for (Circle circle : getCircles()) {
								final String circleId = circle.getCircleParam().mCircleId;
								circle.refreshAllResourcesInCircle(circleId, new Circle.RefreshAllResourcesInCircleCallBack() {
									@Override
									public void OnRefreshAllResourcesInCircle(int error, YdtCircleResourceInfo ydtCircleResourceInfo, Object tag) {
									}
								}, null);
								circle.refreshAllMembersInCircle(circleId, new Circle.RefreshAllMembersInCircleCallBack() {
									@Override
									public void OnRefreshAllMembersInCircle(int error, YdtCircleMemberInfo ydtCircleMemberInfo, Object tag) {
									}
								}, null);
							}
						}

						Intent intent = new Intent(ACTION_CIRCLE_CHANGED);
						LocalBroadcastManager.getInstance(actualAccount.getContext()).sendBroadcast(intent);
					}
				}, null);

				resfreshFriends(5, new FinishCallback() {
					@Override
					public void onFinish(int error, Object tag) {
						if (error == 0) {
							if (mFriends.size() > 0) {
								// copyFriends gives a snapshot, so refreshAllShareDevice is
								// started for each friend without holding mLockFriend while the
								// cache may change.
								for (Friend friend : copyFriends()) {
									friend.refreshAllShareDevice(friend.getFriendParam().friendId, new FinishCallback() {
										@Override
										public void onFinish(int error, Object tag) {
										}
									}, null);
								}
							}
							Intent intent = new Intent(ACTION_FRIEND_CHANGED);
							LocalBroadcastManager.getInstance(actualAccount.getContext()).sendBroadcast(intent);
						}
					}
				}, null);
			}
		});

		Account.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				ydtIMSdk.login(accountInfo.accountId,
						actualAccount.getYdtNetInstance().getAccessToken(), "YOUR_APP_KEY");
			}
		});
	}


	//////////////////////////////////////////////////////////////////////////
	//////////////////////////////Friends/////////////////////////////////////
	public interface GetFriendGroupListCallBack {
		void onGetFriendGroupList(int error, YdtFriendGroupInfo groupInfo, Object tag);
	}

	/**
	 * Pattern used by most public methods below: queue the perform... call on Account's pool and
	 * print any exception thrown while queuing. If queuing fails the callback is never called.
	 */
	public void getFriendGroupList(final GetFriendGroupListCallBack callBack, final Object tag) {
		try {
			Account.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					performGetFriedGroupList(callBack, tag);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike most operations here, this calls back directly on the pool thread, not through
	 * runOnUiThread. On error the group info is replaced by null.
	 */
	private void performGetFriedGroupList(final GetFriendGroupListCallBack callBack, final Object tag) {
		final Account account = mParentAccount.get();
		final YdtFriendGroupInfo ydtFriendGroupInfo = account.getYdtNetInstance().getFriendGroupList();

		if (ydtFriendGroupInfo.nErrorCode != 0) {
			if (callBack != null) {
				callBack.onGetFriendGroupList(ydtFriendGroupInfo.nErrorCode, null, tag);
			}
		}

		else {
			if (callBack != null) {
				callBack.onGetFriendGroupList(0, ydtFriendGroupInfo, tag);
			}
		}
	}

	public interface AddFriendGroupCallBack {
		void OnAddFriendGroup(YdtFriendGroupInfo groupinfo, Object tag);
	}

	public void addFriendGroup(final String groupName, final AddFriendGroupCallBack callBack, final Object tag) {
		try {
			Account.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					performAddFriendGroup(groupName, callBack, tag);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The result is handed back on the UI thread without checking nErrorCode, so the callback must
	 * inspect the returned group info itself.
	 */
	private void performAddFriendGroup(final String groupName, final AddFriendGroupCallBack callBack, final Object tag) {
		final Account account = mParentAccount.get();
		final YdtFriendGroupInfo ydtFriendGroupInfo = account.getYdtNetInstance().addFriendGroup(groupName);

		if (callBack != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					callBack.OnAddFriendGroup(ydtFriendGroupInfo, tag);
				}
			});
		}
	}

	public void modifyFriendGroupName(final String groupId, final String newGroupName, final FinishCallback callBack, final Object tag) {
		try {
			Account.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					performModifyFriendGroupName(groupId, newGroupName, callBack, tag);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * result is the network layer's int status, passed unchanged to the FinishCallback.
	 */
	private void performModifyFriendGroupName(final String groupId, final String newGroupName, final FinishCallback callBack, final Object tag) {
		final Account account = mParentAccount.get();
		final int result = account.getYdtNetInstance().modifyFriendGroupName(groupId, newGroupName);

		runFinishCallbackOnUiThread(result, callBack, tag);
	}

	public void deleteFriendGroup(final String groupId, final FinishCallback callBack, final Object tag) {
		try {
			Account.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					performDeleteFriendGroup(groupId, callBack, tag);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Status only; no cached friend is moved or changed when a group is deleted.
	 */
	private void performDeleteFriendGroup(final String groupId, final FinishCallback callBack, final Object tag) {
		final Account account = mParentAccount.get();
		final int result = account.getYdtNetInstance().deleteFriendGroup(groupId);
		runFinishCallbackOnUiThread(result, callBack, tag);
	}


	/**
	 * friendFlag is passed to the server to choose which friends are returned; the notification
	 * handlers and loginIm all pass 5.
	 */
	public void resfreshFriends(final int friendFlag, final FinishCallback callBack, final Object tag) {
		try {
			Account.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					performGetFriends(friendFlag, callBack, tag);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On error the cache is left untouched. On success the server list is merged into mFriends in
	 * place, so Friend objects already handed out stay in the cache while their fields are
	 * updated.
	 */
	private void performGetFriends(int friendFlag, final FinishCallback callBack, final Object tag) {
		final Account account = mParentAccount.get();
		final YdtFriendInfo ydtFriendsInfo = account.getYdtNetInstance().getFriends(friendFlag, "");

		if (ydtFriendsInfo.nErrorCode != 0) {
			runFinishCallbackOnUiThread(ydtFriendsInfo.nErrorCode, callBack, tag);
		}
		else {
			mLockFriend.lock();
			try{
				// Working copy of the server entries; matched entries are removed from it, so
				// whatever remains afterwards is new.
				List<YdtFriendParam> yfps = new LinkedList<>();
				yfps.addAll(ydtFriendsInfo.friendList);

				// Each cached friend copies all fields from any server entry with the same id
				// ignoring case, so a case change in the id is adopted; a cached friend with no
				// match is removed. Example: cache {a, b}, server {A, c}: a is updated to id A, b
				// is dropped, c is left for the add step.
				Iterator<Friend> it = mFriends.iterator();
				while (it.hasNext()) {
					Friend friend = it.next();

					boolean findFriend = false;
					Iterator<YdtFriendParam> j = yfps.iterator();
					// The inner loop keeps going after a match, so several server entries with one
					// id all update the same friend and are all consumed.
					while (j.hasNext()) {
						YdtFriendParam yfp = j.next();
						FriendParam friendParam = friend.mFriendParam;
						if (yfp.friendId.equalsIgnoreCase(friendParam.friendId)) {
							friendParam.friendId = yfp.friendId;
							friendParam.friendFlag = yfp.friendFlag;
							friendParam.friendName = yfp.friendName;
							friendParam.friendNickname = yfp.friendNickname;
							friendParam.applyDesc = yfp.applyDesc;
							friendParam.avatarUrl = yfp.avatarUrl;
							friendParam.groupId = yfp.groupId;
							friendParam.groupName = yfp.groupName;
							friendParam.remarkName = yfp.remarkName;
							friendParam.createTime = yfp.createTime;
							findFriend = true;
							j.remove();
						}
					}
					if (!findFriend) {
						it.remove();
					}
				}

				// Remaining entries become new Friend objects. An entry with a null or empty id is
				// skipped but still removed from the working list.
				Iterator<YdtFriendParam> n = yfps.iterator();
				while (n.hasNext()) {
					YdtFriendParam friend = n.next();
					if (friend.friendId != null && !friend.friendId.isEmpty()) {
						FriendParam friendParam = new FriendParam();
						friendParam.friendId = friend.friendId;
						friendParam.friendFlag = friend.friendFlag;
						friendParam.friendName = friend.friendName;
						friendParam.friendNickname = friend.friendNickname;
						friendParam.applyDesc = friend.applyDesc;
						friendParam.avatarUrl = friend.avatarUrl;
						friendParam.groupId = friend.groupId;
						friendParam.groupName = friend.groupName;
						friendParam.remarkName = friend.remarkName;
						friendParam.createTime = friend.createTime;
						Friend newFriend = new Friend(Communication.this, friendParam);
						mFriends.add(newFriend);
					}
					n.remove();
				}
			}
			finally {
				mLockFriend.unlock();
			}

			// The callback runs after the lock is released; nErrorCode is always 0 on this branch.
			runFinishCallbackOnUiThread(ydtFriendsInfo.nErrorCode, callBack, tag);
		}
	}

	public void moveFriendToGroup(final String friendId, final String groupId, final FinishCallback callBack, final Object tag) {
		try {
			Account.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					performMoveFriendToGroup(friendId, groupId, callBack, tag);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Status only; the cached friend's group fields change on the next friend refresh.
	 */
	private void performMoveFriendToGroup(final String friendId, final String groupId, final FinishCallback callBack, final Object tag) {
		final Account account = mParentAccount.get();
		final int result = account.getYdtNetInstance().moveFriendToGroup(friendId, groupId);
		runFinishCallbackOnUiThread(result, callBack, tag);
	}

	public interface ApplyAndAgreeCallBack {
		void OnApplyAndAgree(int error, YdtFriendInfo ydtFriendInfo, Object tag);
	}
	public void agreeWithFriendsApplication(final String friendName, final String groupId, final ApplyAndAgreeCallBack callBack, final Object tag) {
		try {
			Account.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					performAgreeWithFriendsApplication(friendName, groupId, callBack, tag);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On error the callback still gets the full info object. On success only the flag of the
	 * matching cached friend is updated, taken from the first entry of the returned list; other
	 * fields wait for the next refresh.
	 */
	private void performAgreeWithFriendsApplication(final String friendName, final String groupId, final ApplyAndAgreeCallBack callBack, final Object tag) {
		final Account account = mParentAccount.get();
		final YdtFriendInfo ydtFriendInfo = account.getYdtNetInstance().agreeWithFriendsApplication(friendName, groupId);
		if(ydtFriendInfo.nErrorCode != 0){
			if (callBack != null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callBack.OnApplyAndAgree(ydtFriendInfo.nErrorCode, ydtFriendInfo, tag);
					}
				});

			}
		}
		else {
			final YdtFriendParam friendParam = ydtFriendInfo.friendList.get(0);
			mLockFriend.lock();
			try {
				for (Friend friend : mFriends) {
					FriendParam fp = friend.getFriendParam();
					// Exact id match here, unlike the case-insensitive match in performGetFriends.
					if (fp.friendId.equals(friendParam.friendId)) {
						fp.friendFlag = friendParam.friendFlag;
					}
				}
			} finally {
				mLockFriend.unlock();
			}
			if (callBack != null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callBack.OnApplyAndAgree(ydtFriendInfo.nErrorCode, ydtFriendInfo, tag);
					}
				});
			}
		}
	}

	public void applyForFriends(final String friendName, final String groupId, final String decs,
			final ApplyAndAgreeCallBack callBack, final Object tag) {
		try {
			Account.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					performApplyForFriends(friendName, groupId, decs, callBack, tag);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void performApplyForFriends(final String friendName, final String groupId,
			final String decs, final ApplyAndAgreeCallBack callBack, final Object tag) {
		final Account account = mParentAccount.get();
		// The application result goes straight to the callback and is not merged into the cache;
		// later friend changes arrive through the notification handlers.
		final YdtFriendInfo ydtFriendInfo = account.getYdtNetInstance().applyForFriends(friendName, groupId, decs);
		if (callBack != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					callBack.OnApplyAndAgree(ydtFriendInfo.nErrorCode, ydtFriendInfo, tag);
				}
			});
		}
	}

	public void refuseFriendApplication(final String friendId, final FinishCallback callBack, final Object tag) {
		try {
			Account.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					performRefuseFriendApplication(friendId, callBack, tag);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void performRefuseFriendApplication(final String friendId, final FinishCallback callBack, final Object tag) {
		final Account account = mParentAccount.get();
		final int result = account.getYdtNetInstance().refuseFriendApplication(friendId);

		// The cached entry is removed only on success. Refusing leaves conversations alone, unlike
		// removeFriend.
		if (result == 0) {
			deleteFriend(friendId);
		}

		runFinishCallbackOnUiThread(result, callBack, tag);
	}

	public void removeFriend(final String friendId, final FinishCallback callBack, final Object tag) {
		try {
			Account.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					performRemoveFriend(friendId, callBack, tag);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void performRemoveFriend(final String friendId, final FinishCallback callBack, final Object tag) {
		final Account account = mParentAccount.get();
		final int result = account.getYdtNetInstance().removeFriend(friendId);

		// Removing the conversation as well stops getAllConversations and the conversation list
		// from showing the former friend.
		if (result == 0) {
			deleteFriend(friendId);
			deleteConversations(friendId);
		}

		runFinishCallbackOnUiThread(result, callBack, tag);
	}

	public void pullFriendToBlacklist(final String friendId, final FinishCallback callBack, final Object tag) {
		try {
			Account.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					performPullFriendToBlacklist(friendId, callBack, tag);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void performPullFriendToBlacklist(final String friendId, final FinishCallback callBack, final Object tag) {
		final Account account = mParentAccount.get();
		// The cache is not changed here; a later friend refresh reflects the new state.
		final int result = account.getYdtNetInstance().pullFriendToBlacklist(friendId);
		runFinishCallbackOnUiThread(result, callBack, tag);
	}

	public interface QueryFriendRelationshipCallback {
		void onFriendRelationship(int error, FriendParam friendParam, Object tag);
	}

	/**
	 * This call is not wrapped in try/catch, so an exception from queuing reaches the caller.
	 */
	public void queryFriendRelationship(final String otherId, final QueryFriendRelationshipCallback callback, final Object tag) {
		Account.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				performQueryFriendRelationship(otherId, callback, tag);
			}
		});
	}

	/**
	 * A null or empty id gives error -307 without any lookup. Otherwise the cache is checked
	 * first, where only friends with flag 0 match; failing that, the user's account info is
	 * fetched and turned into a FriendParam with friendFlag -1.
	 */
	private void performQueryFriendRelationship(final String otherId, final QueryFriendRelationshipCallback callback, final Object tag) {
		FriendParam fp = null;
		int error;

		if (otherId == null || otherId.length() == 0) {
			error = -307;
		}
		else {
			Friend friend = getFriendById(otherId);
			if (friend != null) {
				error = 0;
				// The cached FriendParam itself is returned, so changes the caller makes to it
				// show up in the cache.
				fp = friend.mFriendParam;
			}
			else {
				YdtUserInfo userInfo = getAccount().getYdtNetInstance().getAccountInfo(otherId);
				error = userInfo.nErrorCode;
				if (error == 0) {
					fp = new FriendParam();
					fp.friendId = userInfo.userId;
					fp.friendName = userInfo.userName;
					fp.friendNickname = userInfo.nickName;
					fp.avatarUrl = userInfo.avatarUrl;
					fp.friendFlag = -1;
				}
			}
		}

		if (callback != null){
			final FriendParam finalFriendParam = fp;
			final int finalError = error;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					callback.onFriendRelationship(finalError, finalFriendParam, tag);
				}
			});
		}
	}

	//////////////////////////////////////////////////////////////////////////
	////////////////////////////////Circles/////////////////////////////////////
	public interface RegisterNewCircleCallBack{
		void OnRegisterNewCircle(int error, Circle circle, Object tag);
	}

	public void registerNewCircle(final String circleName, final List<String> friendsId,
			final RegisterNewCircleCallBack callBack, final Object tag) {
		try {
			Account.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					performRegisterNewCircle(circleName, friendsId, callBack, tag);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On success the first returned circle is wrapped, its IM room joined and it is added to
	 * mCircles. If the returned list is null or empty the callback still gets error 0, with a null
	 * circle.
	 */
	void performRegisterNewCircle(final String circleName, List<String> friendsId,
			final RegisterNewCircleCallBack callBack, final Object tag) {
		final Account account = mParentAccount.get();
		final YdtFriendsCircleInfo ydtFriendsCirleInfo = account.getYdtNetInstance().registerNewCircleOfFriends(circleName, friendsId);
		if(ydtFriendsCirleInfo.nErrorCode != 0){
			if (callBack != null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callBack.OnRegisterNewCircle(ydtFriendsCirleInfo.nErrorCode, null, tag);
					}
				});
			}
		} else {
			CircleParam circleParam = new CircleParam();
			Circle circle = null;
			if (ydtFriendsCirleInfo.circleList != null && ydtFriendsCirleInfo.circleList.size() > 0) {
				YdtFriendsCircleParam yfcp = ydtFriendsCirleInfo.circleList.get(0);
				circleParam.mCircleId = yfcp.circleId;
				circleParam.mCircleName = yfcp.circleName;
				circleParam.mMemberCount = yfcp.memberCount;
				circleParam.mMaxMemberCount = yfcp.maxMemberCount;
				circleParam.mMaxResourceCount = yfcp.maxResourceCount;
				circleParam.mOwnerId = yfcp.ownerId;
				circleParam.mResouceCount = yfcp.resouceCount;
				circleParam.mFailedFriendsList = yfcp.failedFriendsList;
				circle = new Circle(Communication.this, circleParam);
				// 加入创建的那个群
				YdtIMSdk.getInstance().joinCircle(circleParam.mCircleId);
				mLockCircle.lock();
				try {
					mCircles.add(circle);
				} finally {
					mLockCircle.unlock();
				}
			}

			if(callBack != null){
				final Circle finalCircle = circle;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callBack.OnRegisterNewCircle(ydtFriendsCirleInfo.nErrorCode, finalCircle, tag);
					}
				});
			}
		}
	}

	public void deleteCircleofFriends(final String circleId, final FinishCallback callBack, final Object tag) {
		try {
			Account.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					performDeleteCircleofFriends(circleId, callBack, tag);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Server deletion comes first. Only on success are the cached circle, its conversation and the
	 * IM room dropped, the same cleanup as a dissolution notice.
	 */
	private void performDeleteCircleofFriends(final String circleId, final FinishCallback callBack, final Object tag) {
		final Account account = mParentAccount.get();
		final int result = account.getYdtNetInstance().deleteCircleofFriends(circleId);

		if (result == 0) {
			deleteCircleById(circleId);
			deleteConversations(circleId);
			YdtIMSdk.getInstance().leaveCircle(circleId);
		}
		runFinishCallbackOnUiThread(result, callBack, tag);
	}

	public interface JoinCircleofFriendsCallBack{
		void OnJoinCircleofFriends(int error, CircleParam circleParam, Object tag);
	}

	public void joinCircleofFriends(final String circleId, final JoinCircleofFriendsCallBack callBack, final Object tag) {
		try {
			Account.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					performJoinCircleofFriends(circleId, callBack, tag);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A circle already in the cache returns its params with error 0 and no server call. Otherwise
	 * the join uses the current account's nickname and caches the new circle; mMemberCount is the
	 * returned memberCount plus one, e.g. 3 becomes 4. The IM room is joined here only by a later
	 * performGetAllJoinedCircles.
	 */
	private void performJoinCircleofFriends(final String circleId, final JoinCircleofFriendsCallBack callBack, final Object tag) {
		CircleParam param = null;
		Circle circle = getCircleById(circleId);
		int error;

		if (circle != null) {
			error = 0;
			param = circle.getCircleParam();
		} else {
			Account account = getAccount();
			YdtFriendsCircleInfo ydtCircleInfo = account.getYdtNetInstance().joinCircleofFriends(circleId, account.getCurrentAccount().nickname);
			error = ydtCircleInfo.nErrorCode;
			if (ydtCircleInfo.nErrorCode == 0) {
				YdtFriendsCircleParam ydtCircleParam = ydtCircleInfo.circleList.get(0);
				param = new CircleParam();
				param.mCircleId = ydtCircleParam.circleId;
				param.mCircleName = ydtCircleParam.circleName;
				param.mMemberCount = ydtCircleParam.memberCount + 1;
				param.mOwnerId = ydtCircleParam.ownerId;
				param.mResouceCount = ydtCircleParam.resouceCount;
				param.mMaxMemberCount = ydtCircleParam.maxMemberCount;
				param.mMaxResourceCount = ydtCircleParam.maxResourceCount;
				param.mFailedFriendsList = ydtCircleParam.failedFriendsList;
				Circle newCircle = new Circle(Communication.this, param);
				mLockCircle.lock();
				try {
					mCircles.add(newCircle);
				} finally {
					mLockCircle.unlock();
				}
			}
		}

		if (callBack != null) {
			final int finalError = error;
			final CircleParam finalCircleParam = param;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					callBack.OnJoinCircleofFriends(finalError, finalCircleParam, tag);
				}
			});
		}
	}

	public void quitCircleOfFriends(final String circleId, final FinishCallback callBack, final Object tag) {
		try {
			Account.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					performQuitCircleOfFriends(circleId, callBack, tag);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same order as deletion: server call first, then local cleanup and leaving the IM room only
	 * when the result is 0.
	 */
	private void performQuitCircleOfFriends(final String circleId, final FinishCallback callBack, final Object tag) {
		final Account account = mParentAccount.get();
		final int result = account.getYdtNetInstance().quitCircleofFriends(circleId);

		if(result == 0){
			deleteCircleById(circleId);
			deleteConversations(circleId);
			YdtIMSdk.getInstance().leaveCircle(circleId);
		}
		runFinishCallbackOnUiThread(result, callBack, tag);
	}

	public void getAllJoinedCircles(final FinishCallback callBack, final Object tag) {
		try {
			Account.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					performGetAllJoinedCircles(callBack, tag);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On error the cache is untouched. On success the server list is merged into mCircles in
	 * place, the same way as the friend cache, then the IM room of every cached circle is joined
	 * and the callback gets 0.
	 */
	private void performGetAllJoinedCircles(final FinishCallback callBack, final Object tag) {
		final Account account = mParentAccount.get();
		final YdtFriendsCircleInfo ydtFriendsCircleInfo = account.getYdtNetInstance().getAllJoinedCircles("");
		if (ydtFriendsCircleInfo.nErrorCode != 0) {
			runFinishCallbackOnUiThread(ydtFriendsCircleInfo.nErrorCode, callBack, tag);
		} else {
			//update all circle data
			mLockCircle.lock();
			try{
					List<YdtFriendsCircleParam> yfcps = new LinkedList<>();
					yfcps.addAll(ydtFriendsCircleInfo.circleList);

					Iterator<Circle> it = mCircles.iterator();
					while (it.hasNext()) {
						Circle circle = it.next();

						boolean foundCircle = false;
						Iterator<YdtFriendsCircleParam> j = yfcps.iterator();
						// The search stops at the first match, so a later server entry with the
						// same id stays in the working list and is added below as another circle.
						while (j.hasNext() && !foundCircle) {
							YdtFriendsCircleParam yfcp = j.next();
							CircleParam param = circle.getCircleParam();
							// Case-insensitive match, with the server's spelling of the id copied
							// back into the cached params.
							if (yfcp.circleId.equalsIgnoreCase(param.mCircleId)) {
								param.mCircleId = yfcp.circleId;
								param.mCircleName = yfcp.circleName;
								param.mMemberCount = yfcp.memberCount;
								param.mOwnerId = yfcp.ownerId;
								param.mResouceCount = yfcp.resouceCount;
								param.mMaxMemberCount = yfcp.maxMemberCount;
								param.mMaxResourceCount = yfcp.maxResourceCount;
								param.mFailedFriendsList = yfcp.failedFriendsList;
								foundCircle = true;
								j.remove();
							}
						}

						if (!foundCircle) {
							it.remove();
						}
					}

					Iterator<YdtFriendsCircleParam> n = yfcps.iterator();
					while (n.hasNext()) {
						YdtFriendsCircleParam ydtCircleParam = n.next();
						// circleId must be non-null here; an entry with an empty id is skipped but
						// still removed from the working list.
						if (!ydtCircleParam.circleId.isEmpty()) {
							CircleParam param = new CircleParam();
							param.mCircleId = ydtCircleParam.circleId;
							param.mCircleName = ydtCircleParam.circleName;
							param.mMemberCount = ydtCircleParam.memberCount;
							param.mOwnerId = ydtCircleParam.ownerId;
							param.mResouceCount = ydtCircleParam.resouceCount;
							param.mMaxMemberCount = ydtCircleParam.maxMemberCount;
							param.mMaxResourceCount = ydtCircleParam.maxResourceCount;
							param.mFailedFriendsList = ydtCircleParam.failedFriendsList;
							Circle circle = new Circle(Communication.this, param);
							// Added while the lock taken above is still held.
							mCircles.add(circle);
						}
						n.remove();
					}
				}
				finally {
					mLockCircle.unlock();
				}

			//IM群入群加入的圈子也要全部完全加入IM群
			mLockCircle.lock();
			try {
				for (Circle circle : mCircles) {
					YdtIMSdk.getInstance().joinCircle(circle.getCircleParam().mCircleId);
				}
			} finally {
				mLockCircle.unlock();
			}

			runFinishCallbackOnUiThread(0, callBack, tag);
		}
	}

	public void setUserAvatarUrl(final String avatarUrl, final FinishCallback callBack, final Object tag){
		try {
			Account.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					performSetUserAvatarUrl(avatarUrl, callBack, tag);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Status only; cached account data is not updated with the new avatar URL.
	 */
	private void performSetUserAvatarUrl(final String avatarUrl, final FinishCallback callBack, final Object tag) {
		final Account account = mParentAccount.get();
		final int result = account.getYdtNetInstance().setUserAvatarUrl(avatarUrl);
		runFinishCallbackOnUiThread(result, callBack, tag);
	}

	public interface SearchFriendsCircleByCircleNameCallBack{
		void OnSearchFriendsCircleByCircleName(int error, YdtFriendsCircleInfo ydtFriendsCircleInfo, Object tag);
	}
	
	public void searchFriendsCircleByCircleName(final String circleName, final SearchFriendsCircleByCircleNameCallBack callBack, final Object tag) {
		try {
			Account.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					performSearchFriendsCircleByCircleName(circleName, callBack, tag);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both branches call back on the UI thread; on error the circle info is replaced by null.
	 */
	private void performSearchFriendsCircleByCircleName(final String circleName, final SearchFriendsCircleByCircleNameCallBack callBack, final Object tag) {
		final Account account = mParentAccount.get();
		final YdtFriendsCircleInfo ydtFriendsCircleInfo = account.getYdtNetInstance().searchFriendsCircleByCircleName(circleName);
		if (ydtFriendsCircleInfo.nErrorCode != 0) {
			if (callBack != null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callBack.OnSearchFriendsCircleByCircleName(ydtFriendsCircleInfo.nErrorCode, null, tag);
					}
				});
			}

		} else {
			if (callBack != null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callBack.OnSearchFriendsCircleByCircleName(ydtFriendsCircleInfo.nErrorCode, ydtFriendsCircleInfo, tag);
					}
				});
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////
	//////////////////////////////Upload////////////////////////////////////////
	public interface UploadFileCallBack{
    	void OnUploadFile(int error, String downloadUrl, Object tag);
    }

	public void uploadFile(final byte fileContent[], final String fileExt,
			final UploadFileCallBack callBack, final Object tag) {
		try {
			Account.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					performUpdateFile(fileContent, fileExt, callBack, tag);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On success the callback gets error 0 and the download URL from the result; on failure it
	 * gets the error code and a null URL.
	 */
	private void performUpdateFile(final byte fileContent[], final String fileExt,
			final UploadFileCallBack callBack, final Object tag) {
		final Account account = mParentAccount.get();
		final AlarmUploadResultInfo auri = account.getYdtNetInstance().uploadFile(fileContent, fileExt);
		if (auri.nErrorCode != 0) {
			if (callBack != null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callBack.OnUploadFile(auri.nErrorCode, null, tag);
					}
				});
			}
		} else {
			final String urlPath = auri.downloadUrl;
			if (callBack != null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callBack.OnUploadFile(0, urlPath, tag);
					}
				});
			}
		}
	}


	//////////////////////////////////////////////////////////////////////////
    //////////////////////////////Download////////////////////////////////////
    public interface DownloadFileCallBack {
    	/**
    	 * This callback has no tag parameter, so the tag passed to downloadFile is never
    	 * delivered.
    	 */
    	void OnDownloadFile(int error, byte[] fileContent, String fileExt);
    }
    
	public void downloadFile(final String fileUrl,
			final DownloadFileCallBack callBack, final Object tag) {
		try {
			Account.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					performDownloadFile(fileUrl, callBack, tag);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Error code, content and extension are passed as returned, without checking the error code,
	 * so the callback must check it before using the content.
	 */
	private void performDownloadFile(final String fileUrl, final DownloadFileCallBack callBack, final Object tag) {
		final Account account = mParentAccount.get();
		final YdtDownloadFileInfo ydfi = account.getYdtNetInstance().downloadFile(fileUrl);
		if (callBack != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					callBack.OnDownloadFile(ydfi.nErrorCode, ydfi.fileContent, ydfi.fileExt);
				}
			});
		}
	}
	
	/////////////////////////send message/////////////////////////
	public void sendMessage(final int chatType, final String toID, final String content,
			final int messageType, final long voiceLength) {
		// Sends on the pool. A returned message with state 1 is fed through onChatNotification so
		// it enters the open chat and the conversation list like a received one; a null result or
		// any other state records nothing locally.
		try {
			Account.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					ChatMessageInfo messageInfo;
					// type 2 with a length is sent as a voice message
					if (messageType == 2 && voiceLength != 0) {
						messageInfo = YdtIMSdk.getInstance().sendMessage(
								chatType, toID, content, messageType, voiceLength);
					} else {
						// Every other message, including type 2 with a zero length, uses the
						// four-argument overload.
						messageInfo = YdtIMSdk.getInstance().sendMessage(
								chatType, toID, content, messageType);
					}

					if ( messageInfo != null && messageInfo.state == 1) {
						onChatNotification(messageInfo);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/////////////////////////////checkTokenAvailability////////////////////////
	public interface CheckTokenAvailabilityCallBack{
		void OnCheckTokenAvailability(int error, Object tag);
	}
	public void checkTokenAvailability(final FinishCallback callBack, final Object tag) {
		try {
			Account.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					performCheckTokenAvailability(callBack, tag);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The token check's int status is passed unchanged to the FinishCallback.
	 */
	void performCheckTokenAvailability(final FinishCallback callBack, final Object tag) {
		final Account account = mParentAccount.get();
		final int result = account.getYdtNetInstance().checkTokenAvailability();
		runFinishCallbackOnUiThread(result, callBack, tag);
	}
	////////////////////////////////////////////////////////////////////////
	///////////////////////////chat message///////////////////////////////
	public synchronized void onChatNotification(ChatMessageInfo message) {
		// Synchronized on this instance, so listener threads and sendMessage pool threads run this
		// one at a time. The message is skipped if any open chat already holds its id; otherwise
		// it is appended to every open chat with its chatId, or a new one is created. Then the
		// conversation is updated, type 11 messages trigger refreshes, and a broadcast is sent.
		boolean isNewMsg = true;
		boolean isHandled = false;
		if (message != null) {
			// The duplicate check spans all open chats; break leaves only the inner loop, and the
			// outer loop keeps scanning.
			for (OpenChater openChater : mOpenChaters) {
				List<ChatMessageInfo> cmis = openChater.mChatMessageInfos;
				for (ChatMessageInfo cmi : cmis) {
					if (cmi.id.equals(message.id)) {
						isNewMsg = false;
						break;
					}
				}
			}
			// A duplicate returns before the conversation update and the broadcast, so each
			// message id is announced once.
			if (isNewMsg == false) {
				return;
			}
			else {
				Iterator<OpenChater> it = mOpenChaters.iterator();
				while (it.hasNext()) {
					OpenChater oc = it.next();

					if (oc.otherId.equals(message.chatId)) {
						// Type 1 bodies keep only the text before the first comma, e.g. "x,y,z"
						// becomes "x"; a body without a comma is unchanged. The trim changes the
						// message object itself.
						if (message.messageType == 1 && message.body != null) {
							message.body = message.body.split(",")[0];
						}
						oc.mChatMessageInfos.add(message);
						isHandled = true;
					}
				}
			}

			if (isHandled == false) {
				OpenChater openChater = new OpenChater();
				openChater.otherId = message.chatId;
				if (message.messageType == 1 && message.body != null) {
					message.body = message.body.split(",")[0];
				}
				openChater.mChatMessageInfos.add(message);
				mOpenChaters.add(openChater);
			}

			//更新会话列表
			updateConversations(message);
			
			// custom message announcing a change of shared devices
			if (message.messageType == 11 
					&& "0x102".equals(message.body)) {
				// Chat type 1 refreshes the circle's resources and chat type 0 the friend's shared
				// devices, each only if the chat id is cached.
				if (message.chatType == 1) {
					Circle circle = getCircleById(message.chatId);
					if (circle != null) {
						circle.refreshAllResourcesInCircle(message.chatId, new Circle.RefreshAllResourcesInCircleCallBack() {
							@Override
							public void OnRefreshAllResourcesInCircle(int error, YdtCircleResourceInfo ydtCircleResourceInfo, Object tag) {
							}
						}, null);
					}
				} else if (message.chatType == 0) {
					Friend friend = getFriendById(message.chatId);
					if (friend != null) {
						friend.refreshAllShareDevice(message.chatId, new FinishCallback()
						{
							@Override
							public void onFinish(int error, Object tag) {
							}
						}, null);
					}
				}
			}

			// Every type 11 message in a circle chat also re-reads the member list and updates
			// mMemberCount from its size.
			if (11 == message.messageType
					&& 1 == message.chatType) {
				final Circle circle = getCircleById(message.chatId);
				if (circle != null) {
					circle.refreshAllMembersInCircle(circle.getCircleParam().mCircleId, new Circle.RefreshAllMembersInCircleCallBack() {
						@Override
						public void OnRefreshAllMembersInCircle(int error, YdtCircleMemberInfo ydtCircleMemberInfo, Object tag) {
							if (error == 0) {
								circle.getCircleParam().mMemberCount = ydtCircleMemberInfo.memberList.size();
							}
						}
					}, null);
				}
			}

			// Sent for every new message, received or sent, with the id, chat id and both types as
			// extras.
			Intent intent = new Intent(ACTION_CHAT_MESSAGE);
			intent.putExtra(MESSAGE_ID, message.id);
			intent.putExtra(MESSAGE_FROM_ID, message.chatId);
			intent.putExtra(MESSAGE_TYPE, message.messageType);
			intent.putExtra(CHAT_TYPE, message.chatType);
			mLocalBroadcast.sendBroadcast(intent);
		}
	}

	/**
	 * Rebuilds the conversation list from SDK history, circle chats first and then friend chats,
	 * reading one message per chat back from the current time. A chat is listed only if its
	 * history is non-empty and the circle or friend is cached, so the caches need to be loaded
	 * first.
	 */
	public void loadHistoryOpenChater() {
		mConversations.clear();

		List<String> circleIds = YdtIMSdk.getInstance().getAllMUCOpenChater();
		if (circleIds != null && circleIds.size() > 0) {
			for (String circleId : circleIds) {
				Conversation conversation = new Conversation();
				conversation.mConversationId = circleId;

				List<ChatMessageInfo> cmis = YdtIMSdk.getInstance().getMessageHistory(
						true, circleId, System.currentTimeMillis(), 1);
				Circle circle = getCircleById(circleId);
				if (cmis != null && cmis.size() > 0 && circle != null) {
					conversation.mFriendNickName = circle.getCircleParam().mCircleName;
					// Messages with state 2 add to the unread count, and the last element supplies
					// the preview fields, including the sender id.
					for (int i = 0; i < cmis.size(); i++) {
						ChatMessageInfo cmi = cmis.get(i);
						if (cmi.state == 2) {
							conversation.mUnreadNum++;
						}
						if (i == (cmis.size() - 1)) {
							conversation.mLastMsg = cmi.body;
							conversation.mLastMsgTime = cmi.timeStamp;
							conversation.mChatType = cmi.chatType;
							conversation.mMsgType = cmi.messageType;
							conversation.mFromUserId = cmi.fromUserId;
						}
					}
					mConversations.add(conversation);
				}
			}
		}

		List<String> friendIds = YdtIMSdk.getInstance().getAllSUCOpenChater();
		if (friendIds != null && friendIds.size() > 0) {
			for (String friendId : friendIds) {
				Conversation conversation = new Conversation();
				conversation.mConversationId = friendId;

				List<ChatMessageInfo> cmis = YdtIMSdk.getInstance().getMessageHistory(
						false, friendId, System.currentTimeMillis(), 1);
				Friend friend = getFriendById(friendId);
				if (cmis != null && cmis.size() > 0 && friend != null) {
					// Friend conversations also take the avatar URL; circle conversations get only
					// the circle name.
					conversation.mFriendNickName = friend.getFriendShowName();
					conversation.mAvatarUrl = friend.getFriendParam().avatarUrl;

					for (int i = 0; i < cmis.size(); i++) {
						ChatMessageInfo cmi = cmis.get(i);
						if (cmi.state == 2) {
							conversation.mUnreadNum++;
						}
						if (i == (cmis.size() - 1)) {
							conversation.mLastMsg = cmi.body;
							conversation.mLastMsgTime = cmi.timeStamp;
							conversation.mChatType = cmi.chatType;
							conversation.mMsgType = cmi.messageType;
							conversation.mFromUserId = cmi.fromUserId;
						}
					}
					mConversations.add(conversation);
				}
			}
		}
	}

	/**
	 * Every conversation whose id equals chatId is updated: state 2 adds one unread, and the
	 * preview fields are replaced, leaving mFromUserId as it was. If none matches, a new one is
	 * created only when chatId is a cached friend with flag 0 or a cached circle; other chat ids
	 * get no conversation.
	 */
	public void updateConversations(ChatMessageInfo messageInfo) {
		boolean foundItem = false;
		Iterator<Conversation> it = mConversations.iterator();
		while (it.hasNext()) {
			Conversation c = it.next();

			if (c.mConversationId.equals(messageInfo.chatId)) {
				if (messageInfo.state == 2) {
					c.mUnreadNum++;
				}
				c.mLastMsg = messageInfo.body;
				c.mLastMsgTime = messageInfo.timeStamp;
				c.mChatType = messageInfo.chatType;
				c.mMsgType = messageInfo.messageType;
				foundItem = true;
			}
		}
		if (!foundItem) {
			Conversation c = new Conversation();
			Friend friend = getFriendById(messageInfo.chatId);
			Circle circle = getCircleById(messageInfo.chatId);
			if (friend != null || circle != null) {
				c.mConversationId = messageInfo.chatId;
				if (messageInfo.state == 2) {
					c.mUnreadNum++;
				}
				c.mLastMsg = messageInfo.body;
				c.mLastMsgTime = messageInfo.timeStamp;
				c.mChatType = messageInfo.chatType;
				c.mMsgType = messageInfo.messageType;

				// When the id matches both a friend and a circle, the friend's name and avatar are
				// used.
				if (friend != null) {
					c.mFriendNickName = friend.getFriendShowName();
					c.mAvatarUrl = friend.getFriendParam().avatarUrl;
				} else {
					c.mFriendNickName = circle.getCircleParam().mCircleName;
				}

				mConversations.add(c);
			}
		}
	}

	/**
	 * Tells the SDK first, then zeroes the unread count of each matching conversation locally.
	 */
	public void markMsgAsRead(int chatType, String chatId) {
		YdtIMSdk.getInstance().markAsRead(chatType, chatId);
		for (Conversation conversation : mConversations) {
			if (conversation.mConversationId.equals(chatId)) {
				conversation.mUnreadNum = 0;
			}
		}
	}

	/**
	 * Orders messages newest first: a larger timeStamp returns -1, e.g. 200 against 100 gives -1,
	 * so 200 sorts ahead.
	 */
	class ChatMessageComparator implements Comparator<ChatMessageInfo> {
		@Override
		public int compare(ChatMessageInfo lhs, ChatMessageInfo rhs) {
			return lhs.timeStamp == rhs.timeStamp
					? 0 : lhs.timeStamp > rhs.timeStamp
					? -1 : 1;
		}
	}

	/**
	 * Returns a new sorted list that leaves out conversations whose id is no longer a cached
	 * friend or circle. getFriendById takes mLockFriend again while it is already held, which a
	 * ReentrantLock allows for the same thread; getCircleById takes mLockCircle inside it.
	 */
	public List<Conversation> getAllConversations() {
		ConversationComparator comparator = new ConversationComparator();
		List<Conversation> conversations = new ArrayList<>();
		mLockFriend.lock();
		try {
			for (Conversation conversation : mConversations) {
				String otherId = conversation.mConversationId;
				Circle circle  = getCircleById(otherId);
				Friend friend  = getFriendById(otherId);
				if (circle == null && friend == null) {
					continue;
				}
				conversations.add(conversation);
			}
		} finally {
			mLockFriend.unlock();
		}
		Collections.sort(conversations, comparator);
		return conversations;
	}

	/**
	 * Fetches history from the SDK and merges each message into the open chats, skipping ids
	 * already stored. Returns the SDK list, whose type 1 bodies may have been trimmed in place, or
	 * a new empty list instead of null or empty results.
	 */
	public List<ChatMessageInfo> getHistoryMsg(boolean isRoom, String otherId, long timeBegin, int count) {
		List<ChatMessageInfo> chatMessageInfos = YdtIMSdk.getInstance().getMessageHistory(
				isRoom, otherId, timeBegin, count);
		if (chatMessageInfos != null && chatMessageInfos.size() != 0) {
			// Declared outside the per-message loop, so once one message has matched an open chat
			// it stays true for the rest of the batch.
			boolean isHandled = false;
			Iterator<ChatMessageInfo> iterator = chatMessageInfos.iterator();
			while (iterator.hasNext()) {
				ChatMessageInfo message = iterator.next();
				Iterator<OpenChater> it = mOpenChaters.iterator();
				while (it.hasNext()) {
					OpenChater oc = it.next();
					if (oc.otherId.equals(message.chatId)) {
						if (message.messageType == 1 && message.body != null) {
							message.body = message.body.split(",")[0];
						}
						boolean hasMsg = false;
						List<ChatMessageInfo> cmis = oc.mChatMessageInfos;
						for (ChatMessageInfo info : cmis) {
							if (info.id.equals(message.id)) {
								hasMsg = true;
							}
						}
						if (!hasMsg) {
							oc.mChatMessageInfos.add(message);
						}
						isHandled = true;
					}
				}
				if (isHandled == false) {
					OpenChater openChater = new OpenChater();
					openChater.otherId = message.chatId;
					if (message.messageType == 1 && message.body != null) {
						message.body = message.body.split(",")[0];
					}
					openChater.mChatMessageInfos.add(message);
					mOpenChaters.add(openChater);
				}
			}
		}
		else {
			chatMessageInfos = new ArrayList<>();
		}
		return chatMessageInfos;
	}

	/////////////////////////friends///////////////////////////
	private List<Friend> copyFriends() {
		// Shallow snapshot taken under the lock; the Friend objects are shared with the cache.
		mLockFriend.lock();
		try {
			return new ArrayList<>(mFriends);
		} finally {
			mLockFriend.unlock();
		}
	}

	/**
	 * Returns a new list of cached friends whose flag equals friendFlag exactly; the Friend
	 * objects are shared with the cache.
	 */
	public List<Friend> getFriendsByFlag(int friendFlag) {
		List<Friend> foundFriends = new ArrayList<>();
		mLockFriend.lock();
		try {
			for (Friend friend : mFriends) {
				if (friend.getFriendParam().friendFlag == friendFlag) {
					foundFriends.add(friend);
				}
			}
		} finally {
			mLockFriend.unlock();
		}
		return foundFriends;
	}

	/**
	 * Null or empty ids return null without locking. Ids match ignoring case, and only friends
	 * with flag 0 are returned, so an applicant still in the cache is not found.
	 */
	public Friend getFriendById(String friendId) {
		Friend foundFriend = null;

		if (friendId != null && !friendId.isEmpty()) {
			mLockFriend.lock();
			try {
				for (Friend friend : mFriends) {
					if (friendId.equalsIgnoreCase(friend.mFriendParam.friendId) && friend.getFriendParam().friendFlag == 0) {
						foundFriend = friend;
						break;
					}
				}
			} finally {
				mLockFriend.unlock();
			}
		}
		return foundFriend;
	}

	/**
	 * Case-sensitive id match; every entry with that id is removed.
	 */
	public void deleteFriend(String friendId) {
		mLockFriend.lock();
		try{
			Iterator<Friend> it = mFriends.iterator();
			while (it.hasNext()) {
				Friend friend = it.next();
				if (friend.mFriendParam.friendId.equals(friendId)) {
					it.remove();
				}
			}
		}
		finally {
			mLockFriend.unlock();
		}
	}

	//////////////////////////// circles///////////////////////////////
	public List<Circle> getCircles() {
		// Copy taken under the lock, so changes to the cache do not affect the returned list.
		mLockCircle.lock();
		ArrayList<Circle> returnedList;
		try {
			returnedList = new ArrayList<>(mCircles);
		}
		finally {
			mLockCircle.unlock();
		}
		return returnedList;
	}

	/**
	 * The size check happens outside the lock. The loop does not break, so with several circles
	 * sharing one id the last one wins; ids match case-sensitively.
	 */
	public Circle getCircleById(String circleId) {
		Circle foundCircle;

		if (mCircles == null || mCircles.size() == 0) {
			foundCircle = null;
		}
		else {
			mLockCircle.lock();
			try {
				foundCircle = null;
				for (Circle circle : mCircles) {
					if (circle.getCircleParam().mCircleId.equals(circleId)) {
						foundCircle = circle;
					}
				}
			}
			finally {
				mLockCircle.unlock();
			}
		}
		return foundCircle;
	}

	/**
	 * Removes every cached circle with that id, matched case-sensitively.
	 */
	public void deleteCircleById(String id) {
		mLockCircle.lock();
		try {
			Iterator<Circle> it = mCircles.iterator();
			while (it.hasNext()) {
				Circle c = it.next();
				if (c.getCircleParam().mCircleId.equals(id)) {
					it.remove();
				}
			}
		} finally {
			mLockCircle.unlock();
		}
	}

	/////////////////////////////// chat // members
	public List<ChatMessageInfo> getChatMsgsByUserId(String otherId) {
		// Returns a new list with the messages of every open chat whose otherId equals the given
		// id, taken while holding mLockCircle.
		ArrayList<ChatMessageInfo> chatMessages = new ArrayList<>();
		mLockCircle.lock();
		try {
			for (OpenChater openChater : mOpenChaters) {
				if (openChater.otherId.equals(otherId)) {
					chatMessages.addAll(openChater.mChatMessageInfos);
				}
			}
		} finally {
			mLockCircle.unlock();
		}
		return chatMessages;
	}

	/**
	 * Returns a new empty ChatMessageInfo rather than null when nothing matches; fromId must be
	 * non-null, and the last match wins.
	 */
	public ChatMessageInfo getMessageByMsgId(String fromId, String msgId) {
		ChatMessageInfo msgInfo = new ChatMessageInfo();
		for (OpenChater openChater : mOpenChaters) {
			if (fromId.equals(openChater.otherId)) {
				for (ChatMessageInfo info : openChater.mChatMessageInfos) {
					if (info.id.equals(msgId)) {
						msgInfo = info;
					}
				}
			}
		}
		return msgInfo;
	}

	/**
	 * Deletes the history in the SDK, then clears the stored messages of matching open chats but
	 * keeps the OpenChater entries.
	 */
	public void deleteChatMessage(int chatType, String chatId) {
		YdtIMSdk.getInstance().deleteChatMessage(chatType, chatId);
		for (OpenChater oc : mOpenChaters) {
			if (oc.otherId.equals(chatId)) {
				oc.mChatMessageInfos.clear();
			}
		}
	}

	/**
	 * Removes matching conversation entries only; the friend and circle caches are left alone.
	 */
	public void deleteConversations(String otherId) {
		Iterator<Conversation> it = mConversations.iterator();
		while (it.hasNext()) {
			Conversation c = it.next();
			if (c.mConversationId.equals(otherId)) {
				it.remove();
			}
		}
	}

	////////////////////////////reset////////////////////
	public void reset() {
		// Each circle and friend is reset before the lists are emptied. No lock is taken, and the
		// SDK listeners stay registered.
		for (Circle circle : mCircles) {
			circle.reset();
		}

		for (Friend friend : mFriends) {
			friend.reset();
		}

		mFriends.clear();
		mCircles.clear();
		mOpenChaters.clear();
		mConversations.clear();
	}

	/**
	 * Writes the bytes to the given path and returns the File even when writing failed, with
	 * exceptions only printed. The buffered stream is closed in finally; null comes back only if
	 * File's constructor throws.
	 */
	public File getFileFromBytes(byte[] b, String outputFile) {
		BufferedOutputStream stream = null;
		File file = null;
		try {
			file = new File(outputFile);
			FileOutputStream fstream = new FileOutputStream(file);
			stream = new BufferedOutputStream(fstream);
			stream.write(b);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (stream != null) {
				try {
					stream.close();
				}
				catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		return file;
	}
}
