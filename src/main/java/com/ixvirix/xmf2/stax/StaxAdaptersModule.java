package com.ixvirix.xmf2.stax;

import com.ixvirix.xmf2.dom.DomAdaptersModule;

/**
 * The module of StAX formatters. Parsers work on DOM, so it is the DOM module under a StAX name.
 */
public class StaxAdaptersModule extends DomAdaptersModule {
}
