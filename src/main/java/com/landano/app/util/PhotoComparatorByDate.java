/*
 * Orders photos newest first by the timestamp in their file names, for use when sorting a list.
 */
package com.landano.app.util;

import com.landano.app.bean.Photo;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public class PhotoComparatorByDate  implements Comparator<Photo> {

	/**
	 * Reads the file name between the last "/" and the last "." as yyyy-MM-dd-HH-mm-ss. Newer
	 * files sort first.
	 */
	public int compare(Photo lhs,Photo rhs){
		int ret = 0;
		final SimpleDateFormat  sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		try{
			String lhstime=lhs.filepath.substring(lhs.filepath.lastIndexOf("/")+1, lhs.filepath.lastIndexOf("."));
			String rhstime=rhs.filepath.substring(rhs.filepath.lastIndexOf("/")+1, rhs.filepath.lastIndexOf("."));

			Date sDate = sdf.parse(lhstime)  ;
	        Date rDate = sdf.parse(rhstime);
	        // A positive difference means lhs is later, so it returns -1 and lhs sorts ahead.
	        long diff = sDate.getTime()-rDate.getTime();
	        if( diff > 0 ){
	            return -1;
	        }else if( diff < 0 ){
	            return 1;
	        }
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return ret;
	}
}
