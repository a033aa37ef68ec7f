/*
 * A BaseModule subclass that adds nothing, so it behaves exactly like BaseModule.
 */
package com.apptimize;

public class DefaultModule extends BaseModule {
}
