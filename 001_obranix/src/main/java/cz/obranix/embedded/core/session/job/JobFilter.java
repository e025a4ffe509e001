/*
 * Predicate deciding whether a print job passes a filter.
 */
package cz.obranix.embedded.core.session.job;

interface JobFilter {

	public boolean check(PrintJob job);
}
