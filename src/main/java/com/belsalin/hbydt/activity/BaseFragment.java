/*
 * Serves as the base for the app's fragments: it takes the same Account-derived objects as
 * BaseActivity in onCreate. It turns changes in user visibility into analytics page start and end
 * calls, which pairs with activities that return true from hasFragment.
 */
package com.belsalin.hbydt.activity;

import android.app.Fragment;
import android.os.Bundle;

import com.belsalin.hbydt.manager.account.Account;
import com.belsalin.hbydt.manager.account.VersionUpdate;
import com.belsalin.hbydt.manager.communication.Communication;
import com.umeng.analytics.MobclickAgent;

public class BaseFragment extends Fragment {
	protected Account mAccount;
	protected Communication mCommunication;
    protected VersionUpdate mVersionUpdate;

	public BaseFragment() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAccount = Account.getInstance();
        mCommunication = mAccount.getCommunication();
        mVersionUpdate = mAccount.getVersionUpdate();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
    
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
		// The previous hint is read before the super call so that repeated calls with the same
		// value trigger no hook.
		boolean lastUserVisibleHint = getUserVisibleHint();
        super.setUserVisibleHint(isVisibleToUser);
		// Calls made before the fragment is attached change the hint but fire neither hook.
		if(isAdded()) {
			if(lastUserVisibleHint != isVisibleToUser) {
	            if(isVisibleToUser) {
					onUserVisibleHint();
	            } else {
					onUserInvisibleHint();
	            }
			}
		}
    }

	/**
	 * Subclasses overriding these hooks should call super to keep the page start and end calls
	 * paired.
	 */
	public void onUserVisibleHint() {
        MobclickAgent.onPageStart(getClass().getSimpleName());
	}

	public void onUserInvisibleHint() {
        MobclickAgent.onPageEnd(getClass().getSimpleName());
	}
}
