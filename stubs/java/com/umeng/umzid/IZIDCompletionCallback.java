/*
 * Stand-in for the ZID module's completion callback (com.umeng.umzid): the type of ZIDManager.init's
 * last parameter. The common SDK passes none, so nothing of it is called.
 */
package com.umeng.umzid;

public interface IZIDCompletionCallback {
}
