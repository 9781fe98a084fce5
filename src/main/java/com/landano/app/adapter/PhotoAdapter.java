/*
 * Binds a list of Photo items to rows that show the cached image and, while PhotoFragment.editflag
 * is on, a state icon for marked photos. The constructor sorts the caller's list in place and
 * keeps that reference, so the caller must call notifyDataSetChanged after changing it.
 */
package com.landano.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.landano.app.PhotoFragment;
import com.landano.app.R;
import com.landano.app.bean.Photo;
import com.landano.app.util.PhotoComparatorByDate;
import com.landano.app.util.Util;

import java.util.Collections;
import java.util.List;

public class PhotoAdapter extends BaseAdapter {
	private List<Photo> p_list;
	private Context mContext;

	public PhotoAdapter(Context c, List<Photo> list) {
		this.mContext = c;
		this.p_list = list;
		Collections.sort(p_list, new PhotoComparatorByDate());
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
		// mContext must be an Activity, because it is cast here to get its inflater; a new row is
		// inflated on every call.
		View v = ((Activity) mContext).getLayoutInflater().inflate(R.layout.item_del_photo, null);

		ImageView img = (ImageView) v.findViewById(R.id.img);
		ImageView state = (ImageView) v.findViewById(R.id.state);

		Photo p = p_list.get(position);

		img.setImageBitmap(Util.getImgFromCache(p.filepath));
		if (PhotoFragment.editflag && p.delstate) {
			state.setVisibility(View.VISIBLE);
		}

		return v;
	}
}
