/*
 * Runs Lua source or precompiled chunks in a fresh LuaState and returns the table left in the
 * global "data". It also converts such tables: numeric keys become Vector indices, and whole
 * tables serialize back to Lua constructor text. All table reads go through ParsedResponse.get and
 * nextKey.
 */
package com.midario.framework;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

import lua.runtime.core.compiler.parser.LuaTextLoader;
import lua.runtime.core.vm.LuaBinaryLoader;
import lua.runtime.core.vm.LuaChunk;
import lua.runtime.core.vm.LuaState;
import lua.runtime.core.vm.ParsedResponse;

public class LuaTableHelper {

	/**
	 * Returns null when loading throws IOException.
	 */
	private static LuaChunk readLuaChunk(byte[] code, boolean isBin, LuaState luaState, String name) {
		
		LuaChunk chunk = null;
		try {
			if (isBin)
				chunk = LuaBinaryLoader.load(new ByteArrayInputStream(code), luaState.getEnvironment());
			else
				chunk = LuaTextLoader.load(new ByteArrayInputStream(code), name, luaState.getEnvironment());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return chunk;
	}
	
	/**
	 * Gives null when table is null, the key is absent, or its value is not a table.
	 */
	public static ParsedResponse getSubTable(ParsedResponse table, Object name) {
		ParsedResponse result = null;
		if (table == null) return result;
		Object sub = table.get(name);
		if (sub != null && sub instanceof ParsedResponse) {
			result = (ParsedResponse) sub;
		}
		return result;
	}
	
	public static ParsedResponse parseLuaTable(byte[] code) {
		return parseLuaTable(code, false);
	}
	
	public static ParsedResponse parseLuaTable(byte[] code, boolean isBin) {
		return parseLuaTable(code, isBin, "stringToLuaTable");
	}
	
	/**
	 * Each call uses its own LuaState, so chunks share no globals; null comes back if the chunk
	 * fails or sets no table named data.
	 */
	private static ParsedResponse parseLuaTable(byte[] code, boolean isBin, String name) {
		
		ParsedResponse result = null;
		
		LuaState luaState = new LuaState();
		try {
			luaState.call(readLuaChunk(code, isBin, luaState, name), null, null, null);
			result = getSubTable(luaState.getEnvironment(), "data");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Lua index k lands at k - 1: keys 1 and 3 give a Vector of size 3 whose slot 1 stays null,
	 * and a fractional key 2.5 is cut to slot 1. Non-numeric keys are skipped, and a null table
	 * returns null.
	 */
	public static Vector<?> arrayValues(ParsedResponse table) {
		Vector<Object> values = null;
		if (table != null) {
			values = new Vector<Object>();
			Object key = null;
			
			while ((key = table.nextKey(key)) != null) {
				if (key instanceof Double) {
					int idx = (int) LuaState.toNumber(key) - 1;
					
					Object subValue = table.get(key);
					if (subValue != null) {
						if (values.size() <= idx) {
							values.setSize(idx + 1);
						}
						values.setElementAt(subValue, idx);
					}
				}
			}
		}
		return values;
	}
	
	/** The string as a Lua literal, its quotes, backslashes and line breaks escaped. */
	private static String quote(String s) {
		// Backslashes are escaped first, so the backslashes added for quotes and line breaks are
		// not doubled.
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
				.replace("\r", "\\r") + "\"";
	}

	/**
	 * Writes non-numeric keys as bare key=value entries, then the array part in index order
	 * without keys, each entry followed by a comma; nested tables recurse, and every level is
	 * logged.
	 */
	public static String toLuaString(ParsedResponse table) {
		StringBuffer sb = new StringBuffer("{");
		Object key = null;
		
		while ((key = table.nextKey(key)) != null) {
			if (!(key instanceof Double)) {
				sb.append(key).append("=");
				
				Object sub = table.get(key);
				if (sub instanceof ParsedResponse) {
					sb.append(toLuaString((ParsedResponse) sub));
				} else if (sub instanceof String) {
					sb.append(quote((String) sub));
				} else {
					sb.append(sub);
				}
				
				sb.append(",");
			} 
		}
		
		Vector<?> values = arrayValues(table);
		for (int i = 0; i < values.size(); i++) {
			Object sub = values.elementAt(i);
			if (sub instanceof ParsedResponse) {
				sb.append(toLuaString((ParsedResponse) sub));
			} else if (sub instanceof String) {
				sb.append(quote((String) sub));
			} else {
				sb.append(sub);
			}
			sb.append(",");
		}
		sb.append("}");
		
		Log.d("LuaTable", sb.toString());
		
		return sb.toString();
	}
	
	/**
	 * Uses the same indexing as arrayValues but keeps only table values; other values leave null
	 * slots.
	 */
	public static Vector<ParsedResponse> arraySubTables(ParsedResponse table) {
		Vector<ParsedResponse> subTables = null;
		if (table != null) {
			subTables = new Vector<ParsedResponse>();
			Object key = null;
			
			while ((key = table.nextKey(key)) != null) {
				if (key instanceof Double) {
					int idx = (int) LuaState.toNumber(key) - 1;
					
					ParsedResponse subTable = getSubTable(table, key);
					if (subTable != null) {
						if (subTables.size() <= idx) {
							subTables.setSize(idx + 1);
						}
						subTables.setElementAt(subTable, idx);
					}
				}
			}
		}
		return subTables;
	}
}
