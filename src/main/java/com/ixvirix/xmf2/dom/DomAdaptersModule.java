package com.ixvirix.xmf2.dom;

import com.ixvirix.xmf2.Configuration;
import com.ixvirix.xmf2.Finder;

/**
 * A module of parsers and formatters: configure registers their finders in the configuration.
 */
public class DomAdaptersModule {

	private Configuration configuration;

	public void configure(Configuration cfg) {
		configuration = cfg;
	}

	protected void addFinder(Finder finder) {
		configuration.registerFinder(finder);
	}
}
