/*
 * Stand-in for the Crashlytics crash reporting kit (no registry here serves it): a kit that
 * Fabric.with starts, and that sends nothing anywhere.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Has no members, unlike the real kit, whose static methods log and report exceptions.
 */
public class Crashlytics extends Kit {
}
