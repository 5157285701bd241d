// Stand-in for the Lua VM's loaded chunk, which can't be had: hands on to a LuaJ closure.
package lua.runtime.core.vm;

import org.luaj.vm2.LuaClosure;
import org.luaj.vm2.Prototype;

public class LuaChunk {
	final LuaClosure function;

	public LuaChunk(Prototype prototype, ParsedResponse env) {
		function = new LuaClosure(prototype, env.table);
	}
}
