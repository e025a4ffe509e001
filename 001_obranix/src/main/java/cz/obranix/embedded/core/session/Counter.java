/*
 * Accumulates per-session usage counts for print, copy and scan jobs and writes them out for logs,
 * JSON and three binary UDP layouts. Pages arrive one at a time through add(Page), which routes
 * each page by job type to the Print or Copy accumulator or raises the scan count. Each Output
 * keeps click counts per color in pages and half-sheet units per format in formats. Counters are
 * combined with add, sub and copyFrom. The appendToUdp variants write a header, then the print
 * block, then the copy block, then trailing ints, returning the advanced offset so writes chain
 * into one buffer.
 */
package cz.obranix.embedded.core.session;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.device.Device;
import cz.obranix.embedded.core.session.job.Page;
import cz.obranix.embedded.core.session.job.PageColor;
import cz.obranix.embedded.core.session.job.PageFormat;

import org.json.JSONArray;

public class Counter {

	/**
	 * Shared accumulator for one output kind: pages is indexed by page color and formats by page
	 * format, and every combining method works element-wise so two Outputs stay comparable slot by
	 * slot.
	 */
	public abstract class Output {
		public final int[] pages = new int[6]; // not per price, just sp/blk from all sources
		/**
		 * Each entry holds half-sheet units: addFormat adds 2 for a one-sided page and 1 for a
		 * duplex page, and sheet() turns them into whole sheets for dumping, logging and pricing.
		 */
		public final int[] formats = new int[12]; // calculated in clicks
		
		public static final int OUTPUT_DUMP_LENGTH    = 48; // 12 * 4
		public static final int OUTPUT_DUMP_LENGTH_V2 = 24; // PRINT, COPY: [PAGES(ALL), PAGES(SINGLE), A4, A3, NON_STD (OTHER1), STD(OTHER2)], SCAN: [PAGES]
		/**
		 * Five color ints plus twelve format ints at four bytes each, matching the two loops in
		 * dumpV3.
		 */
		public static final int OUTPUT_DUMP_LENGTH_V3 = 68; // 5 page colors * 4 + 12 formats * 4
		
		public Output() {	
		}

		public Output(final Output src) {
			copyFrom(src);
		}
		
		public void copyFrom(final Output src) {
			Utils.copy(src.pages, pages, 0);
			Utils.copy(src.formats, formats, 0);
		}
		
		public void add(final Output cnt) {
			Utils.add(cnt.pages, pages);
			Utils.add(cnt.formats, formats);
		}

		public void sub(final Output cnt) {
			Utils.sub(cnt.pages, pages);
			Utils.sub(cnt.formats, formats);
		}
		
		public void addPage(final Page page) {
			// process only printed pages
			if(2 != page.getDst()) return;
			
			// process only valid colors
			if(!PageColor.isValid(page.getColor())) {
				Logger.warning("Job " + page.getJob().getId() + " unknown page color '" + page.getColor() + "', page will not be counted.");
				return;
			}
			
			// The color slot grows by clicks rather than pages, so a page whose format Accounting
			// maps to 2 clicks adds 2.
			pages[page.getColor()] += Accounting.getInstance().getClicksPerPage(page.getFormat());
			
			// The format count is added separately from the click count above, so it tracks paper
			// rather than clicks.
			addFormat(page);
		}

		public boolean isZero() {
			return Utils.isZero(pages) && Utils.isZero(formats);
		}

		public boolean valueEquals(final Output cnt) {
			return Utils.valueEquals(pages, cnt.pages) && Utils.valueEquals(formats, cnt.formats);
		}
		
		/**
		 * Sums all six color slots, so the total is click-weighted.
		 */
		public int getTotal() {
			return (int)Utils.sum(pages);
		}
		
		public int getColor() {
			return (int)Utils.sum(pages, 1, 5);
		}
		
		public void reset() {
			Utils.set(pages, 0);
			Utils.set(formats, 0);
		}

		public abstract double getPrice(final Price price);

