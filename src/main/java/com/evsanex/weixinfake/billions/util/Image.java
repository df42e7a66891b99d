/*
 * Reads images from content URIs through a ContentResolver, either decoding bounds only or
 * decoding a down-sampled bitmap. A caller can combine size with sampleSize to choose the
 * inSampleSize to pass to bitmap. Every bitmap call registers its result in Management's static
 * list of weak references, so totalSize can add up the memory of bitmaps that are still alive.
 * Failures to open a stream give null rather than an exception.
 */
package com.evsanex.weixinfake.billions.util;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Point;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

public class Image {
	/**
	 * Returns null when the URI cannot be opened, and both public loaders test for that.
	 */
	private static InputStream open(Uri uri,ContentResolver contentResolver){
        InputStream inputStream = null;
        try {
        	inputStream = contentResolver.openInputStream(uri);
		} catch (FileNotFoundException e) {
		}
        return inputStream;
	}
	
	/**
	 * True only when close succeeds; size discards its measurement otherwise.
	 */
	private static boolean close(InputStream inputStream){
        try {
            inputStream.close();
            return true;
        }catch(IOException e){
        	e.printStackTrace();
        }
        return false;
	}
	
	public static Point size(Uri uri,ContentResolver contentResolver){
		Point size = null;

        InputStream inputStream = open(uri,contentResolver);
        if(inputStream != null){
            Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream,null,o);
            if(close(inputStream)){
                // A failed bounds decode leaves outWidth and outHeight at -1, so it gives null,
                // and 1-pixel sides are also rejected.
                if(o.outWidth > 1 && o.outHeight > 1){
                    size = new Point(o.outWidth,o.outHeight);
                }
	        }
	    }
	
	    return size;
	}

	public static Bitmap bitmap(Uri uri,ContentResolver contentResolver,int sampleSize){
		Bitmap bitmap = null;

        Options o = new BitmapFactory.Options();
        o.inSampleSize = sampleSize;
            
        InputStream inputStream = open(uri,contentResolver);
	    if(inputStream != null){
            bitmap = BitmapFactory.decodeStream(inputStream, null, o);
            // A null from a failed decode is registered too; refresh later drops it because its
            // reference yields null.
            Image.Management.add(bitmap);
	        close(inputStream);
	    }
		
	    return bitmap;
	}
	

	/**
	 * Takes the larger of a per-side ratio and a pixel-count ratio. For source 4000x3000, limit
	 * 1000x1000 and numPixels 1000000, sample is floor(min(4,3)) = 3 and pixelSample is
	 * ceil(12000000/1000000) = 12, so the result is 12.
	 */
	public static int sampleSize(Point source,Point limit,int numPixels){
		int sample = Math.max(
			1,(int)Math.floor(Math.min(
				(float)source.x / limit.x,
				(float)source.y / limit.y)));
		int pixelSample = (int)Math.ceil((float)(source.x * source.y) / numPixels) ;
		return Math.max(sample, pixelSample);
	}

    public static class Management{
        private static List<WeakReference<Bitmap>> bitmapReferences = new LinkedList<WeakReference<Bitmap>>();

        public static long totalSize(){
            refresh();

            long size = 0;
            for(WeakReference<Bitmap> reference : bitmapReferences){
                Bitmap bitmap = reference.get();
                if(bitmap != null){
                    // Row bytes times height gives the byte size of the bitmap's pixel buffer.
                    size += (bitmap.getRowBytes() * bitmap.getHeight());
                }
            }
            return size;
        }

        private static void refresh(){
            {
                List<WeakReference<Bitmap>> staleReferences = new LinkedList<WeakReference<Bitmap>>();
                for(WeakReference<Bitmap> reference : bitmapReferences){
                    Bitmap bitmap = reference.get();
                    if(bitmap == null || bitmap.isRecycled()){
                        staleReferences.add(reference);
                    }
                }

                // Removal happens in a second pass, because removing inside the for-each above
                // would throw ConcurrentModificationException.
                for(WeakReference<Bitmap> reference : staleReferences){
                    bitmapReferences.remove(reference);
                }
            }
        }

        public static Bitmap add(Bitmap bitmap){
            bitmapReferences.add(new WeakReference<Bitmap>(bitmap));
            return bitmap;
        }
    }
}
