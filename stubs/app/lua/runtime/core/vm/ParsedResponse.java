// Stand-in for the Lua VM's table class, which can't be had: hands on to a LuaJ table.
package lua.runtime.core.vm;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;

public class ParsedResponse {
	final LuaTable table;

	ParsedResponse(LuaTable table) {
		this.table = table;
	}

	public Object get(Object key) {
		return toJava(table.get(toLua(key)));
	}

	/** The key after the given one, null for the first key and after the last. */
	public Object nextKey(Object key) {
		return toJava(table.next(key == null ? LuaValue.NIL : toLua(key)).arg1());
	}

	static LuaValue toLua(Object o) {
		if (o instanceof String) {
			return LuaValue.valueOf((String) o);
		} else if (o instanceof Number) {
			return LuaValue.valueOf(((Number) o).doubleValue());
		} else if (o instanceof Boolean) {
			return LuaValue.valueOf((Boolean) o);
		} else if (o instanceof ParsedResponse) {
			return ((ParsedResponse) o).table;
		}
		return LuaValue.NIL;
	}

	// Strings, numbers (always Double), booleans and tables; anything else is null.
	static Object toJava(LuaValue v) {
		switch (v.type()) {
		case LuaValue.TSTRING:
			return v.tojstring();
		case LuaValue.TNUMBER:
			return Double.valueOf(v.todouble());
		case LuaValue.TBOOLEAN:
			return Boolean.valueOf(v.toboolean());
		case LuaValue.TTABLE:
			return new ParsedResponse((LuaTable) v);
		default:
			return null;
		}
	}
}
