/*
 * Shows a list of CFile entries in a RecyclerView, one row per entry with a shortened name, a time
 * or time-plus-size line and an icon chosen from the file name. onBindViewHolder fills each row
 * and passes clicks and long clicks to the listener, so setOnFileBrowserItemClickListener has to
 * be called before the first click. Icons for .apk files and pictures for .jpg, .jpeg and .png
 * files load off the main thread in two AsyncTasks and are kept in two size-capped maps keyed by
 * path plus time text. The same key is stored as the row's ImageView tag, so a late result only
 * reaches a row that still shows that file.
 */
package com.cc.dsmm.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cc.dsmm.R;
import com.cc.dsmm.data.CMessage;
import com.cc.dsmm.data.DsSetting;
import com.cc.dsmm.entity.CFile;
import com.cc.dsmm.fragment.FileBrowserFragment;
import com.cc.dsmm.listener.ItemTouchHelperListener;
import com.cc.dsmm.listener.OnFileBrowserItemClickListener;
import com.cc.dsmm.utils.CharUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Also serves as the ItemTouchHelperListener, so a swipe or drag handler can mark rows checked
 * through onItemChecked.
 */
@SuppressLint("NewApi")
public class FileBrowserAdapter extends RecyclerView.Adapter<FileBrowserAdapter.BrowserViewHolder> implements ItemTouchHelperListener {
	
	private Activity context;
	/**
	 * Holds whatever list setData was last given, not a copy, so the caller and the adapter share
	 * one list.
	 */
	private List<CFile> data;
	/**
	 * Both maps are keyed by path + time, so a file whose time text changes gets a new entry
	 * instead of reusing an old picture. Entries are only written in onPostExecute, which runs on
	 * the main thread. Past 30 entries the oldest one is dropped on each bind.
	 */
	private Map<String,Drawable> icon;
	private Map<String,Bitmap> image;
	private OnFileBrowserItemClickListener onFileBrowserItemClickListener;
	
	public FileBrowserAdapter(Activity context){
		this.context = context;
		data = new ArrayList<CFile>();
		icon = new LinkedHashMap<String,Drawable>();
		image = new LinkedHashMap<String,Bitmap>();
	}
	
	public void setOnFileBrowserItemClickListener(OnFileBrowserItemClickListener onFileBrowserItemClickListener){
		this.onFileBrowserItemClickListener = onFileBrowserItemClickListener;
	}
	
	/**
	 * Calls no notify method; the caller has to refresh the RecyclerView after replacing the list.
	 */
	public void setData(List<CFile> data){
		this.data = data;
	}
	
	public List<CFile> getData(){
		return this.data;
	}
	
