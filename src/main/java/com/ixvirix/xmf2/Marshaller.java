package com.ixvirix.xmf2;

/**
 * The common type of parsers and formatters.
 */
public interface Marshaller {
}
