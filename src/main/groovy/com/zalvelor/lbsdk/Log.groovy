/*
 * Prints each message to standard output behind a fixed tag.
 */
package com.zalvelor.lbsdk

class Log {

    static void i(String log) {
        println("[LEBIAN] " + log)
    }
}
