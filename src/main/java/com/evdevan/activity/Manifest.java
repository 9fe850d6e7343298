/*
 * Holds the custom permission string used for push messages in this package.
 */
package com.evdevan.activity;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.evdevan.activity.permission.JPUSH_MESSAGE";
  }
}
