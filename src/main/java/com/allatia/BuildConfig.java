package com.allatia;

/**
 * The type of the build-configuration extension, which answers the "DebugMode" service.
 */
public abstract class BuildConfig extends Extension {
}
