// Stand-in for the Lua VM's compiled-chunk loader, which can't be had: hands on to LuaJ's LoadState.
package lua.runtime.core.vm;

import java.io.IOException;
import java.io.InputStream;

import org.luaj.vm2.LoadState;
import org.luaj.vm2.Prototype;

public class LuaBinaryLoader {

	public static LuaChunk load(InputStream in, ParsedResponse env) throws IOException {
		Prototype p = LoadState.undump(in, "binary");
		if (p == null) {
			throw new IOException("not a compiled Lua chunk");
		}
		return new LuaChunk(p, env);
	}
}
