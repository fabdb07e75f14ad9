package com.lanrebex.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** a hashmap that can associate multiple values per key.
 * 
 *
 * @param <K> key class
 * @param <V> value class
 */
public class MultiMap<K,V> implements Serializable{
	private static final long serialVersionUID = -2470005590918308929L;
	private int upperCapacity;
	private static final float hashMapLoadFactor = 0.75f;
	
	private LinkedHashMap<K,List<V>> map;
	/** initialize map without starting capacity.
	 *  
	 */
	public MultiMap(){
		map = new LinkedHashMap<K, List<V>>();
	}
	/**
	 * initialize map with desired starting capacity.
	 *  
	 */
	public MultiMap(int initialCapacity){
		map = new LinkedHashMap<K, List<V>>(initialCapacity);
	}
	
		/**
		 * initialize map to have an upper limit; this will make it so that the least recently accessed key, value pair will be dropped when
		 * a new key, value pair is added and the number of key, value pairs currently in the map is above this limit.
		 * @param initialCapacity
		 * @param upperCapacity
		 */
		public MultiMap(int initialCapacity, int upperCapacity){
			this.upperCapacity = upperCapacity;
			int hashMapCapacity = (int) Math.ceil(upperCapacity/hashMapLoadFactor)+1;
			// The third argument true orders entries by access, so get and put move a key to the
			// end and the eldest entry is the least recently used.
			map = new LinkedHashMap<K, List<V>>(initialCapacity, hashMapLoadFactor, true){
				private static final long serialVersionUID = 1L;
				@Override
				protected boolean removeEldestEntry(Map.Entry<K,List<V>> eldest){
					// Called after each insertion; dropping one entry per put keeps size at
					// upperCapacity. Only this constructor sets a limit; maps from the other
					// constructors never evict.
					if(size() > upperCapacity){
						return true;
					}
					else return false;
				}
			};
		}

	public void clear(){
		map.clear();
	}
	/** put a whole list of values associated with a particular key
	 * 
	 * @param key
	 * @param values
	 */
	public void putAll(K key, List<V> values){
		if(values == null) return;
		else{
			if(map.containsKey(key)){
				map.get(key).addAll(values);
			}
			else{
				// The caller's list is stored as is, so later put and putAll calls add into that
				// list, and changes made to it show in the map.
				map.put(key, values);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	public void sort(K key){
		// The values must be mutually Comparable, otherwise Collections.sort throws
		// ClassCastException; the stored list is sorted in place.
		List values = get(key);
		if(values != null){
			Collections.sort(values);
		}
	}
	
	public void put(K key, V value){
		if(map.containsKey(key)){
			map.get(key).add(value);
		}
		else{
			List<V> values = new ArrayList<V>();
			values.add(value);
			map.put(key, values);
		}
	}
	
	public List<V> get(K key){
		return map.get(key);
	}
	
	public Set<Map.Entry<K,List<V>>> entrySet(){
		return map.entrySet();
	}
	
	/**
	 * used when you need to store 1 object per key, but still want the flexibility of the MultiMap data structure
	 * @param key
	 * @return
	 */
	public V getFirst(K key){
		List<V> results = map.get(key);
		if(results != null){
			// An empty list stored via putAll makes this throw IndexOutOfBoundsException instead
			// of returning null.
			return results.get(0);
		}
		else return null;
	}
	
	public Object getLast(K key){
		List<V> results = map.get(key);
		if(results != null){
			return results.get(results.size()-1);
		}
		else return null;
	}
	
	/**
	 * Concatenate all values into a big list of values, then return the list. It is possible for the big list to have two of the same
	 * values (from different keys)
	 * 
	 * @return
	 */
	public List<V> values(){
		List<V> values = new ArrayList<V>();
		Iterator<List<V>> iterator = map.values().iterator();
		
		while(iterator.hasNext()){
			List<V> currentList = iterator.next();
			values.addAll(currentList);
		}
		return values;
	}
	
	public Set<K> keySet(){
		return map.keySet();
	}
	
	public boolean containsKey(K key){
		return map.containsKey(key);
	}

	public List<V> remove(K key){
		return map.remove(key);
	}
	
	/**
	 * return all the values associated with the keys that match the param key when ignoring case sensitivity.
	 * @param key
	 * @return
	 */
	public  List<V> getIgnoreCase(K key){
		List<V> result = new ArrayList<V>();
		Iterator<Map.Entry<K,List<V>>> entries = map.entrySet().iterator();
		while(entries.hasNext()){
			Map.Entry<K,List<V>> currentEntry = entries.next();
			// Keys are compared by their toString text, so values from every matching key are
			// merged in map iteration order.
			if(key.toString().equalsIgnoreCase(currentEntry.getKey().toString())){
				List<V> targetValues = currentEntry.getValue();
				result.addAll(targetValues);
			}
		}
		return result;
	}

	public int size(){
		return map.size();
	}
	/**
	 * remove all keys that match the param key when ignoring case sensitivity
	 * @param key
	 */
	
	public void removeAllIgnoreCase(K key){
		removeAll(key, false);
	}
	void removeAll(K key, boolean caseSensitive){
		Iterator<K> keys = map.keySet().iterator();
		while(keys.hasNext()){
			K currentKey = keys.next();
			if((caseSensitive && (key.toString().equals(currentKey.toString()))) || ((!caseSensitive) && key.toString().equalsIgnoreCase(currentKey.toString()))){
				// Removing through the iterator avoids ConcurrentModificationException while
				// walking the key set.
				keys.remove();
			}
		}
	}

	/** print out the mutli map according to the format specified by user. Normal null representation is passed in as
	 * nullValue.
	 * @param nameValueDelimeter
	 * 				the name:value pair delimeter.
	 * @param pairsDelimeter
	 * 				the name, value pair delimeter
	 * @param trailingPairDelimeter
	 * 				if there is a trailing pairs delimeter
	 * @param nullValue
	 * 				replaces the existing string representation of null
	 * @return
	 * 			the specified string representation of the multimap.
		 */
	public String toString(String nameValueDelimeter, String pairsDelimeter, boolean trailingPairDelimeter, String nullValue){
		StringBuilder sb = new StringBuilder();
		List<K> keys = new ArrayList<K>(keySet());
		for(int i=0; i< keys.size(); i++){
			K currentKey = keys.get(i);
			List<V> currentList = map.get(currentKey);
			for(int j=0; j<currentList.size(); j++){
				V currentValue = currentList.get(j);
				String currentValueStr;
				if(currentValue != null) currentValueStr = currentValue.toString();
				else currentValueStr = nullValue ;
				// The pairs delimiter goes before every pair but the first; with the defaults,
				// a:[1,2], b:[3] gives "a:1\na:2\nb:3".
				if((i==0) && (j==0)){

				}
				else{
					sb.append(pairsDelimeter);
				}
				sb.append(currentKey+ nameValueDelimeter+ currentValueStr);
			}
		}
		if(trailingPairDelimeter){
			sb.append(pairsDelimeter);
		}
		return sb.toString();
	}
	
	public String toString(){
		return toString(":", "\n", false, "null");
	}
	
	
	static void main(String[] args) throws Exception{

	}
}
