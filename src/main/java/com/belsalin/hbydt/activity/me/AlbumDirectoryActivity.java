/*
 * Queries the media store once in onCreate and groups the phone's pictures into folders, newest
 * first. The folder list goes into the ImagesSave singleton. A tap stores that folder's pictures
 * and this activity in ImagesSave before it starts AlbumActivity, which gets only the folder name
 * as an extra. The stores have to come first because the picture list reaches the next screen
 * through the singleton. FolderAdapter reads the same mFolders list for its rows and covers.
 */
package com.belsalin.hbydt.activity.me;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.util.ImagesSave;
import com.belsalin.hbydt.util.LocalMediaLoader.LocalMedia;
import com.belsalin.hbydt.util.LocalMediaLoader.LocalMediaFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the folders that hold pictures on the phone. A folder opens AlbumActivity with its
 * pictures, where one is picked and clipped as the portrait.
 */
public class AlbumDirectoryActivity extends BaseActivity {

    List<LocalMediaFolder> mFolders;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_directory);
        ((TextView) findViewById(R.id.title_center)).setText(R.string.screens_album_directory);
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Runs on the main thread in onCreate, so a large gallery delays the first frame.
        mFolders = loadFolders();
        // Makes the whole folder list available to the other picker screens through the singleton.
        ImagesSave.getInstance().saveLocalFolders(mFolders);
        ListView list = (ListView) findViewById(R.id.album_directory_list);
        list.setAdapter(new FolderAdapter());
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LocalMediaFolder folder = mFolders.get(position);
                // Stored before AlbumActivity starts, since that screen receives the folder's
                // pictures through ImagesSave rather than the intent.
                ImagesSave.getInstance().saveLocalMedia(folder.medias);
                // Closed with the other picker screens once the portrait is saved.
                ImagesSave.getInstance().saveAvtivity(AlbumDirectoryActivity.this);
                Intent intent = new Intent(AlbumDirectoryActivity.this, AlbumActivity.class);
                intent.putExtra(AlbumActivity.TITLE, folder.name);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
    }

    /**
     * Groups the phone's pictures by the directory that holds them, newest first.
     */
    List<LocalMediaFolder> loadFolders() {
        // A LinkedHashMap keeps folders in the order their first picture appears. Because the
        // cursor is sorted newest first, a folder's place follows its newest picture. For example,
        // A in /Camera, then B in /Download, then C in /Camera gives Camera [A, C] and then
        // Download [B].
        Map<String, LocalMediaFolder> folders = new LinkedHashMap<>();
        // Only the file path column is requested, which is why the loop reads column 0.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        // query can return null, for example when the provider is unavailable. The result is then
        // an empty list.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                File file = new File(cursor.getString(0));
                // getParent is null for a path with no directory part. Such files share one group
                // under the null key, and String.valueOf below gives the File constructor "null"
                // instead of null.
                String dir = file.getParent();
                LocalMediaFolder folder = folders.get(dir);
                if (folder == null) {
                    folder = new LocalMediaFolder();
                    folder.name = new File(String.valueOf(dir)).getName();
                    folders.put(dir, folder);
                }
                // Pictures are appended in cursor order, so each folder's list is also newest
                // first.
                folder.medias.add(new LocalMedia(file.getPath()));
            }
            // Closed once the loop has read every row.
            cursor.close();
        }
        return new ArrayList<>(folders.values());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // There is no enter animation for the screen underneath; this one slides out downward.
        overridePendingTransition(0, R.anim.slide_out_bottom);
    }

    class FolderAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mFolders.size();
        }

        @Override
        public Object getItem(int position) {
            return mFolders.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused, and all its fields are set again below.
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(), R.layout.item_album_directory, null);
            }
            LocalMediaFolder folder = mFolders.get(position);
            ((TextView) convertView.findViewById(R.id.folder_name)).setText(folder.name);
            ((TextView) convertView.findViewById(R.id.img_count)).setText(String.valueOf(folder.medias.size()));
            ImageView cover = (ImageView) convertView.findViewById(R.id.img_view);
            // The cover is the folder's first picture, which is its newest given the query order.
            if (!folder.medias.isEmpty()) {
                Glide.with(AlbumDirectoryActivity.this).load(folder.medias.get(0).getPath()).into(cover);
            }
            return convertView;
        }
    }
}
