/* Stand-in for owo-lib (io.wispforest.owo), written from CobbleHunt's calls. */
package io.wispforest.owo.ui.core;

public enum CursorStyle { POINTER, TEXT, HAND }
