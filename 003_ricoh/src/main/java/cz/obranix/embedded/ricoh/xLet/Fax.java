/*
 * Extends the scan flow so that the scanned pages are faxed to one number. The constructor takes
 * the number from the active profile's first fax-recipient destination. FaxSettings requests 1-bit
 * monochrome MH-compressed TIFF output at a fixed resolution. sendMail builds the TIFF from the
 * holder and submits it as a G3 fax job. A listener logs the job's progress and deletes the
 * holder's files when the transmission ends or is cancelled.
 */
package cz.obranix.embedded.ricoh.xLet;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.device.MfpState;
import cz.obranix.embedded.core.device.ScanParams;
import cz.obranix.embedded.core.session.ScanProfile;
import cz.obranix.embedded.ricoh.system.WindowManager;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import jp.co.ricoh.dsdk.function.fax.FaxDocFlavor;
import jp.co.ricoh.dsdk.function.fax.FaxException;
import jp.co.ricoh.dsdk.function.fax.FaxTransmission;
import jp.co.ricoh.dsdk.function.fax.FaxTransmissionJob;
import jp.co.ricoh.dsdk.function.fax.G3Kind;
import jp.co.ricoh.dsdk.function.fax.LineG3;
import jp.co.ricoh.dsdk.function.fax.SimpleFaxDoc;
import jp.co.ricoh.dsdk.function.fax.event.TransmissionCancelEvent;
import jp.co.ricoh.dsdk.function.fax.event.TransmissionEvent;
import jp.co.ricoh.dsdk.function.fax.event.TransmissionJobListener;
import jp.co.ricoh.dsdk.function.fax.event.TransmissionReportEvent;
import jp.co.ricoh.dsdk.function.fax.event.TxCancelLine;
import jp.co.ricoh.dsdk.function.print.attribute.standard.MediaSizeName;
import jp.co.ricoh.dsdk.function.scan.ScanDocFlavor;
import jp.co.ricoh.dsdk.function.scan.ScanException;
import jp.co.ricoh.dsdk.function.scan.attribute.HashScanRequestAttributeSet;
import jp.co.ricoh.dsdk.function.scan.attribute.ScanAttributeException;
import jp.co.ricoh.dsdk.function.scan.attribute.standard.ScanChromaticity;
import jp.co.ricoh.dsdk.function.scan.attribute.standard.ScanCompression;
import jp.co.ricoh.dsdk.function.scan.attribute.standard.ScanImageAds;
import jp.co.ricoh.dsdk.function.scan.attribute.standard.ScanImageDensity;
import jp.co.ricoh.dsdk.function.scan.attribute.standard.ScanMediaSize;
import jp.co.ricoh.dsdk.function.scan.attribute.standard.ScanPixelDepth;
import jp.co.ricoh.dsdk.function.scan.attribute.standard.ScanResolution;

public class Fax extends Scan {
	/**
	 * Fax number taken from the profile; the constructor guarantees it is neither null nor empty.
	 */
	private String recNumber;
	
	public Fax() throws ScanAttributeException, ScanException {
		super();
    	// Scans the destinations in order and keeps only the first fax-recipient destination; any
    	// later ones are ignored.
    	ScanProfile.Destination[] destinationFields=activeProfile.getDestinationFields();
    	for (int i = 0; i < destinationFields.length; i++) {
			ScanProfile.Destination destination = destinationFields[i];
			if(destination instanceof ScanProfile.FaxRecipientDestination) {
				recNumber=((ScanProfile.FaxRecipientDestination)destination).getRecNumber();
				break;
			}
		}
		// Fails construction when no fax-recipient destination exists or its number is empty, so
		// sendMail never runs without a number.
		if(Utils.isNullOrEmpty(recNumber)) {
			throw new ScanException("No fax number specified");
		}
	}

	protected Scan.ScanSettings getScanAttributes() throws ScanAttributeException  {
		ScanParams scanParams=activeProfile.getScanParams();
		return new FaxSettings(scanParams);
	}
	
	/**
	 * A TIFF holder is needed because sendMail casts the holder to TiffHolder and builds a TIFF
	 * file from it.
	 */
	Scan.ScanHolder createHolder() {
    	return new Scan.TiffHolder();
    }
    

