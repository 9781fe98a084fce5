/*
 * Finds every file ending in ".MP4" under a fixed folder on external storage and shows them in a
 * list sorted with VideoComparatorByDate. Users can play, share or delete the videos. In normal
 * mode, a tap opens CustomVideoPlayActivity and a long press opens a delete/share dialog. In edit
 * mode, a tap flips a video's delete mark, "all" marks or clears every video, and the delete
 * button asks before removing every marked file. The list field is one object shared by the
 * adapter, the listeners and the rescan that runs when the player returns. The static editflag
 * decides how taps act and whether rows show their mark.
 */
package com.landano.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.landano.app.bean.Video;
import com.landano.app.util.Util;
import com.landano.app.util.VideoComparatorByDate;
import com.landano.app.widget.CustomDialog;

import java.io.File;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VideoFragment extends BaseFragment {
	/**
	 * Static, so every instance shares it; chMod flips it, item clicks and MyAdapter.getView read
	 * it, and onCreateView resets it for each newly inflated layout.
	 */
	public static boolean editflag = false;

	private ListView lvFiles;
	/**
	 * MyAdapter keeps this same object, so changing it in place and then calling
	 * notifyDataSetChanged refreshes the rows; replacing the reference would not.
	 */
	private List<Video> list = new ArrayList<Video>();
	private MyAdapter filesAdapter;
	private View footer;
	private View view;
	private final String FILES_PATH = "/WifiEvnotor/";
	private AlertDialog.Builder dialog;
	private ImageView recycle, ivDel;
	private TextView tvAll, tvCancel;
	private final int page_number = 12;
	private CustomDialog pressFileDialog;

	/**
	 * Builds the confirmation dialog once; del only shows it, so this must run before the delete
	 * button can be pressed.
	 */
	private void setupDialog() {
		dialog = new AlertDialog.Builder(getActivity());

		dialog.setMessage(R.string.del_videos_msg);

		dialog.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 以下是批量删除的代码
				List<Video> tmp = new ArrayList<Video>();
				// Looping over a copy lets entries be removed from list during the loop without a
				// ConcurrentModificationException.
				tmp.addAll(list);
				for (Video p : tmp)
					if (p.delstate) {
						File f = new File(p.filepath);
						// An entry leaves the list only when its file was actually deleted, so a
						// file that could not be removed stays listed and still marked.
						if (f.delete())
							list.remove(p);
					}
				filesAdapter.notifyDataSetChanged();
				dialog.dismiss();
			}
		});

		dialog.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Switches between normal and edit mode and swaps the toolbar controls; delete marks are not
	 * cleared on leaving edit mode, but rows hide them because getView also needs editflag.
	 */
	private void chMod() {
		editflag = !editflag;

		if (editflag) {
			recycle.setVisibility(View.GONE);
			ivDel.setVisibility(View.VISIBLE);
			tvAll.setVisibility(View.VISIBLE);
			tvCancel.setVisibility(View.VISIBLE);
		} else {
			recycle.setVisibility(View.VISIBLE);
			ivDel.setVisibility(View.GONE);
			tvAll.setVisibility(View.GONE);
			tvCancel.setVisibility(View.GONE);
		}
		filesAdapter.notifyDataSetChanged();
	}

	public void cancel(View view) {
		chMod();
	}

	public void del(View view) {
		dialog.show();
	}

	private boolean isAll = false;

	/**
	 * isAll records only what the previous call did, not the real marks, so marking rows one by
	 * one does not change what the next call does.
	 */
	public void all(View view) {

		for (Video p : list)
			if (isAll)
				p.delstate = false;
			else
				p.delstate = true;
		// The first call marks every video and the next call clears them all.
		isAll = !isAll;
		filesAdapter.notifyDataSetChanged();
	}

	static VideoFragment newInstance(String string) {
		VideoFragment newFragment = new VideoFragment();
		Bundle bundle = new Bundle();
		// The given string is stored in the fragment arguments under the key "hello".
		bundle.putString("hello", string);
		newFragment.setArguments(bundle);
		return newFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sendAppViewTracker("VideoFragment");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Rescans in place after any activity result, whatever the request code, so the adapter
		// keeps its reference; the sort is repeated because MyAdapter sorts only in its
		// constructor.
		list.clear();
		List<Video> l = new ArrayList<Video>();
		getVideos(l, getPath(), ".MP4");
		list.addAll(l);
		Collections.sort(list, new VideoComparatorByDate());
		filesAdapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reuses the layout built earlier; it is detached first because a view can have only one
		// parent, and the container will add it again.
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null)
				parent.removeView(view);
			return view;
		}

		view = inflater.inflate(R.layout.fragment_video, container, false);
		// A new layout shows the normal-mode controls.
		editflag = false;

		String ext = Environment.getExternalStorageState();
		// When storage is not mounted, the bare layout is returned with no list contents, controls
		// or listeners set up.
		if (ext.equals(Environment.MEDIA_MOUNTED)) {
			lvFiles = (ListView) view.findViewById(R.id.listFiles1);
			recycle = (ImageView) view.findViewById(R.id.recycle);
			ivDel = (ImageView) view.findViewById(R.id.del);
			tvAll = (TextView) view.findViewById(R.id.all);
			tvCancel = (TextView) view.findViewById(R.id.cancel);

			getVideos(list, getPath(), ".MP4");

			setupDialog();

			// 加入Footer
			footer = getActivity().getLayoutInflater().inflate(R.layout.footer, null);

			filesAdapter = new MyAdapter(list);
			// Adding a footer before setAdapter and removing it afterwards makes the ListView wrap
			// the adapter, which older Android versions need before footers can be added later.
			lvFiles.addFooterView(footer);
			lvFiles.setAdapter(filesAdapter);
			lvFiles.removeFooterView(footer);

			lvFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// position indexes list directly, which holds because the footer was removed
					// and the list has no header.
					Video p = list.get(position);
					if (editflag) {
						p.delstate = !p.delstate;
						filesAdapter.notifyDataSetChanged();
					} else {
						String path = list.get(position).filepath;
						Intent intent = new Intent(getActivity(), CustomVideoPlayActivity.class);
						intent.putExtra("path", path);
						// The extra named "title" carries the video's delete-mark boolean, not its
						// title string.
						intent.putExtra("title", list.get(position).delstate);
						startActivityForResult(intent, 1);
					}
				}
			});

			recycle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					chMod();
				}
			});

			ivDel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					VideoFragment.this.del(v);
				}
			});

			tvAll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					VideoFragment.this.all(v);
				}
			});

			tvCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					VideoFragment.this.cancel(v);
				}
			});

			lvFiles.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
					// Final copies let the dialog's click listener act on the row that was
					// long-pressed.
					final int position = i;
					final String path = list.get(i).filepath;
					final File file = new File(path);
					String name = file.getName();
					pressFileDialog = CustomDialog.createpressFileDialog(getActivity(), name,
							new android.view.View.OnClickListener() {
								@Override
								public void onClick(View v) {
									pressFileDialog.dismiss();
									switch (v.getId()) {
									case R.id.file_delete:
										file.delete();
										list.remove(position);
										filesAdapter.notifyDataSetChanged();
										break;

									case R.id.file_share:
										Intent intent = new Intent(Intent.ACTION_SEND);
										intent.setType("video/*");
										Uri uri = Uri.fromFile(file);
										intent.putExtra(Intent.EXTRA_STREAM, uri);
										// 设置分享列表的标题，并且每次都显示分享列表
										startActivity(Intent.createChooser(intent, getActivity().getTitle()));
										break;
									}
								}
							});
					pressFileDialog.show();
					// Returning true consumes the long press, so the item click listener does not
					// also fire.
					return true;
				}
			});
		}
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Walks path depth-first and appends each file whose name ends with type; the check is
	 * case-sensitive, so "a.mp4" is skipped. Directories named "temp" or "audio" are skipped at
	 * any depth. An unreadable directory, where listFiles gives null, adds nothing. For example,
	 * ".../WifiEvnotor/cam1/a.MP4" becomes a Video titled "From:cam1" with its last-modified date
	 * as info.
	 */
	private void getVideos(List<Video> list, String path, String type) {
		File file = new File(path);
		if (file.isFile()) // recursion exit point.
		{
			if (file.getName().endsWith(type)) {
				list.add(new Video(path, "From:" + file.getParentFile().getName(),
						Util.dateFormat(new Date(file.lastModified()))));
			}
		} else if (file.isDirectory()) {
			File[] paths = file.listFiles(); // list folder.
			if (paths == null)
				return;

			for (File p : paths) // iterate list.
			{
				if (p.getName().equals("temp") || p.getName().equals("audio"))
					continue;
				getVideos(list, p.getAbsolutePath(), type);
			}
		}
	}

	/**
	 * For example, "/storage/emulated/0" becomes "/storage/emulated/0/WifiEvnotor/".
	 */
	private String getPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + FILES_PATH;
	}

	// 数据适配器
	private class MyAdapter extends BaseAdapter {
		/**
		 * Sorts the caller's list in place and keeps that reference, so the fragment's later edits
		 * to list show up after notifyDataSetChanged.
		 */
		private List<Video> p_list;

		public MyAdapter(List<Video> list) {
			Collections.sort(list, new VideoComparatorByDate());
			p_list = list;
		}

		@Override
		public int getCount() {
			return p_list.size();
		}

		@Override
		public Object getItem(int position) {
			return p_list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// A fresh row is inflated on every call and the recycled view is ignored, so no mark
			// visibility carries over from another row.
			View v = getActivity().getLayoutInflater().inflate(R.layout.item_del_video, null);

			ImageView img = (ImageView) v.findViewById(R.id.video_img);
			TextView title = (TextView) v.findViewById(R.id.title);
			TextView info = (TextView) v.findViewById(R.id.info);

			ImageView state = (ImageView) v.findViewById(R.id.state);

			Video p = p_list.get(position);

			img.setImageBitmap(Util.getImgFromAviCache(p.filepath));

			title.setText(p.title);
			info.setText(p.info);

			// The mark shows only while editing, so marks left over after leaving edit mode stay
			// hidden.
			if (editflag && p.delstate) {
				state.setVisibility(View.VISIBLE);
			}

			return v;
		}
	}
}
