/*
 * Turns raw USB reports from a card reader into card text and hands it to IdcReader. readByte
 * scans each byte array and appends non-zero bytes to a DataBuffer, which maps key codes to
 * characters through KeyBoard and tracks a shift prefix. When an end byte (hex text "28" or "58")
 * arrives and no bad byte has been seen, readCard passes the collected text on and starts a fresh
 * buffer. The buffer's timer discards partial text after one second without input.
 */
package cz.obranix.embedded.ricoh.usb.card.reader;

import cz.obranix.embedded.core.LogWriter;
import cz.obranix.embedded.core.device.IdcReader;
import cz.obranix.embedded.ricoh.usb.card.KeyBoard;

import java.util.Timer;
import java.util.TimerTask;

import javax.usb.util.UsbUtil;

public class CardReader implements CardListener {
	public static LogWriter logWriter = new LogWriter() {
		public String formatMsg(String msg) {
			return msg;
		}
	};
	DataBuffer buffer = getBuffer();
	KeyBoard keyboard = new KeyBoard(logWriter);

	public void connected() {
		System.out.println("Connected");
	}

	protected boolean isEndFlag(byte b){
		return UsbUtil.toHexString(b).equals("28")||UsbUtil.toHexString(b).equals("58");
	}
	
	protected boolean isBadFlag(byte b){
		return false;
	}
	
	public void readByte (byte[] data) {
		boolean endflag = false;
		boolean badflag = false;
		for (int i = 0; i < data.length; i++){
			if (isEndFlag(data[i])){
				System.out.println("MyQ USB Test: End flag");
				endflag = true;
			}
			if (isBadFlag(data[i])){
				System.out.println("MyQ USB Test: bad flag");
				badflag = true;
			}
			// byte 6 of every 8-byte report must be zero
			if ((i - 6) % 8 == 0){
				if (!UsbUtil.toHexString(data[i]).equals("00")){
					System.out.println("MyQ USB Test: Bad Flag");
					endflag = true;
					badflag = true;
				}
			}
			// The flagged byte itself is never appended, and zero bytes are skipped, so padding
			// adds nothing.
			if (endflag || badflag){
				break;
			}else {
				if (!UsbUtil.toHexString(data[i]).equals("00")){
					buffer.append(data[i]);
				}
			}
		}
		// Text stays buffered across calls until an end flag arrives, so one card may span several
		// arrays.
		if (!badflag && endflag){
			readCard();
		}
	}

	protected void readCard(){
		System.out.println("MyQ USB Test: str_data is = "+buffer.toString()+" is valid: "+buffer.isValid());
		if (buffer.isValid())
			IdcReader.getInstance().process(buffer.toString());
		// The buffer is replaced whether or not it was valid, so the next card starts empty.
		buffer = getBuffer();
	}

	protected DataBuffer getBuffer() {
	  return new DataBuffer();
  }
	public void disconnected(){
		System.out.println("Disconnected");
	}

	protected class DataBuffer{
		StringBuffer stringBuilder = new StringBuffer();
		Timer resetTimer = new Timer();
		TimerTask resetTask;
		private boolean shiftOption;

		public DataBuffer() {
		}

    public boolean isValid() {
	    return true;
    }

    /**
     * An "02" byte only arms the shift, which applies to the next key alone; for example, "02"
     * followed by a key code gives that key's shifted character.
     */
    public synchronized void append(byte b) {
			// 0x02 marks that the next key is shifted
			if (UsbUtil.toHexString(b).equals("02")) {
				shiftOption = true;
			}else{
				String keyValue;
				if (shiftOption){
					keyValue = keyboard.getData(UsbUtil.toHexString(b),true);
				}else{
					keyValue = keyboard.getData(UsbUtil.toHexString(b),false);
				}
				stringBuilder.append(keyValue);
				shiftOption = false;
			}
			resetTimer();
    }
		
		public synchronized String toString(){
			return stringBuilder.toString();
		}
		
		// clears the collected data if no further byte arrives within a second
		protected void resetTimer(){
			// Cancelling and rescheduling on every append restarts the one-second window.
			if (resetTask != null){
				resetTask.cancel();
			}
			resetTask = new TimerTask() {
				@Override
				public void run() {
					synchronized (DataBuffer.this) {
						// A task that was replaced after it had already started skips the reset.
						if (resetTask != this) {
							return;
						}
						System.out.println("Timer reseted");
						stringBuilder = new StringBuffer();
					}
				}
			};
			resetTimer.schedule(resetTask, 1000);
		}
	}
}