	@Override
	public BrowserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(context).inflate(R.layout.zip_browser_item,parent,false);
		return new BrowserViewHolder(v);
	}

	@Override
	public void onBindViewHolder(final BrowserViewHolder holder, int position) {
		try {
			final CFile file = data.get(position);
			// The background is set in both branches because a recycled row may still carry the
			// checked color from an earlier item.
			if(file.isCheck()){
				holder.parent.setBackgroundColor(Color.parseColor("#ccc3c3"));
			}
			else{
				holder.parent.setBackground(null);
			}
			// Listeners are attached on each bind so they capture this position's CFile rather
			// than the one a recycled row held before.
			holder.parent.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onFileBrowserItemClickListener.onItemClick(file);
				}
			});
			holder.parent.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					onFileBrowserItemClickListener.onLongItemClick(file);
					return true;
				}
			});
			
			holder.name.setText(subStringInView(file.getName()));
			//Show,绿色，未show,黑色
			if(file.isShow()){
				holder.name.setTextColor(Color.parseColor("#4FE185"));
			}
			else{
				holder.name.setTextColor(Color.parseColor("#000000"));
			}
			// Tag entries show "..." in place of a time; other directories show only the time
			// text, and files show the time, a space, then the size.
			if(file.isTag()){
				holder.time.setText("...");
			}
			else{
				// Checks the real file system on each bind; a path that does not exist is treated
				// as a file.
				File f = new File(file.getPath());
				if(f.isDirectory()){
					holder.time.setText(file.getTime());
				}
				else{
					holder.time.setText(new StringBuffer().append(file.getTime()).append(" ")
					.append(file.getSize()).toString());
				}
			}
			// The tag must be set before setIcon starts a task, since the task compares it with
			// its own path+time key to decide whether the row still shows this file.
			holder.icon.setTag(new StringBuffer().append(file.getPath()).append(file.getTime()).toString());
			setIcon(file,holder.icon);
		} catch (Exception e) {
			CMessage.DiaInUiThreadNoButton("列表加载出错!", e.getMessage());
		}
	}

	@Override
	public int getItemCount() {
		return data.size();
	}

	/**
	 * Cuts Chinese text after 42 characters and other text after 65, then adds "...". A
	 * 70-character Latin name becomes its first 65 characters plus "..." (68 in all); a
	 * 50-character Latin name is left as it is.
	 */
	private String subStringInView(String temp){
		if(CharUtils.isChinese(temp)){
			if(temp.length()>42){
				temp = new StringBuffer().append(temp.substring(0,42)).append("...").toString();
			}
		}
		else{
			if(temp.length()>65){
				temp = new StringBuffer().append(temp.substring(0,65)).append("...").toString();
			}
		}
		return temp;
	}
	
	public class BrowserViewHolder extends RecyclerView.ViewHolder {
		ImageView icon;
		TextView name;
		TextView time;
		RelativeLayout parent;
		public BrowserViewHolder(View itemView) {
			super(itemView);
			icon = (ImageView) itemView.findViewById(R.id.file_icon);
			name = (TextView) itemView.findViewById(R.id.file_name);
			time = (TextView) itemView.findViewById(R.id.file_time);
			parent = (RelativeLayout) itemView.findViewById(R.id.file_browser_parent);
		}
	}
	
	/**
	 * Marks the item checked, redraws only that row, then asks the FileBrowserFragment instance to
	 * update its buttons for the new selection.
	 */
	@Override
	public void onItemChecked(RecyclerView.ViewHolder holder, int position) {
		if(data!=null){
			data.get(position).setIsCheck(true);
		}
		notifyItemChanged(position);
		FileBrowserFragment.getInstance().changeButton();
	}
	
	/**
	 * Chooses the drawable from the lower-cased name suffix, and the first matching branch wins.
	 * Tag entries and directories always get the directory drawable whatever their name, and a
	 * name with none of the listed suffixes gets the fallback drawable.
	 */
	private void setIcon(CFile file,ImageView img){
		String name = file.getName().toLowerCase();
		if(file.isTag()||new File(file.getPath()).isDirectory()){
			img.setImageResource(R.drawable.fdr);
		}
		else if(name.endsWith(".ppt")){
			img.setImageResource(R.drawable.fcz);
		}
		else if(name.endsWith(".apk")){
			// Keys come back in insertion order, so the first key is the oldest entry; each bind
			// removes at most one entry, while new entries are added only when tasks finish.
			if(icon.size()>30){
				icon.remove(icon.keySet().iterator().next());
			}
			Drawable d = icon.get(new StringBuffer().append(file.getPath()).append(file.getTime()).toString());
			// On a miss a placeholder shows while LoadImageTask reads the icon; a row bound again
			// before its task finishes starts another task for the same key.
			if(d==null){
				img.setImageResource(R.drawable.fdw);
				new LoadImageTask(file.getPath(),file.getTime(),img).execute();
			}
			else{
				img.setImageDrawable(icon.get(new StringBuffer().append(file.getPath()).append(file.getTime()).toString()));
			}
		}
		else if(name.endsWith(".mp3")||name.endsWith(".ogg")||name.endsWith(".wav")){
			img.setImageResource(R.drawable.fdc);
		}
		else if(name.endsWith(".jpg")||name.endsWith(".jpeg")||name.endsWith(".png")){
			// Works the same way as the .apk branch, but uses the picture map and LoadJpgTask.
			if(image.size()>30){
				image.remove(image.keySet().iterator().next());
			}
			Bitmap b = image.get(new StringBuffer().append(file.getPath()).append(file.getTime()).toString());
			if(b==null){
				img.setImageResource(R.drawable.fdd);
				new LoadJpgTask(file.getPath(),file.getTime(),img).execute();
			}
			else{
				img.setImageBitmap(image.get(new StringBuffer().append(file.getPath()).append(file.getTime()).toString()));
			}
		}
		else if(name.endsWith(".txt")||name.endsWith(".log")){
			img.setImageResource(R.drawable.fcv);
		}
		else if(name.endsWith(".html")){
			img.setImageResource(R.drawable.fdp);
		}
		else if(name.endsWith(".zip")||name.endsWith(".7z")||name.endsWith(".rar")||name.endsWith(".gzip")||name.endsWith(".jar")){
			img.setImageResource(R.drawable.fcf);
		}
		else if(name.endsWith(".pdf")){
			img.setImageResource(R.drawable.fda);
		}
		else if(name.endsWith(".link")){
			img.setImageResource(R.drawable.fer);
		}
		else if(name.endsWith(".xml")){
			img.setImageResource(R.drawable.fdp);
		}
		else if(name.endsWith(".mp4")||name.endsWith(".rmvb")||name.endsWith(".avi")||name.endsWith(".mtv")||name.endsWith(".wmv")){
			img.setImageResource(R.drawable.fch);
		}
		else if(name.endsWith(".doc")||name.endsWith(".xls")||name.endsWith(".xmls")){
			img.setImageResource(R.drawable.fdq);
		}
		else{
			img.setImageResource(R.drawable.fdb);
		}
	}
	
	/**
	 * Decodes the whole picture file at full size with BitmapFactory.decodeFile. A null result,
	 * such as for an unreadable file, caches nothing, so the placeholder stays and the next bind
	 * tries again.
	 */
	private class LoadJpgTask extends AsyncTask<String, Integer, Bitmap>{
		private String path;
		private String time;
		private ImageView imageView;
		public LoadJpgTask(String path,String time,ImageView imageView){
			this.path = path;
			this.imageView = imageView;
			this.time = time;
		}
		
		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap b = null;
			try{
				b = BitmapFactory.decodeFile(path);
			}
			catch(Exception e){
				b = null;
			}
			return b;
		}
		
		@Override
		protected void onCancelled() {
			
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			// Runs on the main thread. The bitmap is cached even if the row has moved on, so it is
			// ready when the file scrolls back into view.
			if(result!=null){
				image.put(new StringBuffer().append(path).append(time).toString(), result);
				if(imageView.getTag()!=null&&imageView.getTag().equals(new StringBuffer().append(path).append(time).toString())){
					imageView.setImageBitmap(image.get(new StringBuffer().append(path).append(time).toString()));
				}
			}
		}
		
	}
	
	/**
	 * Reads an APK's launcher icon in the background through getApkIcon; any exception there
	 * yields null.
	 */
	private class LoadImageTask extends AsyncTask<String, Integer, Drawable> {
		private String path;
		private String time;
		private ImageView imageView;

		public LoadImageTask(String path,String time,ImageView imageView) {
			this.path = path;
			this.imageView = imageView;
			this.time = time;
		}

		@Override
		protected void onPreExecute() {
			
		}
		
		@Override
		protected Drawable doInBackground(String... params) {
			Drawable d = null;
			try{
				d = getApkIcon(path);
			}
			catch(Exception e){
				d = null;
			}
			return d;
		}
		
		@Override
		protected void onCancelled() {
		 
		}
		
		@Override
		protected void onPostExecute(Drawable result) {
			// A null icon is not cached, so later binds keep retrying that file.
			if (result != null) {
				try {
					icon.put(new StringBuffer().append(path).append(time).toString(), result);
					if(imageView.getTag()!=null&&imageView.getTag().equals(new StringBuffer().append(path).append(time).toString())){
						imageView.setImageDrawable(icon.get(new StringBuffer().append(path).append(time).toString()));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Reads the package info straight from the archive file using DsSetting.activity's
	 * PackageManager, and returns null when the file cannot be parsed as a package.
	 */
	public Drawable getApkIcon(String apkPath) {
        Drawable d = null;
        PackageManager pm = DsSetting.activity.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
        if (info != null) {
            ApplicationInfo appInfo = info.applicationInfo;
            // The archive is not installed, so pointing sourceDir and publicSourceDir at the file
            // lets loadIcon read the icon from the APK itself.
            appInfo.sourceDir = apkPath;
            appInfo.publicSourceDir = apkPath;
            // An OutOfMemoryError while loading the icon is swallowed and null is returned, so the
            // row keeps its placeholder.
            try {
                d = appInfo.loadIcon(pm);
            } catch (OutOfMemoryError e) {
                
            }
        }
        return d;
    }
	
	/**
	 * Empties both icon caches; rows bound afterwards start new load tasks.
	 */
	public void clearCache(){
		if(icon!=null){
			icon.clear();
		}
		if(image!=null){
			image.clear();
		}
	}
}
