/*
 * Null and emptiness checks that the auth code uses to validate config values.
 */
package com.renletro.auth;

import java.util.Collection;
import java.util.Map;

public abstract class ValueUtil {
	public ValueUtil() {
	}
	
	public static Integer indexOfFirstNonEmpty(Object ... params) {
		if(isEmpty2(params)) {
			return 0;
		}
		
		for(int i = 0; i < params.length; i++) {
			if(!isEmpty2(params[i])) {
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * True for null, empty text, an empty collection or map, or an Object[] whose every element is
	 * itself empty, e.g. {null, ""}. Other types, including primitive arrays, count as non-empty,
	 * and any exception counts as empty.
	 */
	public static boolean isEmpty2(Object obj) {
		if(obj == null) {
			return true;
		} else {
			try {
				if(obj instanceof CharSequence) {
					return ((CharSequence)obj).length() == 0;
				} else if(obj instanceof Collection) {
					return ((Collection)obj).isEmpty();
				} else if(obj instanceof Map) {
					return ((Map)obj).isEmpty();
				} else if(obj instanceof Object[]) {
					Object[] object = (Object[])obj;
					if(object.length == 0) {
						return true;
					} else {
						for(int i = 0;i < object.length;i ++) {
							if(!isEmpty2(object[i])) return false;
						}
						return true;
					}
				}
			} catch (Exception e) {
				return true;
			}
			return false;
		}
	}
	
	
}
