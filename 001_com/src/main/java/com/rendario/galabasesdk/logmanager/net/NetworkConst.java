/*
 * Declares an empty class that holds no constants or members.
 */
package com.rendario.galabasesdk.logmanager.net;

public class NetworkConst {
}
