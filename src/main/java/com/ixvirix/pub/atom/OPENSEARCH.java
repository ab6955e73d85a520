/*
 * Qualified names, with prefix opensearch, for the paging counts that a search result feed carries
 * beside its Atom elements.
 */
package com.ixvirix.pub.atom;

import javax.xml.namespace.QName;

/**
 * Names of the OpenSearch 1.1 response elements.
 */
public class OPENSEARCH {

	public static final String NAMESPACE = "http://a9.com/-/spec/opensearch/1.1/";

	public static final QName TOTAL_RESULTS = new QName(NAMESPACE, "totalResults", "opensearch");
	public static final QName ITEMS_PER_PAGE = new QName(NAMESPACE, "itemsPerPage", "opensearch");
}
