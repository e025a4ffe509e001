/*
 * Mutable page record filled in through setters. Its colour and format predicates are what
 * JobBase.processPage reads. Colour starts at 0, which is PageColor.BW, and format starts at
 * PageFormat.UNKNOWN.
 */
package cz.obranix.embedded.core.session.job;

public class PageBase implements Page {

	protected Job job;
	protected int color;
	protected int format = PageFormat.UNKNOWN;
	protected int src;
	protected int dst;
	protected boolean duplex;
	
	public PageBase(Job job) {
		super();
		this.job = job;
	}

	public Job getJob() {
		return job;
	}
	
	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}
	
	/**
	 * True only for C0 to C3, because BW (0) and SC are excluded. For example, 3 gives true, while
	 * 5, 0, -1 and 6 give false.
	 */
	public boolean isColor() {
		return 0 <= color && color < PageColor.COLORS_END && 0 != color && PageColor.SC != color;
	}
	
	/**
	 * SC is the only value counted as single colour, so the two predicates never both hold.
	 */
	public boolean isSingleColor() {
		return PageColor.SC == color;
	}
	
	public int getFormat() {
		return format;
	}
	
	public void setFormat(int format) {
		this.format = format;
	}
	
	public boolean isBigFormat() {
		return PageFormat.isBig(format);
	}
	
	public int getSrc() {
		return src;
	}
	
	public void setSrc(int src) {
		this.src = src;
	}
	
	public int getDst() {
		return dst;
	}
	
	public void setDst(int dst) {
		this.dst = dst;
	}
	
	public boolean isDuplex() {
		return duplex;
	}
	
	public void setDuplex(boolean duplex) {
		this.duplex = duplex;
	}
	
	/**
	 * Builds a log line from the symbolic names of source, destination, format and colour.
	 */
	public String toString() {
		return new StringBuffer().
				append("Page src ").append(SrcDst.toString(src)).append(" dst ").append(SrcDst.toString(dst)).
				append(" format ").append(PageFormat.toString(format)).append(" color ").append(PageColor.toString(color)).append(" duplex ").append(duplex).
			append(".").toString();
	}
}
