// Stand-in for the Lua VM's state, which can't be had: hands on to LuaJ's standard globals.
package lua.runtime.core.vm;

import org.luaj.vm2.lib.jse.JsePlatform;

public class LuaState {
	private final ParsedResponse environment = new ParsedResponse(JsePlatform.standardGlobals());

	public ParsedResponse getEnvironment() {
		return environment;
	}

	public void call(LuaChunk chunk, Object arg1, Object arg2, Object arg3) {
		chunk.function.call(ParsedResponse.toLua(arg1), ParsedResponse.toLua(arg2),
				ParsedResponse.toLua(arg3));
	}

	public static double toNumber(Object value) {
		return ParsedResponse.toLua(value).todouble();
	}
}
