/*
 * Callback contract: two methods, each receiving log text as a String.
 */
package com.netease.LDNetDiagnoService;

public interface LDNetDiagnoListener {
    void OnNetDiagnoUpdated(String log);
    void OnNetDiagnoFinished(String log);
}
