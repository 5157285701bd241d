// Stand-in for the Lua VM's source compiler, which can't be had: hands on to LuaJ's LuaC.
package lua.runtime.core.compiler.parser;

import java.io.IOException;
import java.io.InputStream;

import lua.runtime.core.vm.LuaChunk;
import lua.runtime.core.vm.ParsedResponse;

import org.luaj.vm2.compiler.LuaC;

public class LuaTextLoader {

	public static LuaChunk load(InputStream in, String name, ParsedResponse env) throws IOException {
		return new LuaChunk(LuaC.instance.compile(in, name), env);
	}
}
