package cz.obranix.embedded.core.net;

import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONException;

public interface DataStreamWriter {

	/**
	 * Method to get data stream size. 
	 * 
	 */
	public int getDataLength() throws DataStreamException;

	/**
	 * Method to write data stream. 
	 * 
	 * @param dst - data output stream. 
	 * 
	 * @return number of bytes written
	 */
	public int writeData(OutputStream dst) throws IOException, JSONException;
}