		/**
		 * Writes the 12-int layout of OUTPUT_DUMP_LENGTH bytes and returns the offset after it.
		 * Formats go out raw in half-sheet units here, unlike dumpV2 and dumpV3, and the zero
		 * slots keep fixed positions for the reader.
		 */
		public int dump(final byte[] buff, int offset) {
			Utils.writeInt(pages[0],	buff, offset);
			offset += 4;
			Utils.writeInt(formats[1], buff, offset); // counted in double pages
			offset += 4;
			Utils.writeInt(getColor(),	buff, offset);
			offset += 4;
			Utils.writeInt(0,	buff, offset);
			offset += 4;
			Utils.writeInt(0,	buff, offset);
			offset += 4;
			Utils.writeInt(formats[0], buff, offset);
			offset += 4;
			Utils.writeInt(0,	buff, offset);
			offset += 4;
			Utils.writeInt(0,	buff, offset);
			offset += 4;
			Utils.writeInt(0, buff, offset);
			offset += 4;
			Utils.writeInt(formats[10] + 2 * formats[11],	buff, offset); // OTHER blok counted as sheet double of cost 
			offset += 4;
			Utils.writeInt(0,	buff, offset);
			offset += 4;
			Utils.writeInt(0,	buff, offset);
			offset += 4;
			return offset;
		}
		
		/**
		 * With valid false, all six ints are filled with 0xFF bytes so each reads as -1, and the
		 * offset still advances 24 bytes so the block after it keeps its position.
		 */
		public int dumpV2(final byte[] buff, int offset, final boolean valid) {
			/*
				PRINT, COPY: [PAGES, COLOR, A4, A3, NON_STD (OTHER1), STD(OTHER2)]
				SCAN: [PAGES]
			*/
			
			if(!valid) { 
				Utils.set(buff, (byte)-1, offset, 6 * Integer.BYTES);
				return offset + 6 * Integer.BYTES;
			}
			
			Utils.writeInt(pages[0],			buff, offset);
			offset += 4;
			Utils.writeInt(getColor(),	buff, offset);
			offset += 4;

			// Formats go out as whole sheets, rounding half units up, so 5 half-sheets become 3.
			Utils.writeInt(sheet(formats[1]), buff, offset);
			offset += 4;
			Utils.writeInt(sheet(formats[0]), buff, offset);
			offset += 4;
			Utils.writeInt(sheet(formats[10]), buff, offset);
			offset += 4;
			Utils.writeInt(sheet(formats[11]),	buff, offset);
			offset += 4;
			return offset;
		}

		/**
		 * When invalid, 68 bytes of 0xFF are written so the block that follows stays at its
		 * expected offset.
		 */
		public int dumpV3(final byte[] buff, int offset, final boolean valid) {
			// page counts of the first five colors, then all formats in sheets
			
			if(!valid) { 
				Utils.set(buff, (byte)-1, offset, OUTPUT_DUMP_LENGTH_V3);
				return offset + OUTPUT_DUMP_LENGTH_V3;
			}
			
			// Only slots 0 to 4 go here; slot 5 of the copy counter is written separately at the
			// end of appendToUdpV3.
			for(int i = 0; i < 5; ++i) {
				Utils.writeInt(pages[i], buff, offset);
				offset += 4;
			}
			
			for(int i = 0; i < 12; ++i) {
				Utils.writeInt(sheet(formats[i]), buff, offset);
				offset += 4;
			}
			
			return offset;
		}
		
		/**
		 * Appends "name count " pairs for each nonzero color and format, then deletes the final
		 * space. The isZero check comes first because with nothing appended, deleteCharAt would
		 * remove a character the caller had already written.
		 */
		public void appendToLog(final StringBuffer dst) {
			if(isZero()) {
				return;
			}
			
			for(int i = 0; i < 6; ++i) {
				if(0 != pages[i]) {
					dst.append(PageColor.toString(i)).append(" ").append(pages[i]).append(" ");
				}
			}

			for(int i = 0; i < 12; ++i) {
				if(0 != formats[i]) {
					dst.append(PageFormat.toString(i)).append(" ").append(sheet(formats[i])).append(" ");
				}
			}
			
			dst.deleteCharAt(dst.length() - 1);
		}
		
		/**
		 * Two duplex pages make one sheet, since each adds 1 half-sheet unit, while a one-sided
		 * page adds 2. An unknown format is counted in slot 10 after a warning.
		 */
		public void addFormat(final Page page) {
			final int inc = page.isDuplex() ? 1 : 2;
			
			if(!PageFormat.isValid(page.getFormat())) {
				Logger.warning("Job " + page.getJob().getId() + " unknown page format '" + page.getFormat() + "', page will be counted as 'OTHER1'.");
				
				formats[10] += inc;
				return;
			}
			
			formats[page.getFormat()] += inc;
		}
	};
	
