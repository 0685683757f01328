/*
 * Lists the image folders on external storage in a RecyclerView, each row showing a cover image,
 * the folder name and its image count, and opening ImageGridViewActivity with that folder when
 * tapped. startGetImageThread queries MediaStore on a worker thread and groups the JPEG and PNG
 * rows by parent directory into a new list. It then posts that list to MyHandler, which swaps it
 * into mData and refreshes the list on the handler's thread. mData is only ever replaced, never
 * edited from the worker, so binding never sees a half-built list.
 */
package com.draviria.android.whiteandroid.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.activity.ImageGridViewActivity;
import com.draviria.android.whiteandroid.bean.AlbumDirectory;
import com.draviria.android.whiteandroid.bean.AlbumImage;
import com.draviria.android.whiteandroid.factory.DisplayImageOptionsFactory;
import com.draviria.android.whiteandroid.utils.LogUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AlbumDirectoryAdapter extends RecyclerView.Adapter<AlbumDirectoryAdapter.AlbumDirectoryHolder>{
    private static final String TAG = AlbumDirectoryAdapter.class.getSimpleName();
    private Context mContext;
    /**
     * Replaced as a whole by MyHandler when a scan finishes; the capacity of 20 is only a sizing
     * hint.
     */
    private ArrayList<AlbumDirectory> mData = new ArrayList<>(20);// 存储媒体文件夹数据
    private MyHandler mHandler;

    public AlbumDirectoryAdapter(Context context) {
        mContext = context;
        // A Handler built with no Looper binds to the Looper of the constructing thread, so the
        // adapter must be created on a Looper thread, normally the main one, for results to arrive
        // there.
        mHandler = new MyHandler(this);
    }

    @Override
    public AlbumDirectoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.list_item_album_directory, parent, false);
        return new AlbumDirectoryHolder(v);
    }

    @Override
    public void onBindViewHolder(final AlbumDirectoryHolder holder, int position) {
        final AlbumDirectory  dir = mData.get(position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ImageGridViewActivity.class);
                intent.putExtra("album_directory", dir);
                mContext.startActivity(intent);
            }
        });
        String correctUri = "file://" + dir.images.get(0).path;
        LogUtil.i(TAG, "correctUri:" + correctUri);
        ImageLoader.getInstance().displayImage(correctUri, holder.iv_album_directory,
                DisplayImageOptionsFactory.getDisplayImageOptions(0));
        // Only the last path segment is shown, e.g. /storage/emulated/0/DCIM/Camera gives
        // "Camera".
        String name = new File(dir.directoryPath).getName();
        holder.tv_album_name.setText(name);
        // Concatenating with "" passes a CharSequence; passing the int itself would select
        // setText(int), which looks it up as a string resource ID.
        holder.tv_pics.setText("" + dir.images.size());
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * 子线程中获取手机中所有图片
     */
    public void startGetImageThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 扫描所有图片
                Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                ContentResolver contentResolver = mContext.getContentResolver();
                // A null projection returns every column; the selection keeps only image/jpeg and
                // image/png, newest DATE_TAKEN first.
                Cursor cursor = contentResolver.query(imageUri, null,
                        MediaStore.Images.Media.MIME_TYPE + "=\"image/jpeg\"" + " or " +
                                MediaStore.Images.Media.MIME_TYPE + "=\"image/png\"",
                        null, MediaStore.Images.Media.DATE_TAKEN + " desc");

                // With no cursor no message is sent, so the list shown stays as it was.
                if (cursor == null) {
                    return;
                }

                // The scan fills a list of its own; the list shown is replaced on the main thread
                // when the scan is done.
                ArrayList<AlbumDirectory> data = new ArrayList<>(20);

                while (cursor.moveToNext()) {
                    AlbumImage albumImage = new AlbumImage();
                    // 获取图片的路径
                    albumImage.path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    try {
                        // DATE_MODIFIED is in seconds, so the fallback divides the current
                        // milliseconds by 1000 to keep the same unit; a null string also lands
                        // here, since Long.parseLong(null) throws NumberFormatException.
                        albumImage.date = Long.parseLong(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED)));
                    } catch (NumberFormatException e) {
                        albumImage.date = System.currentTimeMillis() / 1000;
                    }

                    try {
                        // A missing _ID column makes getColumnIndexOrThrow throw
                        // IllegalArgumentException, which this catch does not handle; only an
                        // unparsable value falls back to 0.
                        albumImage.id = Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID)));
                    } catch (NumberFormatException e) {
                        albumImage.id = 0;
                    }

                    // 获取该图片的父路径名
                    try {
                        // A null DATA path makes new File throw NullPointerException, and the
                        // catch below then skips that row.
                        String parentPath = new File(albumImage.path).getParent();
                        // 加入数据
                        putImageToParentDirectory(data, parentPath, albumImage.path, albumImage.date, albumImage.id);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }


                }
                // The result goes out as a message with what 0 and the list as obj; handleMessage
                // ignores what.
                cursor.close();
                // 通知Handler扫描图片完成
                mHandler.obtainMessage(0, data).sendToTarget();
            }
        }).start();
    }

    /**
     * 加入images数据
     *
     * @param data
     * @param parentPath
     * @param path
     * @param date
     * @param id
     */
    private void putImageToParentDirectory(ArrayList<AlbumDirectory> data, String parentPath, String path, long date, long id) {
        // Linear search over the folders found so far, so grouping costs about images times
        // folders comparisons.
        AlbumDirectory dir = getDirFromKey(data, parentPath);
        if (dir == null) {
            dir = new AlbumDirectory();
            data.add(dir);
        }
        // A folder whose images list is still null is treated as new and receives its path only
        // here.
        if (dir.images == null) {
            dir.images = new ArrayList<>();
            dir.directoryPath = parentPath;
        }
        dir.addImage(path, date, id);
    }

    /**
     * 判断是否存在该文件夹
     *
     * @param data
     * @param key
     * @return
     */
    private AlbumDirectory getDirFromKey(ArrayList<AlbumDirectory> data, String key) {
        for (AlbumDirectory albumDirectory : data) {
            // Paths are compared ignoring case, so /sdcard/DCIM and /SDCARD/dcim fall into the
            // same folder.
            if (albumDirectory.directoryPath.equalsIgnoreCase(key)) {
                return albumDirectory;
            }
        }
        return null;
    }

    /**
     * 通知扫描图片完成的Handler
     */
    private static class MyHandler extends Handler {
        /**
         * Held weakly so a message still queued does not keep a discarded adapter alive; if it has
         * been collected the result is dropped.
         */
        WeakReference<AlbumDirectoryAdapter> mAdapter = null;

        public MyHandler(AlbumDirectoryAdapter adapter) {
            super();
            this.mAdapter = new WeakReference<AlbumDirectoryAdapter>(adapter);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AlbumDirectoryAdapter adapter = mAdapter.get();
            if (adapter != null) {
                // obj is always the list built by startGetImageThread.
                adapter.mData = (ArrayList<AlbumDirectory>) msg.obj;
                adapter.notifyDataSetChanged();
            }
        }
    }

    class AlbumDirectoryHolder extends RecyclerView.ViewHolder {
        View itemView;
        ImageView iv_album_directory;
        TextView tv_album_name;
        TextView tv_pics;
        public AlbumDirectoryHolder(View itemView) {
            super(itemView);
            // Same object as RecyclerView.ViewHolder.itemView, which this field hides.
            this.itemView = itemView;
            iv_album_directory = (ImageView) itemView.findViewById(R.id.iv_album_directory);
            tv_album_name = (TextView) itemView.findViewById(R.id.tv_album_name);
            tv_pics = (TextView) itemView.findViewById(R.id.tv_pics);
        }
    }
}
