package com.apptimize;

/**
 * The task base under its other name.
 */
public abstract class Counter extends ApptimizeTask {
    static int count;
    static int flag;
}
