/*
 * Maps a request path to a static file. Paths whose last segment has a dot pass through unchanged,
 * while directory paths get /index.html, or /index.txt when txtRscRequest is set.
 */
package com.sytera.arcade.preview;

public final class StaticRoutes {
  public static String resolve(String path, boolean txtRscRequest) {
    if (path == null || path.contains("..")) return "/404.html";
    // For example, "/settings/" becomes "/settings/index.html" and "/" becomes "/index.html".
    String trimmed = path.replaceAll("/+$", "");
    String lastSegment = trimmed.substring(trimmed.lastIndexOf('/') + 1);
    if (lastSegment.contains(".")) return path;
    return trimmed + (txtRscRequest ? "/index.txt" : "/index.html");
  }
}
