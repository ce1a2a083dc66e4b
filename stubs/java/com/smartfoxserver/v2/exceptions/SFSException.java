/* Stand-in for SmartFox 2X's SFSException (not served): what an event listener may throw. */
package com.smartfoxserver.v2.exceptions;

public class SFSException extends Exception {
}
