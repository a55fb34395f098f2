/*
 * Process-wide holder, reached through getInstance, that lets screens pass image-picker data and a
 * bitmap to each other and close a chain of activities together. Lists are kept by reference: the
 * save methods store the caller's list, and the read methods return that same list. A clear call
 * therefore empties it for everyone holding it.
 */
package com.belsalin.hbydt.util;

import android.app.Activity;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class ImagesSave {
    private List<LocalMediaLoader.LocalMediaFolder> folders = new ArrayList<>();
    private List<LocalMediaLoader.LocalMedia> medias = new ArrayList<>();
    private List<LocalMediaLoader.LocalMedia> selectedImages = new ArrayList<>();
    private List<Activity> mActivityList = new ArrayList<>();
    private Bitmap mBitmap;
    private static ImagesSave sObserver;


    private ImagesSave(){

    }

    /**
     * The instance is created lazily on the first call, and later calls return the same object.
     */
    public static ImagesSave getInstance(){
        if(sObserver == null){
            synchronized (ImagesSave.class){
                if(sObserver == null){
                    sObserver = new ImagesSave();
                }
            }
        }

        return sObserver;
    }

    public void setBitmap(Bitmap bitmap){
        mBitmap = bitmap;
    }

    public Bitmap getBitmap(){
        return mBitmap;
    }

    public void clearBitmap(){
        mBitmap = null;
    }

    /**
     * Null activities are skipped. clearActivity later finishes each stored activity and then
     * empties the list, so no activity is finished twice.
     */
    public void saveAvtivity(Activity activity){
        if(activity != null){
            mActivityList.add(activity);
        }
    }

    public void clearActivity(){

        for(Activity at : mActivityList){
            at.finish();
        }

        mActivityList.clear();
    }


    /**
     * A null list is ignored here. The two media setters below store null as given, which the null
     * checks in the clear methods allow for.
     */
    public void saveLocalFolders(List<LocalMediaLoader.LocalMediaFolder> list){
        if(list != null){
            folders = list;
        }
    }

    public void saveSelectedLocalMedia(List<LocalMediaLoader.LocalMedia>  list){
        selectedImages = list;
    }

    public void saveLocalMedia(List<LocalMediaLoader.LocalMedia>  list){
        medias = list;
    }


    public List<LocalMediaLoader.LocalMedia> readLocalMedias(){
        return medias;
    }

    public List<LocalMediaLoader.LocalMediaFolder> readLocalFolders(){
        return folders;
    }

    public List<LocalMediaLoader.LocalMedia> readSelectLocalMedias(){
        return selectedImages;
    }


    public void clearLocalFolders(){
        if(folders != null){
            folders.clear();
        }
    }

    public void clearLocalMedia(){
        if(medias != null){
            medias.clear();
        }
    }

    public void clearSelectedLocalMedia(){
        if(selectedImages != null){
            selectedImages.clear();
        }
    }
}
