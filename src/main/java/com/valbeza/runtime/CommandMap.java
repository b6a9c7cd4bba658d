package com.valbeza.runtime;

import com.valbeza.io.Log;

import java.util.HashMap;
import java.util.Map;

/**
 *  Static map from command keys to values,
 *  logging every lookup and update.
 */
public class CommandMap {

	private static Log log;
	/**
	 * A plain HashMap with no locking, so concurrent put and get are not safe. Null keys and
	 * values are accepted.
	 */
	private static Map commandMap;


	static {
		log = new Log("commandmap");
		commandMap = new HashMap();
		}


	/**
	 *  @return the value corresponding to the given the key,
	 *  else returns null if no mapping exists.
	 */
	public static String get(String key) {
		String value = (String) commandMap.get(key);
		// Every lookup is logged with its value, including misses, which log as "null".
		log.write("get() " +
			      "key: " + key +
			      ", value: " + value);
		return value;
		}


	/**
	 *  Associates the specified value with the specified key
	 *  in this map. If the map previously contained a mapping
	 *  for this key, the old value is replaced.
	 */
	public static void put(String key, String value) {
		log.write("put() " +
			      "key: " + key +
			      ", value: " + value);
		commandMap.put(key, value);
		}

	}
