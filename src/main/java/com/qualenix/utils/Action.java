/*
 * Single-method callback: execute takes no arguments and returns nothing.
 */
package com.qualenix.utils;

public interface Action {
    void execute();
}
