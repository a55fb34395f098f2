// Stand-in: data class of the local cloud replacement (com.belsalin.ydtsdk), fields as the app reads them.
package com.belsalin.ydtsdk;

import java.util.ArrayList;
import java.util.List;

public class YdtCircleResourceInfo {
    public int nErrorCode;
    public List<YdtCircleResourceParam> resourceList = new ArrayList<>();
}
