/*
 * Swaps in a transaction type whose connections also get connect and read timeouts equal to
 * HTTP_TIMEOUT. A hung socket then ends with an exception on the worker, instead of only the
 * caller giving up.
 */
package cz.obranix.embedded.ricoh.core;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;

public class RicohHttpLinkV10 extends RicohHttpLink {
	
	@Override
	Transaction makeTransacion(URI dst, byte[] params, Object dataProvider, int dataLen, String dataType, String fileName) {
		// Both connect overloads of the base class call this, so every request uses the timed
		// connection.
		return new TransactionV10(dst, params, dataProvider, dataLen, dataType, fileName);
	}
	
	protected static class TransactionV10 extends Transaction {
		
		public TransactionV10(URI dst, byte[] param, Object dataSource, int dataLen, String dataType, String fileName) {
			super(dst, param, dataSource, dataLen, dataType, fileName);
		}
		
		@Override
		public HttpURLConnection openConnection(URI dst) throws IOException {
			final HttpURLConnection conn = super.openConnection(dst);
			// bound connect and read time of the connection
			conn.setConnectTimeout(HTTP_TIMEOUT);
			conn.setReadTimeout(HTTP_TIMEOUT);
			return conn;
		}
	}

}
