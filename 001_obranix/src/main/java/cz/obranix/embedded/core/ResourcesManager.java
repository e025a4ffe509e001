/*
 * Keeps one downloaded file per resource type under /resources on the HDD and refreshes them from
 * URLs passed to download(String[]). Each call compares every type's new URL with the one recorded
 * in currentResources, deletes or downloads the file, records what changed in changedResources and
 * fires an event when anything changed; getChanged hands those records out and clears them. start
 * creates the directory and sizes both arrays and stop resets them, so download needs start to
 * have run first.
 */
package cz.obranix.embedded.core;

import cz.obranix.embedded.core.device.Device;
import cz.obranix.embedded.core.device.HddStorage;
import cz.obranix.embedded.core.event.Event;
import cz.obranix.embedded.core.net.NetUtils;
import cz.obranix.embedded.core.net.serverlink.ServerLink;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

public class ResourcesManager implements Module {
	
	private static final String RESOURCES_PATH = "/resources";	
	
	private static ResourcesManager instance;
	/**
	 * Replacing the instance unplugs the old one before plugging the new one.
	 */
	public static void setInstance(final ResourcesManager rm) {
		if(null != instance) {
			instance.unplug();
		}
		instance = rm;
		instance.plug();
	}	
	public void setInstance(final Module inst) { setInstance((ResourcesManager)inst); }
	public static ResourcesManager getInstance() { return instance; }
	
	/**
	 * Per-type records indexed by ResourceType code: the resource last set for each type, or null
	 * when none is known or its last download failed.
	 */
	private ResourceInfo currentResources[];
	/**
	 * Types whose record changed since the last getChanged call; written and drained under
	 * Terminal.appLock.
	 */
	private ResourceInfo changedResources[];
		
	public void plug() { }
	public void unplug() { }

	public void start() {
		// create the resources directory
		try {
			if(!HddStorage.getInstance().exists(RESOURCES_PATH)) {
				HddStorage.getInstance().mkDir(RESOURCES_PATH);
			}
		} catch (IOException e) {
			Terminal.getInstance().fail("Unable to create resources directory.", e);
		}
		
		init();
	}
	
	public void stop() { init(); }
	public void suspend() {	}
	public void resume() { }
	public void reconfigure(final Properties last, final Properties current) { }
	public void restart() { }
	
	private void init() {
		currentResources = new ResourceInfo[ResourceType.RES_TYPE_END];
		changedResources = new ResourceInfo[ResourceType.RES_TYPE_END];
	}
	
	private String getResourcePath(final int type) {
		// Example: LOGO gives /resources/logo.
		return RESOURCES_PATH + '/' + ResourceType.getKey(type);
	}
		
	private void deleteResource(final int type) {
		try {
			HddStorage.getInstance().delete(getResourcePath(type));
		} catch (IOException e) {
			Logger.error("Resource file deletion failed.", e);
		}
	}
	
	public byte[] read(final int type) throws IOException {
		// A zero length returns an empty array without opening the file.
		final int fileLen = (int) HddStorage.getInstance().getFileLen(getResourcePath(type));
		final byte[] result = new byte[fileLen];
		if(0 == fileLen) {
			return result;
		}		
		final InputStream is = HddStorage.getInstance().openRead(getResourcePath(type));
		
		Utils.readBuff(is, result);
		
		Utils.close(is);
		
		Logger.info("Resource type " + ResourceType.toString(type) + ", bytes: " + result.length + " loaded.");
		
		return result;
	}
	
	// hook for subclasses to validate the server response before downloading
	protected boolean checkHeaders(final HttpURLConnection connection) {
		return true;
	}
	
