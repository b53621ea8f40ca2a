// Stand-in for Capacitor's PermissionState (Capacitor's Android runtime can't be built here).
package com.getcapacitor;

public enum PermissionState {
  GRANTED,
  PROMPT
}
