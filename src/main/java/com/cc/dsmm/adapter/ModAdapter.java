/*
 * Lists CMod entries in a RecyclerView with two kinds of row: tag rows that show only a type
 * title, and mod rows with a name, preview image, check box, install-state mark, size and a label.
 * getItemViewType picks the kind from getIsTag, and onCreateViewHolder and onBindViewHolder follow
 * that choice. Previews come from the first picture entry inside each mod's archive; an AsyncTask
 * reads them and they are cached in a map keyed by path. The path is also the ImageView tag, so a
 * late result only lands on a row still showing that mod.
 */
package com.cc.dsmm.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cc.dsmm.R;
import com.cc.dsmm.entity.CMod;
import com.cc.dsmm.listener.OnModItemClickListener;
import com.cc.dsmm.utils.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class ModAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private Context mContext;
	private List<CMod> data;
	private List<CMod> tag;
	/**
	 * A plain HashMap keyed by path alone, so a changed archive at the same path keeps its old
	 * preview until clearCache.
	 */
	private Map<String, Bitmap> map;
	private static final int MOD = 0;
	private static final int TAG = 1;
	private OnModItemClickListener onModItemClickListener;
	/**
	 * Keeps only the most recently started task; earlier tasks keep running on their own.
	 */
	private LoadImageTask mTasks;

	public ModAdapter(Context context) {
		this.mContext = context;
		map = new HashMap<String, Bitmap>();
		data = new ArrayList<CMod>();
		tag = new ArrayList<CMod>();
	}

	public void setOnModItemClickListener(
			OnModItemClickListener onModItemClickListener) {
		this.onModItemClickListener = onModItemClickListener;
	}

	public void setTag(List<CMod> tag) {
		this.tag = tag;
	}

	/**
	 * Calls no notify method; the caller has to refresh the list after replacing it.
	 */
	public void setData(List<CMod> data) {
		this.data = data;
	}

	/**
	 * With an empty list it falls back to the default type, which is 0 and so equals MOD.
	 */
	@Override
	public int getItemViewType(int position) {
		if (data != null && data.size() > 0) {
			CMod cmod = data.get(position);
			if (!cmod.getIsTag()) {
				return MOD;
			} else if (cmod.getIsTag()) {
				return TAG;
			}
		}

		return super.getItemViewType(position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		View v = null;
		RecyclerView.ViewHolder holder = null;
		// With no data no row is built, and a null holder is returned.
		if (data.size() < 1) {
			return holder;
		}
		if (viewType == MOD) {
			v = LayoutInflater.from(mContext).inflate(
					R.layout.install_mod_fragment_item, parent, false);
			holder = new ModViewHolder(v);
		} else if (viewType == TAG) {
			v = LayoutInflater.from(mContext).inflate(
					R.layout.install_mod_fragment_tag, parent, false);
			holder = new TagViewHolder(v);
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof ModViewHolder) {
			final ModViewHolder modHolder = (ModViewHolder) holder;
			final CMod mod = data.get(position);
			modHolder.title.setText(mod.getName());

			// A dismissed mod stays in the list but is shrunk to 1 pixel and hidden, so positions
			// still match the data. The else branch restores the size because a recycled row may
			// still be collapsed.
			if (mod.isDismiss()) {
				ViewGroup.LayoutParams params = modHolder.rootView.getLayoutParams();
				params.height = 1;
				modHolder.rootView.setLayoutParams(params);
				modHolder.rootView.setVisibility(View.GONE);
			} else {
				ViewGroup.LayoutParams params = modHolder.rootView.getLayoutParams();
				params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
				modHolder.rootView.setLayoutParams(params);
				modHolder.rootView.setVisibility(View.VISIBLE);
			}

			modHolder.root.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onModItemClickListener.onItemClick(mod, modHolder.check);
				}
			});
			modHolder.root.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					onModItemClickListener.onLongItemClick(mod);
					return true;
				}
			});

			// Above thirty previews one cached entry is dropped.
			if (map.size() > 30) {
				// The HashMap has no fixed order, so the entry removed is whichever key it yields
				// first, not necessarily the oldest.
				map.remove(map.keySet().iterator().next());
			}
			// The tag is set before the task starts so its onPostExecute can check that this row
			// still shows the same path.
			modHolder.image.setTag(mod.getPath());
			Bitmap b = map.get(mod.getPath());

			if (b == null) {
				mTasks = new LoadImageTask(mod.getPath(), modHolder.image);
				mTasks.execute();
			} else {
				modHolder.image.setImageBitmap(map.get(mod.getPath()));
			}

			// The check box only shows mod.getCheck(); its click just reports the CMod to the
			// listener, which has to update the state and refresh.
			modHolder.check.setChecked(mod.getCheck());
			modHolder.check.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onModItemClickListener.onCheckBoxClick(mod);
				}
			});

			if (mod.getState()) {
				modHolder.state.setVisibility(View.VISIBLE);
				modHolder.state.setBackgroundResource(R.drawable.install);
			} else {
				modHolder.state.setVisibility(View.GONE);
			}

			// Directories get an empty size and an empty label. Files show their size plus a label
			// chosen by getRog_or_sw: "s", "r", or the general label for any other value.
			File file = new File(mod.getPath());
			if (file.isDirectory()) {
				modHolder.size.setText("");
				modHolder.color.setText("");
			} else {
				String finalSize = FileUtils.getFileSize(mod.getSize());
				modHolder.size.setText(finalSize);
				if (mod.getRog_or_sw().equals("s")) {
					modHolder.color.setText("海难");
					modHolder.color.setTextColor(Color.CYAN);
				} else if (mod.getRog_or_sw().equals("r")) {
					modHolder.color.setText("巨人国");
					modHolder.color.setTextColor(Color.MAGENTA);
				} else {
					modHolder.color.setText("通用");
					modHolder.color.setTextColor(Color.GRAY);
				}
			}
		} else if (holder instanceof TagViewHolder) {
			TagViewHolder tagHolder = (TagViewHolder) holder;
			tagHolder.title.setText(data.get(position).getType());
		}
	}

	@Override
	public int getItemCount() {
		return data.size();
	}

	public class ModViewHolder extends RecyclerView.ViewHolder {
		View rootView;
		RelativeLayout root;
		ImageView image;
		ImageView state;
		TextView title;
		CheckBox check;
		TextView size;
		TextView color;

		public ModViewHolder(View rootView) {
			super(rootView);
			this.rootView = rootView;
			root = (RelativeLayout) rootView
					.findViewById(R.id.install_mod_fragment_root_view);
			image = (ImageView) rootView.findViewById(R.id.install_mods_item_image);
			state = (ImageView) rootView.findViewById(R.id.install_mods_item_state);
			title = (TextView) rootView.findViewById(R.id.install_mods_item_title);
			check = (CheckBox) rootView.findViewById(R.id.install_mods_item_check);
			size = (TextView) rootView.findViewById(R.id.install_mods_item_size);
			color = (TextView) rootView.findViewById(R.id.install_mods_item_color);
		}
	}

	public class TagViewHolder extends RecyclerView.ViewHolder {
		TextView title;

		public TagViewHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.install_mods_item_tag_title);
		}

	}

	/**
	 * Loads a mod's preview from its archive. The placeholder is set first on the main thread, the
	 * archive is read in the background, and the result is cached and shown on the main thread.
	 */
	private class LoadImageTask extends AsyncTask<String, Integer, Bitmap> {
		private String path;
		private ImageView imageView;

		public LoadImageTask(String path, ImageView imageView) {
			this.path = path;
			this.imageView = imageView;
		}

		/**
		 * Directories get the directory drawable and files get the archive drawable until a
		 * preview arrives.
		 */
		@Override
		protected void onPreExecute() {
			File file = new File(path);
			if (file.isDirectory()) {
				imageView.setImageResource(R.drawable.fdr);
			} else {
				imageView.setImageResource(R.drawable.fcf);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

		}

		/**
		 * Walks the archive entries in their stored order and checks for cancellation before each
		 * one, so a cancelled task stops without reading the rest.
		 */
		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap b = null;
			ZipFile zipFile = null;
			try {
				zipFile = new ZipFile(path);

				Enumeration<ZipEntry> enumeration = zipFile
						.getEntries();
				// The first image entry in the archive serves as the preview
				while (enumeration.hasMoreElements()) {
					if (isCancelled()) {
						return null;
					}
					ZipEntry zipEntry = enumeration.nextElement();
					if (zipEntry.isDirectory()) {

					} else {
						// The suffix match is case-sensitive, so an entry such as "preview.PNG" is
						// skipped.
						if (zipEntry.getName().endsWith(".png")||zipEntry.getName().endsWith(".jpeg")||zipEntry.getName().endsWith(".jpg")) {
							InputStream in = zipFile.getInputStream(zipEntry);
							b = BitmapFactory.decodeStream(in);
							in.close();
							// Returning here still runs the finally block, so the archive is
							// closed.
							return b;
						}
					}
				}
			} catch (Exception e) {
				b = null;
			} finally {
				ZipFile.closeQuietly(zipFile);
			}
			return b;
		}

		@Override
		protected void onCancelled() {

		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// A null result is not cached, so the next bind of that mod tries again.
			if (result != null) {
				try {
					map.put(path, result);
					if(imageView.getTag()!=null&&imageView.getTag().equals(path)){
						imageView.setImageBitmap(map.get(path));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Empties the preview cache; rows bound afterwards read their archives again.
	 */
	public void clearCache(){
		if(map!=null){
			map.clear();
		}
	}
}
