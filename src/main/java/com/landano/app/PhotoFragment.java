/*
 * Shows the .jpg files found under a fixed folder on external storage as a grid, with a normal
 * mode and an edit mode. In normal mode, a tap opens the picture and a long press offers delete or
 * share. In edit mode, taps mark photos and the delete button removes every marked file after
 * confirmation. The photo list and the edit flag are static, and the adapter works on that same
 * list, so each change to the list is followed by notifyDataSetChanged. The root view is built
 * once and reused across view recreation, and the list is rescanned from disk whenever a started
 * activity returns.
 */
package com.landano.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.landano.app.adapter.PhotoAdapter;
import com.landano.app.bean.Photo;
import com.landano.app.util.PhotoComparatorByDate;
import com.landano.app.util.Util;
import com.landano.app.widget.CustomDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PhotoFragment extends BaseFragment {
	
	static PhotoFragment newInstance(String s){
		PhotoFragment newFragment = new PhotoFragment();
		
		Bundle bundle = new Bundle();
        bundle.putString("hello", s);
        newFragment.setArguments(bundle);
        
		return newFragment;
	}

	private final String FILES_PATH = "/WifiEvnotor/";
	private final int page_number = 15;//The number of images in each page
	private PhotoAdapter photoAdapter;
	private boolean loadfinish = true;//if we are in processing the other thing, then it is false;  otherwise, it is true 
	/**
	 * Static and handed to PhotoAdapter as-is, so removals here change what the grid shows once
	 * the adapter is notified.
	 */
	public static final List<Photo> list = new ArrayList<Photo>();
	/**
	 * editflag is static; a new layout starts in normal mode and sets it back.
	 */
	public static boolean editflag = false;//defalut status for navigation bar

	private GridView gridView;
	private ImageView ivDel;
	private ImageView recycle;
	private TextView tvAll;
	private TextView tvCancel;
	
	private boolean isAll = false; 
	private AlertDialog.Builder dialog;
	private CustomDialog pressFileDialog;
	
	/**
	 * Listeners and widget fields are bound only when this view is first inflated.
	 */
	private View view;//cached root view, reused when the view is created again
	
	private void setupDialog(){
        dialog = new AlertDialog.Builder(getActivity());
        dialog.setMessage(R.string.del_photos_msg);
        dialog.setPositiveButton(R.string.btn_yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	// Iterates over a copy, because removing from the list being iterated
                    	// would throw ConcurrentModificationException. A photo leaves the list
                    	// only when its file was really deleted.
                    	List<Photo> tmp = new ArrayList<Photo>();
    	        		tmp.addAll(list);
                    	 for(Photo p : tmp){
                    		 if(p.delstate){
                    			 File f = new File(p.filepath);
                    			if(f.delete()){
                    				list.remove(p);
                    			}
                    		}
                    	 }
        				photoAdapter.notifyDataSetChanged();
                        dialog.dismiss();
                    }
                });
        dialog.setNegativeButton(R.string.btn_no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	dialog.dismiss();
                    }
                });
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sendAppViewTracker("PhotoFragment");
		
	}
	
	@Override
	public void onStart() {
		DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay()
                .getMetrics(displaymetrics);

        // The measured display size is stored in Util's shared static fields for other code to
        // read.
        Util.SCREENHEIGHT = displaymetrics.heightPixels;
        Util.SCREENWIDTH = displaymetrics.widthPixels;
		super.onStart();
	}
	
	/**
	 * construct the string of path for the images 
	 * @return String path
	 */
	private String getPath(){
		// For example, a storage root of /storage/emulated/0 gives
		// /storage/emulated/0/WifiEvnotor/.
		String path = Environment.getExternalStorageDirectory().getAbsolutePath()
                + FILES_PATH;
		return path;
	}
	
	/**
	 * toggles the edit mode: shows the deletion buttons and hides the recycle button, or the reverse
	 * */
	private void chMod(){
		// Edit mode shows delete, select-all and cancel and hides the recycle button. Leaving it
		// restores the recycle button, and the grid is redrawn in both cases.
		editflag = !editflag;
        if(editflag){
         recycle.setVisibility(View.GONE);
        ivDel.setVisibility(View.VISIBLE);
         tvAll.setVisibility(View.VISIBLE);
         tvCancel.setVisibility(View.VISIBLE);
        }else{
        recycle.setVisibility(View.VISIBLE);
       ivDel.setVisibility(View.GONE);
        tvAll.setVisibility(View.GONE);
        tvCancel.setVisibility(View.GONE);
        }
        photoAdapter.notifyDataSetChanged();
	}
	
	public void cancel(View view){
		chMod();
	}
	
	public void del(View view){
		 dialog.show();
	}
	
	/**
	 * Alternates between marking and unmarking every photo: the first call marks all, the next
	 * clears all. isAll is not changed by single taps on items.
	 */
	public void all(View view){
		 for(Photo p : list){
			 if(isAll){
				 p.delstate = false;
			 }else{
			 p.delstate = true;
			 }
		 }
		 isAll = !isAll;
	     photoAdapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// A reused view may still be attached to its former container. A view can have only one
		// parent, so it is detached before being returned again.
		if(view != null){
			ViewGroup parent = (ViewGroup)view.getParent();
			if(parent != null){
				parent.removeView(view);
			}
		}else{
	        	view = inflater.inflate(R.layout.fragment_photo, container, false);//关联fragment_photo.xml
			// The static flag can outlive the view, so a newly built layout always starts in
			// normal mode.
			editflag = false;
			// Without mounted storage only the toast is shown; no widgets are bound and
			// photoAdapter stays null.
			if (Environment.getExternalStorageState()
					.equals(Environment.MEDIA_MOUNTED)) {
				gridView = (GridView) view.findViewById(R.id.gridView);// 获取图片展示容器
				recycle = (ImageView)view.findViewById(R.id.recycle);
				ivDel = (ImageView)view.findViewById(R.id.del);
				tvAll = (TextView)view.findViewById(R.id.all);
				tvCancel = (TextView)view.findViewById(R.id.cancel);
				
				list.clear();
				getPhotos(list, getPath(),".jpg");// 获取图片
				photoAdapter = new PhotoAdapter(getActivity(), list);
				gridView.setAdapter(photoAdapter);// 绑定图片展现器
				
				setupDialog();

				gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View itemView,
							int position, long id) {
						// In edit mode a tap toggles the mark. Otherwise the list position, not a
						// path, is sent under the "path" key.
						Photo p = list.get(position);
						if(editflag){
							p.delstate = !p.delstate;
							photoAdapter.notifyDataSetChanged();
						}
						else{
						Intent intent = new Intent(getActivity(), PicActivity.class);
						intent.putExtra("path", position);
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
						del(v);
						
					}
				});

				tvAll.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						all(v);
						
					}
				});

				tvCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						cancel(v);
						
					}
				});
				
				// The pressed file and index are kept in fields so the dialog's button handler can
				// reach them after this method has returned.
				gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					private File file;
					private int position;
					
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long id) {
						position = index;
						Photo p = list.get(index);
						String path = p.filepath;
						file = new File(path);
						String name = file.getName();
						
						pressFileDialog = CustomDialog.createpressFileDialog(PhotoFragment.this.getActivity(), name, 
								new View.OnClickListener(){

									@Override
									public void onClick(View v) {
										pressFileDialog.dismiss();
										switch(v.getId()){
										case R.id.file_delete:
											// The entry is removed by position whatever delete
											// returns.
											file.delete();
											list.remove(position);
											photoAdapter.notifyDataSetChanged();
												
											break;
										case R.id.file_share:
											Intent intent = new Intent(Intent.ACTION_SEND);
								            intent.setType("image/*");
								            Uri uri = Uri.fromFile(file);
								            intent.putExtra(Intent.EXTRA_STREAM, uri);
								            startActivity(Intent.createChooser(intent, getActivity().getTitle()));
								            
											break;
										default :
											break;
										}
										
									}
								
						});
						pressFileDialog.show();

						return true;
					}
					
				});
				
			}else{
				Toast.makeText(getActivity(), R.string.no_sdcard, 1000).show();
			}
		}
		
		return view;
	}
	
	// 获取image下的所有图片路径
		private void getPhotos(List<Photo> list, String path , String type) {
			File file = new File(path);
			if (file.isFile()) {
				if(file.getName().endsWith(type)){
					list.add(new Photo(path,false));
				}
			} else if (file.isDirectory()) {
				File[] paths = file.listFiles();
				// listFiles returns null when the folder cannot be read.
				if (paths == null)
					return;
				for(File p : paths){
					if(!p.getName().equals("temp"))
					getPhotos(list,p.getAbsolutePath(),type);
				}
			}
			
			// Runs at every level of the recursion; the last sort, in the outermost call, orders
			// the complete list.
			Collections.sort(list, new PhotoComparatorByDate());
		}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs after any started activity returns, whatever the request code or result, so the
		// grid matches the files on disk again.
		list.clear();
		getPhotos(list, getPath(),".jpg");// 获取图片
		photoAdapter.notifyDataSetChanged();
	}
	
}
