package com.ixvirix.xmf2;

/**
 * Chooses the parser or formatter for each object marshalled.
 */
public class MarshalContext {
}
