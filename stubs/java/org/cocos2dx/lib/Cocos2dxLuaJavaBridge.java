/* Stand-in for the engine's Lua bridge: the calls go to the stand-in script side. */
package org.cocos2dx.lib;

public class Cocos2dxLuaJavaBridge {
    public static void callLuaFunctionWithString(int luaFunctionId, String value) {
        ScriptSide.receive("callLuaFunctionWithString", luaFunctionId, value);
    }

    public static void releaseLuaFunction(int luaFunctionId) {
        ScriptSide.receive("releaseLuaFunction", luaFunctionId);
    }
}