	/**
	 * Print accumulator, priced with the per-color print rates plus per-sheet format rates.
	 */
	public class Print extends Output {
		
		public Print() {
			super();
		}
		
		public Print(final Print src) {
			super(src);
		}

		public double getPrice(final Price price) {
			// For example, 10 clicks at 0.5 plus 3 sheets at 0.2 gives 5.6; formats are first
			// converted from half-sheets to sheets.
			return Utils.dot(pages, price.prints) + Utils.dot(sheets(formats), price.formats);
		}
		
		/**
		 * Prefixes "Print " and keeps a trailing space so the Copy or Scan text can follow;
		 * Counter.appendToLog trims it when no scan count follows.
		 */
		@Override
		public void appendToLog(StringBuffer dst) {
			if(isZero()) {
				return;
			}
			
			dst.append("Print ");
			super.appendToLog(dst);
			dst.append(" ");
		}
	}

	/**
	 * Copy accumulator, priced like Print but with price.copies as the per-color rates.
	 */
	public class Copy extends Output {
		
		public Copy() {
			super();
		}
		
		public Copy(final Copy src) {
			super(src);
		}

		public double getPrice(final Price price) {
			return Utils.dot(pages, price.copies) + Utils.dot(sheets(formats), price.formats);
		}
		
		@Override
		public void appendToLog(StringBuffer dst) {
			if(isZero()) {
				return;
			}
			
			dst.append("Copy ");
			super.appendToLog(dst);
			dst.append(" ");
		}
	}

	/**
	 * Converts half-sheet units to sheets, rounding up for non-negative input: 7 gives 3 + 1 = 4.
	 */
	public static int sheet(final int fmt) {
		return (fmt >> 1) + (fmt & 1);
	}
	
	/**
	 * Applies sheet() to each element of a new array, leaving the input as it is.
	 */
	public static int[] sheets(final int[] fmt) {
		final int[] result = new int[fmt.length];
		
		for(int i = 0; i < fmt.length; ++i) {
			result[i] = sheet(fmt[i]);
		}
		
		return result;
	}

	public Print print;
	public Copy copy;
	/**
	 * Scanned pages, counted only for source 1 of scan jobs and not split by color or format.
	 */
	public int scan;

	public static final int DUMP_LENGTH      = 8 + Output.OUTPUT_DUMP_LENGTH * 2;   // SRC_TYPE(4) + SCAN(4) + PRINT + COPY
	public static final int DUMP_LENGTH_V2   = 2 * Output.OUTPUT_DUMP_LENGTH_V2 + 8;      // SRC_COUNT(4) + ITEM1(24) + ITEM2(24) + SCAN(4), 56
	public static final int DUMP_LENGTH_V3   = 4 + 4 + 2 * Output.OUTPUT_DUMP_LENGTH_V3 + 4 * 4;  // VERSION(4) + COUNTER_FLAGS(4) + ITEM1(68) + ITEM2(68) + 4 * 4, 160
	
	public Counter() {
		print = new Print();
		copy = new Copy();
	}
	
	/**
	 * Loads the print side from a device counter array, leaving copy and scan untouched. Missing
	 * indexes read as 0 through optInt, and negative values are clamped to 0. Each format count is
	 * doubled into half-sheet units, so 4 A4 sheets become 8 and sheet() gives back 4. With
	 * coverage on, slot 1 is zeroed and slots 2 to 4 come from indexes 8 to 10; with it off, those
	 * slots are zeroed instead.
	 */
	public Counter initPrintCount(JSONArray src, boolean coverage)	{
		final int A4      = 5;
		final int A3      = 6;
		final int Other   = 7;
		final int BW1     = 8;
		final int CL1     = 9;
		final int CLt     = 10;
		final int A5      = 14;
		final int B4      = 15;
		final int B5      = 16;
		final int Folio   = 17;
		final int Ledger  = 18;
		final int Legal   = 19;
		final int Letter  = 20;
		final int Prepare = 21;
		
	   // std formats are counted as 2-sided
	   print.pages[0] = Math.max(0, src.optInt(0)); // already coverage based
	   print.pages[1] = coverage? 0: Math.max(0, src.optInt(1)); // detect from coverage classes
	   
	   print.formats[1] = Math.max(0, src.optInt(A4)) * 2;  
	   print.formats[0] = Math.max(0, src.optInt(A3)) * 2;

	   print.formats[10] = Math.max(0, src.optInt(Other)) * 2;
	   print.formats[11] = 0;  

	   print.pages[2] = coverage? Math.max(0, src.optInt(BW1)): 0;
	   print.pages[3] = coverage? Math.max(0, src.optInt(CL1)): 0;
	   print.pages[4] = coverage? Math.max(0, src.optInt(CLt)): 0;
	   
	   print.formats[2] = Math.max(0, src.optInt(A5)) * 2;
	   print.formats[3] = Math.max(0, src.optInt(B4)) * 2; 
	   print.formats[4] = Math.max(0, src.optInt(B5)) * 2;  
      
	   print.formats[5] = Math.max(0, src.optInt(Folio)) * 2;  
	   print.formats[6] = Math.max(0, src.optInt(Ledger)) * 2;
	   print.formats[7] = Math.max(0, src.optInt(Legal)) * 2;  
	   print.formats[8] = Math.max(0, src.optInt(Letter)) * 2;  
	   print.formats[9] = Math.max(0, src.optInt(Prepare)) * 2;  
	   
	   return this;
	}
	
