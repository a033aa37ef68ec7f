package com.apptimize;

/**
 * An experiment.
 */
class Experiment {
    static boolean flag;
}
