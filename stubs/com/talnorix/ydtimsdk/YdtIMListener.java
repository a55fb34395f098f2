// Stand-in: listener types of the local chat replacement (YdtIMSdk); it calls them on the main thread.
package com.talnorix.ydtimsdk;

public interface YdtIMListener {
    interface LoggedInListener {
        void onLoggedIn(boolean isSuccess);
    }

    interface AuthFailedListener {
        void onAuthFailed();
    }

    interface MessageReceivedListener {
        void onReceivedMessage(ChatMessageInfo messageInfo);
    }

    interface FriendApplyNotifyListener {
        void onFriendApply(String friendId);
    }

    interface FriendAgreeNotifyListener {
        void onFriendAgree(String friendId);
    }

    interface FriendDeleteNotifyListener {
        void onFriendDelete(String friendId);
    }

    interface MucInvitationReceivedListener {
        void onInvitationReceived(String circleId);
    }

    interface BeKickedOutNotifyListener {
        void onKickedOutOfCircle(String circleId);
    }

    interface CircleDissolvedNotifyListener {
        void onCircleDissolved(String circleId);
    }

    interface DeviceUnboundNotifyListener {
        void onDeviceUnbound(String newOwner, String deviceSn);
    }
}