	private int download(final ResourceInfo resource) {
		
        InputStream is = null;
        
        OutputStream os = null;
                
        try {
        	
            final URI srv = new URI(ServerLink.getInstance().getServerUrl());
            
            // Example: height 100, width 200 and format png append &h=100&w=200&f=png to the
            // resource URL.
            final String params = "&h=" + resource.getHeight() + "&w=" + resource.getWidth() + "&f=" + resource.getFormat();
            
            // Only the scheme, host and port come from the server URL; path and query come from
            // the resource.
            final URL url = new URL(srv.getScheme(), srv.getHost(), srv.getPort(), resource.getUrl() + params);
            
            if(Logger.isDebug()) {
            	Logger.debug("Downloading resource from server url '" + url + "'.");
            }

            // Certificate checking is switched off when the server link reports
            // srvValidCertificate as false.
            final HttpURLConnection connection = NetUtils.openConnection(url, !ServerLink.getInstance().srvValidCertificate());
            
            // Returning 0 here happens before the output file is opened, so a refused response
            // leaves no file while the caller counts it as a zero-byte update.
            if(!checkHeaders(connection)) {
            	return 0;
            }
            
    		is = connection.getInputStream();
                        
            os = HddStorage.getInstance().openWrite(getResourcePath(resource.getType()));
            
            // The result is the number of bytes copied, 0 when checkHeaders refuses and -1 on any
            // I/O or URI error.
            final int length = Utils.copy(is, os);
            
            if(Logger.isDebug()) {
            	Logger.debug("Resource downloaded successfully, " + Utils.formatByteCount(length, false) + " transferred.");
            }
            
            return length;
            
        } catch(IOException e) {
            Logger.error("Resource downloading failed.", e);
            return -1;
        } catch (URISyntaxException e) {
			Logger.error("Resource downloading failed.", e);
			return -1;
		} finally {
    		Utils.close(os);
    		Utils.close(is);
        }
        
	}
	
	public void download(final String[] urls) {
		
		// The array must hold exactly one URL per type, indexed by type code.
		if(null == urls || ResourceType.RES_TYPE_END != urls.length) {
			Logger.error("Wrong resource URLs parameter, aborting.");			
			return;
		}
		
		Logger.info("Resource manager starting resources download.");
		
		int cnt = 0;
		long length = 0;
		final long start = System.currentTimeMillis();
		
		for(int type = 0; type < ResourceType.RES_TYPE_END; type++) {	
						
			final String newUrl = urls[type];			
			
			ResourceInfo resource = currentResources[type];
			// The slot is filled again unless a download fails, so a failed one is tried again.
			currentResources[type] = null;
			
			// With no record, the device decides whether the type is needed; a new record starts
			// with the URL "null", which isNullOrEmpty does not treat as empty.
			if(null == resource) {
				final Device.ResourceParams resourceParams = Device.getInstance().getResourceParams(type);
				if(null == resourceParams) {
					if(Logger.isDebug()) {
						Logger.debug("Resource type '" + ResourceType.toString(type) + "' not required by the terminal.");
					}
					continue;
				} else {
					resource = new ResourceInfo(type, resourceParams.getHeight(), resourceParams.getWidth(), "null", resourceParams.getFormat());
				}
			}
			
			// An empty or "null" URL removes the file; it counts as a change only when the record
			// held a non-empty URL, a fresh record's "null" included.
			if(Utils.isNullOrEmpty(newUrl) || newUrl.equalsIgnoreCase("null")) {
				deleteResource(type);				
				if(!Utils.isNullOrEmpty(resource.getUrl())) {
					resource.setUrl(newUrl);
					cnt++;
					synchronized(Terminal.appLock) {
						changedResources[type] = resource;
					}
				}
				currentResources[type] = resource;
			} else if(!newUrl.equalsIgnoreCase(resource.getUrl())) {
				deleteResource(type);
				resource.setUrl(newUrl);
				final int len = download(resource);
				// On failure the slot stays null, so the next call rebuilds the record and retries
				// the download.
				if(-1 == len) {
					deleteResource(type);
				} else {
					cnt++;
					length += len;
					currentResources[type] = resource;
					synchronized(Terminal.appLock) {
						changedResources[type] = resource;
					}
				}
			} else {
				currentResources[type] = resource;
			}
		}
		Logger.info("Resource manager updated " + cnt + " resources, transferring " + Utils.formatByteCount(length, false) + " in " + (System.currentTimeMillis() - start) + " ms.");
		if(0 < cnt) {
			// notify listeners about the changed resources
			Event.getInstance().invoke(64);
		}
	}

	/**
	 * Returns each changed record once: slots are cleared as they are read, so a second call with
	 * no download in between returns an empty set.
	 */
	public Set getChanged() {
		final Set result = new HashSet();
		synchronized(Terminal.appLock) {
			for(int i = 0; i < ResourceType.RES_TYPE_END; i++) {
				if(null != changedResources[i]) {
					result.add(changedResources[i]);
					changedResources[i] = null;
				}
			}
		}		
		return result;
	}
}
