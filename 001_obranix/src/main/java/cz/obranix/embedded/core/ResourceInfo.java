package cz.obranix.embedded.core;

/**
 * A downloaded resource: its type, the size and format asked for, and the URL it came from.
 */
public class ResourceInfo {
	private final int type;
	private final int height;
	private final int width;
	private String url;
	private final String format;

	public ResourceInfo(int type, int height, int width, String url, String format) {
		this.type = type;
		this.height = height;
		this.width = width;
		this.url = url;
		this.format = format;
	}

	public int getType() { return type; }
	public int getHeight() { return height; }
	public int getWidth() { return width; }
	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	public String getFormat() { return format; }
}