    @Override
    public void sendMail() {
    	try {
			// Blocks the scanner for the whole send; the finally block unblocks it and refreshes
			// the UI even if building or sending throws.
			MfpState.getInstance().blockScanner();
	    	
	    	// The line uses G3Kind.LINE_G3_AUTO, and this job adds only this one line to the
	    	// transmission.
	    	LineG3 lineG3 =  new LineG3(recNumber, G3Kind.LINE_G3_AUTO);    	
	    	Logger.info("Sending fax to number: "+recNumber+" with line: "+lineG3);
	    	FaxTransmission faxTransmission = new FaxTransmission();
			faxTransmission.addLine(lineG3);
			
	    	// If building the TIFF throws IOException, the job is never created and no listener
	    	// deletes the holder's files.
	    	File scanDir = ((TiffHolder)holder).build();
	    	Logger.debug("Fax document: "+scanDir.getAbsolutePath()+" URL: "+scanDir.toURI().toURL());
	    	URL url = scanDir.toURI().toURL();
	    	SimpleFaxDoc doc = new SimpleFaxDoc(url, FaxDocFlavor.URL.TIFF, null);
			FaxTransmissionJob job = new FaxTransmissionJob(faxTransmission);
	    	job.addTransmissionJobListener(new TransmissionJobListener() {
				
				// Result 0 is logged as success and any other value as failure; the holder's files
				// are deleted in both cases.
				public void transmissionEnd(TransmissionEvent transmissionEvent) {
					Logger.debug("FAX Transmission ended: "+transmissionEvent);
					Logger.debug("FAX Transmission ended: "+transmissionEvent.getLineCount());
					Logger.debug("FAX Transmission ended: "+transmissionEvent.getResult());
					Logger.debug("FAX Transmission ended: "+transmissionEvent.getDetail());
					if(transmissionEvent.getResult() == 0) {
						Logger.debug("FAX success");
					} else {
						Logger.debug("FAX failed "+transmissionEvent.getDetail()+" ");
					}
					holder.deleteFiles();
				}
				
				// Logs each cancelled line and then deletes the holder's files, just as the end
				// callback does.
				public void transmissionCancelled(TransmissionCancelEvent cancelEvent) {
					Logger.debug("FAX Transmission cancelled: " + cancelEvent);
	            	TxCancelLine[] lines = cancelEvent.getTxCancelLines();
	            	for(int i=0;i<lines.length;i++) {
	            		TxCancelLine tcl = lines[i];
	            		Logger.debug("FAX cancel: "+tcl);
	            	}
	            	holder.deleteFiles();
				}
				
				public void transmissionReport(TransmissionReportEvent reportEvent) {
					Logger.debug("FAX Transmission report: " + reportEvent.getLineCount());
					int report=reportEvent.getReport();
	            	Logger.debug("FAX Transmission report: " + report);
	            	Logger.debug("FAX Transmission report: " + reportEvent.getAttributes());
	            	// Groups report codes only for logging: 0–3 wait, 4 connect, 5
	            	// post-processing, 6–7 unreachable; other codes get only the log lines above.
	            	switch(report) {
	            		case 0:
	            		case 1:
	            		case 2:
	            		case 3:
	            			Logger.debug("FAX REPORT WAIT" + report);
	            			break;
	            		case 4:
	            			Logger.debug("FAX REPORT CONNECT" + report);
	            			break;
	            		case 5: /* send post processing */	            			
	    	    			Logger.debug("FAX REPORT POSTPROC" + report);
	    	    			break;
	    	    		case 6: 
	    	    		case 7: 
	    	    			Logger.debug("FAX REPORT UNREACH" + report);
	            			break;
	    	    		}
				}
	    	  });
	    	Logger.debug("Fax lines: "+faxTransmission.getLineCount());
			// Once send returns, the finally block unblocks the scanner, even though the listener
			// may still be called later.
			job.send(doc);
		} catch (IOException e) {
			Logger.error("error building tiff", e);
		} catch (FaxException e) {
			Logger.error("Error sending fax", e);
		} finally {
			MfpState.getInstance().unblockScanner();
			WindowManager.getInstance().updateUI();
		}
    }


	@Override
	protected MachineParams createMachineParams() throws ScanAttributeException {
		return new Scan.MachineParams();
	}
	
		
	class FaxSettings extends Scan.ScanSettings {
		
		public FaxSettings(ScanParams scanParams) throws ScanAttributeException {
			super(scanParams);
		}
		
		protected ScanResolution getResolution() {
			ScanResolution resolution;
			// Every faxTxResolution value falls to the default branch, so the resolution is always
			// (200, 100, 100).
			switch(scanParams.faxTxResolution) {
				default:
					resolution =  new ScanResolution(200, 100, 100);							
			}
			return resolution;
		}
		
		protected ScanMediaSize getSize() throws ScanAttributeException  {
			ScanMediaSize size;
			// Maps the profile's size code to a fax media size, always short-edge-fed; any
			// unmatched code, such as 0, gives ISO A4 fax.
			switch(scanParams.size) {
				case 1303: 
					size = new ScanMediaSize(MediaSizeName.ISO_A4_FAX, "SEF");
					break; 								
				case 1302:
					size = new ScanMediaSize(MediaSizeName.ISO_A3_FAX, "SEF");
					break;
				case 1310: 
					size = new ScanMediaSize(MediaSizeName.LEDGER_FAX, "SEF");
					break; 								
				case 1311:
					size = new ScanMediaSize(MediaSizeName.NA_LETTER_FAX, "SEF");
					break;
				case 1312:
					size = new ScanMediaSize(MediaSizeName.NA_LEGAL_FAX, "SEF");
					break;
				default:
					size = new ScanMediaSize(MediaSizeName.ISO_A4_FAX, "SEF");
			}
			return size;
		}

		@Override
		public HashScanRequestAttributeSet apply() {
			// Builds a fresh set on each call, from the fields prepared by the superclass.
			HashScanRequestAttributeSet _set = new HashScanRequestAttributeSet();
			_set.add(ScanCompression.MH);
			_set.add(ScanChromaticity.MONOCHROME);
			_set.add(ScanPixelDepth.DEPTH_BITS_1);
			_set.add(res);
			// The size is added only when present, so the scanner's own size handling applies when
			// it is null.
			if(null!=size) {
				_set.add(size);
			}
			_set.add(density);
			// Auto density (ADS_SET) is turned on only when the density is the default; any
			// explicit density turns it off.
			_set.add(density==ScanImageDensity.DENSITY_DEFAULT?ScanImageAds.ADS_SET:ScanImageAds.ADS_RESET);
			return _set;
		}

		@Override
		public ScanDocFlavor.OUTPUT_FILES getFlavor() {
			return ScanDocFlavor.OUTPUT_FILES.TIFF;
		}
	}
}
