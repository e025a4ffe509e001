/*
 * A processed page's colour, format, source, destination and duplex flag, linked to its job.
 */
package cz.obranix.embedded.core.session.job;

public interface Page {

	Job getJob();
	int getColor();
	int getFormat();
	int getSrc();
	int getDst();
	boolean isColor();
	boolean isSingleColor();
	boolean isBigFormat();
	boolean isDuplex();
}
