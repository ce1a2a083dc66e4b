/* Stand-in for the engine's JavaScript bridge: the code goes to the stand-in script side. */
package org.cocos2dx.lib;

public class Cocos2dxJavascriptJavaBridge {
    public static void evalString(String value) {
        ScriptSide.receive("evalString", value);
    }
}