	public Counter(final Counter src) {
		print = new Print(src.print);
		copy = new Copy(src.copy);
		scan = src.scan;
	}

	public void copyFrom(final Counter src) {
		print.copyFrom(src.print);
		copy.copyFrom(src.copy);
		scan = src.scan;
	}
	
	public void add(final Counter cnt) {
		print.add(cnt.print);
		copy.add(cnt.copy);
		scan += cnt.scan;
	}

	public void sub(final Counter cnt) {
		print.sub(cnt.print);
		copy.sub(cnt.copy);
		scan -= cnt.scan;
	}

	/**
	 * Dispatches on job type, and types not listed are ignored. Scan jobs add one per page, and
	 * only for pages whose source is 1.
	 */
	public void add(final Page page)	{
		switch(page.getJob().getType()) {
		case 10:  // print jobs
		case 60:
			print.addPage(page);
			break;

		case 20:  // copy job
			copy.addPage(page);
			break;

		case 30:  // scan jobs
		case 40:
			if(1 == page.getSrc()) {
				++scan;
			}
			break;
		}
	}
	
	public boolean isZero() {
		return print.isZero() && copy.isZero() && 0 == scan;
	}

	public boolean valueEquals(final Counter cnt) {
		return print.valueEquals(cnt.print) && copy.valueEquals(cnt.copy) && scan == cnt.scan;
	}
	
	public void reset() {
		reset(true, true, true);
	}
	
	/**
	 * Clears only the selected parts, so reset(true, false, false) keeps the copy and scan counts.
	 */
	public void reset(final boolean prn, final boolean cpy, final boolean scn) {
		if(prn) {
			print.reset();
		}
		
		if(cpy) {
			copy.reset();
		}
		
		if(scn) {
			scan = 0;
		}
	}

	/**
	 * The header int, two 48-byte dump blocks and the scan int add up to DUMP_LENGTH (104) bytes,
	 * so the buffer must hold that many from offset.
	 */
	public int appendToUdp(final byte[] buff, int offset)	{
	
		Utils.writeInt(1, buff, offset);
		offset += 4;

		// print part, offset += OUTPUT_DUMP_LENGTH
		offset = print.dump(buff, offset);

		// copy part; offset += OUTPUT_DUMP_LENGTH
		offset = copy.dump(buff, offset);

		Utils.writeInt(scan,	buff, offset);
		offset += 4;
		return offset;
	}
	
    /**
     * Writes 56 bytes in all. A part the device does not count is written as -1, either as 0xFF
     * bytes or as the scan value, so the reader can tell "not counted" apart from zero.
     */
    public int appendToUdpV2(final byte []buf, int offset) {
        Utils.writeInt(1, buf, offset); // item count
        offset += 4;
        
        offset = print.dumpV2(buf, offset, Device.getInstance().isPrintCounted());
        offset = copy.dumpV2(buf, offset, Device.getInstance().isCopyCounted());

        Utils.writeInt(Device.getInstance().isScanCounted() ? scan : -1, buf, offset);
        offset += 4;

        return offset;
    }
	
