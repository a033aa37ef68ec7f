package com.apptimize;

/**
 * Base of the SDK's modules.
 */
abstract class BaseModule {
}
