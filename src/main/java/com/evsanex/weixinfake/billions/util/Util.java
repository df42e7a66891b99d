/*
 * Holds static helpers for calendar conversion, local day numbering, clamping, shared-preference
 * writes, whole-file reads and writes, Java serialization to and from byte arrays, cyclic
 * successor lookup, and suffix removal and joining of strings. The I/O helpers print the stack
 * trace and return null or false instead of throwing.
 */
package com.evsanex.weixinfake.billions.util;

import android.app.Activity;
import android.content.SharedPreferences.Editor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Util {
	public static Calendar calendar(Date date){
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar;
	}
	public static Calendar calendar(long timer){
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timer);
		return calendar;
	}
	// Whole days, counted after removing the local time of day
	public static long dateValue(Calendar calendar){
		final long DAY_MILLISECOND = 24 * 60 * 60 * 1000;
		// Subtracting the local hour, minute and second leaves that day's local midnight plus the
		// millisecond field. For 10:30:15 the subtraction is (10*60+30)*60+15 = 37815 seconds, or
		// 37,815,000 ms.
		return (calendar.getTimeInMillis() -
				((       (calendar.get(Calendar.HOUR_OF_DAY) * 60
				        + calendar.get(Calendar.MINUTE)) * 60
				        + calendar.get(Calendar.SECOND))* 1000)
				) / DAY_MILLISECOND;
	}
	
	/**
	 * The bounds may come in either order: range(1,70,59) gives 59, and range(10,5,1) gives
	 * min(10, max(5,1)) = 5.
	 */
	public static int range(int min,int source,int max){
		return min < max ? Math.min(max, Math.max(source, min)) : Math.min(min, Math.max(source, max));
	}

	public static float range(float min,float source,float max){
		return min < max ? Math.min(max, Math.max(source, min)) : Math.min(min, Math.max(source, max));
	}
	
	public static class SharedPreferences{
		private final Activity activity;
		private final String name;
		
		public SharedPreferences(Activity activity,String name) {
			this.activity = activity;
			this.name = name;
		}
		
		public void putString(String key,String value){
			// Each put opens the named preferences again, and commit writes synchronously before
			// returning.
			android.content.SharedPreferences preferences = activity.getSharedPreferences(name, Activity.MODE_PRIVATE);
			Editor editor = preferences.edit();
			editor.putString(key, value);
			editor.commit();
		}
		
		public void putBoolean(String key,boolean value){
			android.content.SharedPreferences preferences = activity.getSharedPreferences(name, Activity.MODE_PRIVATE);
			Editor editor = preferences.edit();
			editor.putBoolean(key, value);
			editor.commit();
		}
	}
	
	public static class WholeFile{		
		public static byte[] read(File f){
	    	// The buffer is sized from the file length, and a file that cannot be opened gives
	    	// null.
	    	int size = (int)f.length();
	    	byte bytes[] = new byte[size];
	    	try {
				FileInputStream fin = new FileInputStream(f);
				try {
					fin.read(bytes);
				} catch (IOException e) {
					e.printStackTrace();
					bytes = null;
				} finally {
					try {
						fin.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				bytes = null;
			}
	    	return bytes;
		}
		
		public static boolean write(File f,byte[] bytes){
			boolean result = false;
            FileOutputStream fos;
			try {
				fos = new FileOutputStream(f);
				// result becomes true once the file is open and falls back to false if write or
				// close fails; a file that cannot be opened leaves it false.
				result = true;
				try {
					fos.write(bytes);
				} catch (IOException e) {
					e.printStackTrace();
					result = false;
				}
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
					result = false;
				}
            }   catch(FileNotFoundException e){
				e.printStackTrace();
			}
            return result;
		}
	}
	
	public static byte[] serialize(Serializable data){
		byte[] bytes = null;
        ByteArrayOutputStream b=new ByteArrayOutputStream();
        try {
        	ObjectOutputStream o=new ObjectOutputStream(b);
			try{
				o.writeObject(data);
				// bytes is set only after writeObject succeeds, so any failure returns null.
				bytes = b.toByteArray();
			}catch (IOException e) {
				e.printStackTrace();
			} finally{
				o.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			try {
				b.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
        return bytes;
	}
	
	public static Serializable deSerialize(byte[] bytes){
		Serializable data = null;
		ByteArrayInputStream b=new ByteArrayInputStream(bytes);
        try {
        	ObjectInputStream oi=null;
			try{
				oi=new ObjectInputStream(b);
		        try {
					Object o=oi.readObject();
			        if(o instanceof Serializable){
			        	data = (Serializable)o;
			        }
				} catch (IOException e) {
					e.printStackTrace();
				} finally{
					oi.close();
				} 
			} catch(Exception e) {
				e.printStackTrace();
			}
		} finally{
			try {
				b.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
        return data;
	}
	
	public static <Type> Type next(Type[] records,Type curr){
		Type next = null;
		if(records != null && records.length > 0){
			List<Type> list = Arrays.asList(records);
			// indexOf uses equals and gives -1 for a missing curr, so the result is records[0].
			// For [A,B,C], C wraps around to A.
			int index = list.indexOf(curr);
			next = records[(index+1) % records.length];
		}
		return next;
	}
	
	public static String removeEnd(String string,String suffix){
		String value = null;
		if(string != null){
			value = string;
			if(suffix != null && string.endsWith(suffix)){
				// removeEnd("photo.jpg", ".jpg") gives "photo"; a null or non-matching suffix
				// returns the string unchanged.
				value = value.substring(0, value.length()-suffix.length());
			}
		}
		return value;
	}
	
	/**
	 * join("/", "a", "b", "c") gives "a/b/c". Null elements are appended as "null", an empty array
	 * gives "", and a null array gives null.
	 */
	public static String join(String splitter,String... parts){
		String value = null;
		if(parts != null){
			value = "";
	    	boolean start = false;
	    	for(String path : parts){
	    		if(start){
	    			value += splitter;
	    		}else{
	    			start = true;
	    		}
	    		value += path;
	    	}
		}
		return value;
	}
}
