/*
 * Declares no fields or methods, so it carries no state or behavior.
 */
package com.lorvelix.edu.engine;

public class HttpProxyCache {
}
