/* Stand-in for the game engine's native library: the build compiles this empty file into
 * libcocos2dcpp.so, so that GameActivity's System.loadLibrary("cocos2dcpp") loads a real library. */