	public int appendToUdpV3(final byte []buf, int offset) {
		Utils.writeInt(0, buf, offset); // version
		offset += 4;

		// one flag per clicks map entry, starting at bit 5, set for formats with more than one click per page
		int mask = 0;
		int bit = 0x20;
		final int[] clicksMap = Accounting.getInstance().getClicksMap();
		
		// For example, a clicks map {1, 2, 1} sets only the second bit, giving mask 0x40.
		for(int i = 0; i < clicksMap.length; ++i) {
			if(1 < clicksMap[i]) {
				mask |= bit;
			}
			bit <<= 1;
		}
		Utils.writeInt(mask, buf, offset);
		offset += 4;
		
		// Both blocks take 68 bytes whether valid or not, so the four trailing ints sit at fixed
		// positions and the total is DUMP_LENGTH_V3 (160).
		offset = print.dumpV3(buf, offset, Device.getInstance().isPrintCounted());
		offset = copy.dumpV3(buf, offset, Device.getInstance().isCopyCounted());

		// single color copy pages
		Utils.writeInt(Device.getInstance().isSingleColorCounted() ? copy.pages[5] : -1, buf, offset);
		offset += 4;
		Utils.writeInt(-1, buf, offset); // print color, not counted
		offset += 4;
		Utils.writeInt(Device.getInstance().isScanCounted() ? scan : -1, buf, offset);
		offset += 4;
		Utils.writeInt(-1, buf, offset); // copy scan count, not counted
		offset += 4;
		
		return offset;
	}

	/**
	 * Writes "{0}" when every part is zero. Otherwise the trailing space left by the last Print or
	 * Copy part is deleted when no scan count follows.
	 */
	public void appendToLog(final StringBuffer dst) {
		dst.append("{");
		
		if(isZero()) {
			dst.append("0}");
			return;
		}
		
		print.appendToLog(dst);
		copy.appendToLog(dst);

		if(0 != scan) {
			dst.append("Scan ").append(scan).append(' ');
		}
		else {
			dst.deleteCharAt(dst.length() - 1);
		}
		dst.append("}");
	}
	
	@Override
	public String toString() {
		final StringBuffer result = new StringBuffer();
		appendToLog(result);
		return result.toString();
	}

	public JSONArray toJson() {
		// Each side is converted to sheets before summing, so 1 half-sheet unit on each side gives
		// 2, not 1.
		final int A3 = sheet(print.formats[0]) + sheet(copy.formats[0]);
		final int A4 = sheet(print.formats[1]) + sheet(copy.formats[1]);
		final int A5 = sheet(print.formats[2]) + sheet(copy.formats[2]);
		final int B4 = sheet(print.formats[3]) + sheet(copy.formats[3]);
		final int B5 = sheet(print.formats[4]) + sheet(copy.formats[4]);
		final int Folio = sheet(print.formats[5]) + sheet(copy.formats[5]);
		final int Ledger = sheet(print.formats[6]) + sheet(copy.formats[6]);
		final int Legal = sheet(print.formats[7]) + sheet(copy.formats[7]);
		final int Letter = sheet(print.formats[8]) + sheet(copy.formats[8]);
		final int Prepare = sheet(print.formats[9]) + sheet(copy.formats[9]);
		final int Other = sheet(print.formats[10]) + sheet(copy.formats[10]);
		final int Other2 = sheet(print.formats[11]) + sheet(copy.formats[11]);
		
		final JSONArray result = new JSONArray();
		
		// Positions match the indexes initPrintCount reads: A4 at 5, A3 at 6, Other at 7, the
		// three coverage counts at 8 to 10, and A5 to Prepare at 14 to 21. Reading the array back
		// would credit the combined print and copy totals to print only.
		result
		.put(print.pages[0])
		.put(print.pages[1] + print.pages[2] + print.pages[3] + print.pages[4])
		.put(copy.pages[0])
		.put(copy.pages[1] + copy.pages[2] + copy.pages[3] + copy.pages[4])
		.put(scan)
		.put(A4)
		.put(A3)
		.put(Other)
		.put(print.pages[2])
		.put(print.pages[3])
		.put(print.pages[4])
		.put(copy.pages[2])
		.put(copy.pages[3])
		.put(copy.pages[4])
		.put(A5)
		.put(B4)
		.put(B5)
		.put(Folio)
		.put(Ledger)
		.put(Legal)
		.put(Letter)
		.put(Prepare)
		.put(0)
		.put(Other2)
		.put(copy.pages[5]);
		
		return result;
	}
}
