/*
 * Provides LINQ-style helpers over arrays and lists. Each array overload wraps its input with
 * toList and delegates to the list version. A null input gives an empty list, or null from first
 * and last, instead of throwing. Results are new LinkedLists, except toList on a non-null array.
 */
package com.evsanex.weixinfake.billions.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class Linq{
	public static interface Select<OutType,InType>{
		OutType select(InType value);
	}

	public static interface Where<Type>{
		boolean where(Type value);
	}
	
	public static <Type> List<Type> toList(Type... records){
		// Arrays.asList gives a fixed-size view backed by the array, while null gives an empty,
		// growable LinkedList.
		return records != null ? Arrays.asList(records) : new LinkedList<Type>();
	}
	
	public static <OutType,InType> List<OutType> select(InType[] records,Select<OutType,InType> select){
		return select(toList(records),select);
	}
	public static <OutType,InType> List<OutType> select(List<InType> list,Select<OutType,InType> select){
		List<OutType> outList = new LinkedList<OutType>();
		if(list != null){
			for(InType value : list){
				outList.add(select.select(value));
			}
		}
		return outList;
	}
	
	public static <Type> List<Type> where(Type[] records,Where<Type> where){
		return where(toList(records),where);
	}
	public static <Type> List<Type> where(List<Type> list,Where<Type> where){
		List<Type> outList = new LinkedList<Type>();
		if(list != null){
			for(Type value : list){
				if(where.where(value)){
					outList.add(value);
				}
			}
		}
		return outList;
	}
	
	public static <Type> Type first(Type[] records){
		return first(toList(records));
	}
	/**
	 * Skips nulls, so [null, "a", "b"] gives "a"; an empty or all-null list gives null, just like
	 * a null list.
	 */
	public static <Type> Type first(List<Type> list){
		if(list != null){
			Iterator<Type> iterator = list.iterator();
			while(iterator.hasNext()){
				Type value = iterator.next();
				if(value != null){
					return value;
				}
			}
		}
		return null;
	}
	
	public static <Type> Type last(Type[] records){
		return last(toList(records));
	}
	public static <Type> Type last(List<Type> list){
		if(list != null){
			// Walks backwards with get(index), which costs linear time per call on a LinkedList.
			for(int index = list.size()-1;index>=0;index--){
				Type value = list.get(index);
				if(value != null){
					return value;
				}
			}
		}
		return null;
	}
	
	public static <Type> List<Type> takeBefore(Type[] records,Type stopRecord){
		return takeBefore(toList(records),stopRecord);
	}
	public static <Type> List<Type> takeBefore(List<Type> list,Type stopValue){
		List<Type> outList = new LinkedList<Type>();
		if(list != null){
			for(Type value : list){
				// Compares by identity, not equals; the stop value is excluded, and if it is
				// absent the whole list is copied.
				if(value == stopValue){
					break;
				}
				outList.add(value);
			}
		}
		return outList;
	}
	
	public static <Type> List<Type> takeAfter(Type[] records,Type startRecord){
		return takeAfter(toList(records),startRecord);
	}
	public static <Type> List<Type> takeAfter(List<Type> list,Type startValue){
		List<Type> outList = new LinkedList<Type>();
		boolean startTaking = false;
		if(list != null){
			for(Type value : list){
				if(!startTaking){
					// Only the first identical match starts taking and is itself excluded, so
					// [a,b,c] with b gives [c]; no match gives an empty list.
					if(value == startValue){
						startTaking = true;
					}
				}else{
					outList.add(value);
				}
			}
		}
		return outList;
	}
}
