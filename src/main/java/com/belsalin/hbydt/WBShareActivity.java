/*
 * An empty activity that inherits all its behaviour from the share library's callback activity.
 */
package com.belsalin.hbydt;

import com.umeng.socialize.media.WBShareCallBackActivity;

public class WBShareActivity extends WBShareCallBackActivity {
	
}
