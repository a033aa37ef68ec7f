package com.apptimize;

import java.util.HashSet;

/**
 * Names of threads.
 */
class NameSet extends HashSet<String> {
}
